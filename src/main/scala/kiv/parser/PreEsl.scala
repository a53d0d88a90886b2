/*
 * Parsed exception-specification lists come in exactly two forms, since the class is sealed: a
 * list of specifications, or a meta-variable node. For a list, each query concatenates every
 * specification's results in list order. The base class returns empty lists for variables,
 * annotations, expressions and procedures, so a meta-variable node adds none of those and reports
 * only itself as a meta variable.
 */
package kiv.parser

import scala.language.postfixOps

import kiv.mvmatch.Eslmv
import kiv.prog._

sealed abstract class PreEsl  extends SourceLocation with ExtractPreExprs {
  def getAllPreXov: List[PreXov] = return List()
  def getAllPreAnnotations: List[PreAnnotated] = return List()
  def getAllPreExprs: List[PreExpr] = return List()
  def getAllPreProc(knownProcs:Map[String,Proc]=Map()): List[PreProc] = return List()
  //get all meta variable occurrences in the esl
  def getAllMetaVars : List[PreMetaVariable]
  //get all label tokens in the esl.
  def labelTokens: List[PreLabelToken]
  //get all program tokens in the esl.
  def progTokens: List[StringAndLocation]
}
case class PreEsl1(excspecs : List[PreExceptionSpecification]) extends PreEsl {
  override def locations = excspecs flatMap (_ locations)
  override def getAllPreXov = excspecs flatMap (_.expr.getAllPreXov)
  /**
   * Meta variables are gathered from the specifications' expressions, so this reads the same
   * sources as getAllPreExprs.
   */
  def getAllMetaVars = getAllPreExprs flatMap (_.getAllMetaVars)
  override def getAllPreAnnotations = excspecs flatMap (_.expr.getAllPreAnnotations)
  override def getAllPreExprs = excspecs flatMap (_.getAllPreExprs)
  override def getAllPreProc(knownProcs:Map[String,Proc]=Map()) = excspecs flatMap (_.expr.getAllPreProc(knownProcs))
  def labelTokens: List[PreLabelToken] = excspecs flatMap (_.labelTokens)
  def progTokens: List[StringAndLocation] = excspecs flatMap (_.progTokens)
}
case class PreEslmv(eslmv : Eslmv, loc : Location) extends PreEsl with PreMetaVariable {
  def labelTokens: List[PreLabelToken] = List()
  def progTokens: List[StringAndLocation] = List()
  def getAllMetaVars: List[PreMetaVariable] = List(this)
  /**
   * Builds the name token from the entry symbol's name and this node's location.
   */
  def nameloc = StringAndLocation(eslmv.entrysym.name, loc)
}
