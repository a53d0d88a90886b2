package kiv.rule

import kiv.expr.Expr
import kiv.expr.FormulaFct.{mkrawconjunction, mkrawdisjunction}

/**
 * The when rule on the succedent, without splitting: the cases become one formula, a conjunction
 * for a box or strong diamond and a disjunction for a diamond.
 */
object WhenRightRule extends WhenRule(Rightloc, "when right") {

  def chk(e: Expr) =
    (e.boxp || e.sdiap || e.diap) && e.leading_seq_stm_phi.whenp

  def mod(e: Expr): List[Expr] =
    List(if (e.diap) mkrawdisjunction(makeCases(e)) else mkrawconjunction(makeCases(e)))
}
