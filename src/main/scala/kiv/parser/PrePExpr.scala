/*
 * Models the parser's intermediate expression tree. Each node carries a result slot and flags
 * reporting whether it is a plain expression or a program. The application node collects the
 * program, label and keyword tokens of its function and arguments. A factory picks the
 * expression-only application when every part reports preexprp. Three label-token kinds are told
 * apart by boolean flags.
 */
package kiv.parser

import scala.language.postfixOps
import kiv.expr._
import kiv.util.KivType

abstract class PrePExpr extends KivType with SourceLocation with PrePExprExtractFct with ExtractTokens {
   /**
    * Starts uninitialized (null for this reference type); nothing shown here assigns it.
    */
   var respexpr : PExprorPatPExpr = _
   // need this as test whether input expression contains no schematic expressions
   def preexprp = false
   def preprogp = false
}

case class PrePAp(pfct: PrePExpr, ptermlist: List[PrePExpr]) extends PrePExpr with PrePApExtractFct {
  /**
   * Tokens come from the function first, then from each argument left to right.
   */
  override def progTokens = pfct.progTokens:::(ptermlist flatMap (_ progTokens))
  override def labelTokens = pfct.labelTokens ::: (ptermlist flatMap (_ labelTokens))
  override def keywordTokens = pfct.keywordTokens ::: (ptermlist flatMap (_ keywordTokens))
}

object AnyPreAp {
   // builds a PreAp if function and all arguments are expressions, else a PrePAp
   def apply(pfct: PrePExpr,  ptermlist: List[PrePExpr]): PrePExpr =
      // The casts hold only if every node reporting preexprp is a PreExpr; a single argument
      // returning false, as in f(x, y) with y not plain, yields a PrePAp.
      if (pfct.preexprp && ptermlist.forall(_ preexprp)) new PreAp(pfct.asInstanceOf[PreExpr],  ptermlist.asInstanceOf[List[PreExpr]])
      else new PrePAp(pfct, ptermlist)
}

sealed abstract class PreLabelToken(val token: StringAndLocation) {
  def isDefinition : Boolean = false
  def isReference : Boolean = false
  def isConstruct : Boolean = false
}
/**
 * Each subclass sets exactly one flag to true, so a token reports a single kind.
 */
case class PreLabelDef(_token: StringAndLocation) extends PreLabelToken(_token) { override def isDefinition = true }
case class PreLabelRef(_token: StringAndLocation) extends PreLabelToken(_token) { override def isReference = true }
case class PreLabelConstruct(_token: StringAndLocation) extends PreLabelToken(_token) { override def isConstruct = true }
