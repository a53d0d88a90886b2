/*
 * Pattern entry for an instantiated rule, holding its needed formulas, rule name and rule
 * argument.
 */
package kiv.heuristic

import kiv.expr.Expr
import kiv.rule.Rulearg

// case for an instantiated rule
case class PatternInstance(override val neededantfmas : List[Expr], override val neededsucfmas : List[Expr], override val patrulename : String, override val rulearg : Rulearg) extends PatternEntry{
  /**
   * This marks the entry as instantiated.
   */
  override def instpatternp = true
}
