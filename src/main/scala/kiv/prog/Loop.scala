package kiv.prog

import kiv.expr.{Expr, PExpr, Type}
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig

/**
 * Runs prog as often as the natural number cxp says.
 */
case class Loop(override val prog : PExpr, override val cxp : Expr) extends Prog {
  override def loopp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_loop(container, pos, this)
  def typ : Type = GlobalSig.unit_type
  def optreturntype : Option[Type] = prog.optreturntype
}
