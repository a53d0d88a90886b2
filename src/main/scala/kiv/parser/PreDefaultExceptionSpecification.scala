/*
 * Exception specification holding one expression, which supplies both its source locations and its
 * only collected expression.
 */
package kiv.parser

case class PreDefaultExceptionSpecification(_expr:PreExpr) extends PreExceptionSpecification(_expr) {
  override def locations = _expr.locations
  override def getAllPreExprs: List[PreExpr] = List(_expr)
}
