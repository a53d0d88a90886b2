package kiv.expr

/**
 * Bound checking (see BoundExpr) of the formula of an exception specification.
 */
trait BoundExceptionSpecification {
  this: ExceptionSpecification =>

  def bound(cx : Expr) : ExceptionSpecification = this match {
    case OpExceptionSpecification(op, fma) =>
      val rfma = fma.bound_expr(cx)
      if (rfma eq fma) this else OpExceptionSpecification(op, rfma)
    case DefaultExceptionSpecification(fma) =>
      val rfma = fma.bound_expr(cx)
      if (rfma eq fma) this else DefaultExceptionSpecification(rfma)
  }
}
