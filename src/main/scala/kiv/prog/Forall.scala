package kiv.prog

import kiv.expr.{Expr, PExpr, Type, Xov}
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig

/**
 * Runs prog in parallel for all values of forallvl that satisfy simplebxp; optrgfair is the optional
 * fairness flag.
 */
case class Forall(override val forallvl : List[Xov], override val simplebxp : Expr, override val prog : PExpr,
                  override val optrgfair : Option[Boolean]) extends Prog {
  override def forallp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_forall(container, pos, this)
  def typ : Type = GlobalSig.unit_type
  def optreturntype : Option[Type] = prog.optreturntype
}
