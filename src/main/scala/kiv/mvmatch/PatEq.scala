/*
 * Builds and matches equality patterns, using equiv_op for boolean operands and otherwise eq_op of
 * the first operand's type.
 */
package kiv.mvmatch

import kiv.signature.GlobalSig._

object PatEq {

  def apply(fm1: PatExpr, fm2: PatExpr): PatExpr = {
    val op = if (fm1.typ eq bool_type) equiv_op else eq_op(fm1.typ);
    PatAp(op, List(fm1, fm2))
  }
  def unapply(e: PatExpr): Option[(PatExpr, PatExpr)] = if (e.pateqp) Some((e.patterm1, e.patterm2)) else None
}
