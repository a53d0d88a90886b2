package kiv.expr

import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig

/**
 * The temporal formula that holds in the last state of a run that ended with an exception: with
 * Some(op) the exception op, with None any exception.
 */
case class LastExc(override val optop : Option[Op]) extends Expr {
  override def lastexcp = true
  override def typ : Type = GlobalSig.bool_type
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_lastexc(container, pos, this)
}
