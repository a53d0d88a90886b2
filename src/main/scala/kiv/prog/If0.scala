package kiv.prog

import kiv.expr.PExpr
import kiv.printer.{Prepenv, Prepobj}

case class If0(override val bxp : PExpr, override val prog1 : PExpr, override val optprog2 : Option[PExpr]) extends AnyIf {
  def AnyIf(nbxp : PExpr, nprog1 : PExpr, noptprog2 : Option[PExpr]) : AnyIf =
    if (sameparts(nbxp, nprog1, noptprog2)) this else If0(nbxp, nprog1, noptprog2)
  def AnyIf_noeqcheck(nbxp : PExpr, nprog1 : PExpr, noptprog2 : Option[PExpr]) : AnyIf = If0(nbxp, nprog1, noptprog2)
  override def ifp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_if(container, pos, this)
}

/**
 * if bxp then prog1 else prog2, built as If0 with an else branch; matches every If0, giving Skip
 * for a missing else branch.
 */
object If {
  def apply(bxp : PExpr, prog1 : PExpr, prog2 : PExpr) : If0 = If0(bxp, prog1, Some(prog2))
  def unapply(p : If0) : Option[(PExpr, PExpr, PExpr)] = Some((p.bxp, p.prog1, p.prog2))
}
