/*
 * Declares the queries that pre-expressions and pre-programs share, so either can be searched
 * through the same calls. Only getAllLabels is implemented here, derived from
 * getAllPreAnnotations.
 */
package kiv.parser

import kiv.expr.Xov

trait PrePExprExtractFct {
  def getAllPreExprs: List[PreExpr]

  def getAllPreAnyXov: List[PreAnyXov]

  def getAllPreXov: List[PreXov]

  def getAllPreTypes: List[PreType]

  def getFreePreXovs: List[PreXov]

  def getFreePreXovs(boundXovs: List[Xov]): List[PreXov]

  def getAllPreNumint: List[PreNumint]

  def getAllPreNumstring: List[PreNumstring]

  def getAllPreAnnotations: List[PreAnnotated]

  def getAllPreReturns: List[PreReturnProg]

  def getAllPreOp: List[PreOp]

  def getAllPreProc(knownProcs: Map[String, kiv.prog.Proc]): List[PreProc]

  /**
   * Return all occurring metavariable
   */
  def getAllMetaVars: List[PreMetaVariable]

  /**
   * Each annotation contributes whatever its optlabel holds, in the order getAllPreAnnotations
   * returns them.
   */
  def getAllLabels: List[StringAndLocation] = {
    getAllPreAnnotations.flatMap(_.optlabel)
  }

}
