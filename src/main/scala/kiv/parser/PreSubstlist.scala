/*
 * Holds parsed variables and terms, reporting their combined source locations and exposing both as
 * one list of pre-expressions.
 */
package kiv.parser

import kiv.util.KivType

case class PreSubstlist(vars : List[PreAnyXov], terms : List[PreExpr]) extends KivType with SourceLocation with ExtractPreExprs {
  /**
   * Variable locations come before term locations.
   */
  override def locations = vars.flatMap(x => x.locations) ++ terms.flatMap(x => x.locations)
  def getAllPreExprs : List[PreExpr] = vars ++ terms
}
