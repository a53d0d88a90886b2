/*
 * Pairs a function expression with an AC rewrite rule, forwarding the rule's sides.
 */
package kiv.congruence

import kiv.congruence.ACRewritesFct.ACRewriteRule
import kiv.expr._

final case class ACEq(fct: Expr, rule: ACRewriteRule) extends AOrACEq {
  override def lhs = rule.lhs
  override def rhs = rule.rhs
}
