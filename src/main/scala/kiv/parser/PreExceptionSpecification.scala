/*
 * Base for parsed exception specifications, passing variable, annotation, label and program token
 * queries to the wrapped expression.
 */
package kiv.parser

abstract class PreExceptionSpecification(val expr : PreExpr) extends SourceLocation
             with ExtractPreExprs {
  def getAllPreXov = expr.getAllPreXov
  def getAllPreAnnotations = expr.getAllPreAnnotations
  def labelTokens : List[PreLabelToken] = expr.labelTokens
  def progTokens: List[StringAndLocation] = expr.progTokens
}
