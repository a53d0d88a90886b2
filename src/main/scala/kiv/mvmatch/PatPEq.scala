/*
 * Builds equality over program-expression patterns, handing off to PatEq when both operands are
 * plain expression patterns.
 */
package kiv.mvmatch

import kiv.signature.GlobalSig._

object PatPEq {
  def apply(fm1: PatPExpr, fm2: PatPExpr): PatPExpr =
    if (fm1.patexprp && fm2.patexprp) PatEq(fm1.asInstanceOf[PatExpr], fm2.asInstanceOf[PatExpr])
    else {
      val patop = if (fm1.typ eq bool_type) equiv_op else eq_op(fm1.typ)
      PatPAp(patop, List(fm1, fm2))
    }
}
