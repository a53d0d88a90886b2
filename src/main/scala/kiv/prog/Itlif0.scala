package kiv.prog

import kiv.expr.PExpr
import kiv.printer.{Prepenv, Prepobj}

/**
 * The interleaved conditional (if*): evaluating the test is a step of its own.
 */
case class Itlif0(override val bxp : PExpr, override val prog1 : PExpr, override val optprog2 : Option[PExpr]) extends AnyIf {
  def AnyIf(nbxp : PExpr, nprog1 : PExpr, noptprog2 : Option[PExpr]) : AnyIf =
    if (sameparts(nbxp, nprog1, noptprog2)) this else Itlif0(nbxp, nprog1, noptprog2)
  def AnyIf_noeqcheck(nbxp : PExpr, nprog1 : PExpr, noptprog2 : Option[PExpr]) : AnyIf = Itlif0(nbxp, nprog1, noptprog2)
  override def itlifp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_itlif(container, pos, this)
}

/**
 * if* bxp then prog1 else prog2, built as Itlif0 with an else branch; matches every Itlif0, giving
 * Skip for a missing else branch.
 */
object Itlif {
  def apply(bxp : PExpr, prog1 : PExpr, prog2 : PExpr) : Itlif0 = Itlif0(bxp, prog1, Some(prog2))
  def unapply(p : Itlif0) : Option[(PExpr, PExpr, PExpr)] = Some((p.bxp, p.prog1, p.prog2))
}
