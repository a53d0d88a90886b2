/*
 * Bundles two PreFl sides of a parsed sequent and answers location, expression and token queries
 * by joining both sides, antecedent first.
 */
package kiv.parser
import kiv.proof._
import kiv.util._



case class PreSeq(patant : PreFl, patsuc : PreFl) extends KivType with SourceLocation with ExtractPreExprs with ExtractTokens {
  override def locations = patant.locations ++ patsuc.locations
  /**
   * Null until something assigns it.
   */
  var resseq : SeqOrPatSeq = _
  def getAllPreExprs = patant.getAllPreExprs ++ patsuc.getAllPreExprs
  def progTokens = patant.progTokens ::: patsuc.progTokens
  def labelTokens = patant.labelTokens ::: patsuc.labelTokens
  def keywordTokens = patant.keywordTokens ::: patsuc.keywordTokens
}
