/*
 * Keeps a parsed pattern's needed and forbidden antecedent and succedent pre-formulas with its
 * rule name, argument and flags; toPattern builds a Pattern from separately held PatExpr lists,
 * while token and location queries merge the formulas with the rule argument's.
 */
package kiv.parser

import kiv.heuristic._
import kiv.mvmatch.{PatExpr}

case class PrePattern(neededAntPatPreFmas: List[PreExpr],
                      neededSucPatPreFmas: List[PreExpr],
                      forbiddenAntPatPreFmas: List[PreExpr],
                      forbiddenSucPatPreFmas: List[PreExpr],
                      ruleName: StringAndLocation,
                      patrulearg: PrePatRulearg,
                      patUnique: Boolean,
                      patOnce: Boolean,
                      override val keywordTokens: List[StringAndLocation]) extends SourceLocation with ExtractTokens with ExtractPreExprs {

  /**
   * Passes the PatExpr fields as they stand, so they should be assigned first; the rule name keeps
   * only its string.
   */
  def toPattern = new Pattern(neededAntPatFmas, neededSucPatFmas, forbiddenAntPatFmas, forbiddenSucPatFmas,
   ruleName.str, patrulearg.toPatRulearg, patUnique, patOnce)

  def specNamesOfPattern = patrulearg.specNamesOfRulearg

  def theoremNamesOfPattern = patrulearg.theoremNamesOfRulearg

  def commentsOfPattern = List[StringAndLocation]()

  /**
   * Converted counterparts of the four pre-formula lists; they start as null and nothing in this
   * class assigns them.
   */
  var neededAntPatFmas : List[PatExpr] = null
  var neededSucPatFmas : List[PatExpr] = null
  var forbiddenAntPatFmas : List[PatExpr] = null
  var forbiddenSucPatFmas : List[PatExpr] = null

  override def getAllPreExprs: List[PreExpr] = neededAntPatPreFmas ::: neededSucPatPreFmas :::
    forbiddenAntPatPreFmas ::: forbiddenSucPatPreFmas ::: patrulearg.getAllPreExprs

  override def progTokens: List[StringAndLocation] = getAllPreExprs flatMap (_.progTokens)

  /**
   * Keyword positions come first, then those of every pre-expression.
   */
  override def locations: List[Location] = keywordTokens.map(_.loc) ::: (getAllPreExprs flatMap (_.locations))

  override val labelTokens: List[PreLabelToken] = List[PreLabelToken]()

}
