package kiv.prog

import kiv.expr.{PExpr, Type, Xov}
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig

/**
 * Runs body and catches its return: the returned value goes to optXov, if there is one.
 */
case class ReturnAsg(override val optXov : Option[Xov], override val body : PExpr) extends Prog {
  override def returnasgp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_returnasg(container, pos, this)
  def typ : Type = GlobalSig.unit_type
  def optreturntype : Option[Type] = None
}
