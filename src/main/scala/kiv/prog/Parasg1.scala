package kiv.prog

import kiv.expr.Type
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig

/**
 * Parallel assignment: all right-hand sides are evaluated before any variable is changed.
 */
case class Parasg1(override val assignlist1 : List[Assign]) extends Prog {
  override def parasgp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_parasg(container, pos, this)
  def typ : Type = GlobalSig.unit_type
  def optreturntype : Option[Type] = None
}
