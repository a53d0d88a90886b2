/*
 * Pairs a function expression with an associative rewrite rule, forwarding its sides.
 */
package kiv.congruence

import kiv.congruence.ARewritesFct.ARewriteRule
import kiv.expr._

final case class AEq(fct: Expr, rule: ARewriteRule) extends AOrACEq {
  override def lhs = rule.lhs
  override def rhs = rule.rhs
}
