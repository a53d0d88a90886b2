/*
 * Implements every pre-expression query for a PrePAp by running it first on the function part pfct
 * and then on each argument in ptermlist. The lists are joined with :::, so the function's results
 * always come first. getAllPreExprs therefore flattens an application into its function's
 * pre-expressions followed by its arguments'.
 */
package kiv.parser

trait PrePApExtractFct { this:PrePAp =>
  def getAllPreExprs: List[PreExpr] = pfct.getAllPreExprs ::: ptermlist.flatMap(_.getAllPreExprs)

  def getAllPreAnyXov: List[PreAnyXov] = pfct.getAllPreAnyXov ::: ptermlist.flatMap(_.getAllPreAnyXov)

  def getAllPreXov: List[PreXov] = pfct.getAllPreXov ::: ptermlist.flatMap(_.getAllPreXov)

  def getAllPreTypes: List[PreType] = pfct.getAllPreTypes ::: ptermlist.flatMap(_.getAllPreTypes)

  /**
   * The no-argument form starts each part with an empty bound list.
   */
  def getFreePreXovs: List[PreXov] =  pfct.getFreePreXovs ::: ptermlist.flatMap(_.getFreePreXovs)

  /**
   * The same boundXovs reaches the function and every argument, because an application binds
   * nothing.
   */
  def getFreePreXovs(boundXovs: List[kiv.expr.Xov]): List[PreXov] = pfct.getFreePreXovs(boundXovs) ::: ptermlist.flatMap(_.getFreePreXovs(boundXovs))

  def getAllPreNumint: List[PreNumint] = pfct.getAllPreNumint ::: ptermlist.flatMap(_.getAllPreNumint)

  def getAllPreNumstring: List[PreNumstring] = pfct.getAllPreNumstring ::: ptermlist.flatMap(_.getAllPreNumstring)

  def getAllPreAnnotations: List[PreAnnotated] = pfct.getAllPreAnnotations ::: ptermlist.flatMap(_.getAllPreAnnotations)

  def getAllPreReturns: List[PreReturnProg] = pfct.getAllPreReturns ::: ptermlist.flatMap(_.getAllPreReturns)

  def getAllPreOp: List[PreOp] = pfct.getAllPreOp ::: ptermlist.flatMap(_.getAllPreOp)

  def getAllPreProc(knownProcs: Map[String, kiv.prog.Proc]): List[PreProc] = pfct.getAllPreProc(knownProcs) ::: ptermlist.flatMap(_.getAllPreProc(knownProcs))

  def getAllMetaVars: List[PreMetaVariable] = pfct.getAllMetaVars ::: ptermlist.flatMap(_.getAllMetaVars)

}
