/*
 * Exception specification tied to an operation or an operation variable.
 */
package kiv.parser

case class PreOpExceptionSpecification(oporopmv : PreOpOrOpmv, _expr:PreExpr) extends PreExceptionSpecification(_expr) {
  override def locations = oporopmv.locations:::expr.locations
  /**
   * A PreOp is itself collected ahead of the expression; a PreOpmv adds nothing.
   */
  override def getAllPreExprs: List[PreExpr] = oporopmv match {
    case o:PreOp => List(o,_expr)
    case o:PreOpmv => List(_expr)
  }
}
