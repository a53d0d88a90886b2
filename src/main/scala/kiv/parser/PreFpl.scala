/*
 * Holds the value, var and out parameters of a parsed formal parameter list.
 */
package kiv.parser

case class PreFpl (fvalueparams: List[PreAnyXov],
                   fvarparams: List[PreAnyXov],
                   foutparams: List[PreAnyXov])
  extends SourceLocation with ExtractPreExprs {
  /**
   * Locations follow value, var, then out order, the same as getAllPreExprs.
   */
  override def locations =
    (fvalueparams ++ fvarparams ++ foutparams).flatMap(_.locations)
  def getAllPreExprs: List[PreExpr] = fvalueparams ++ fvarparams ++ foutparams
}
