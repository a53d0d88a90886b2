package kiv.expr

/**
 * Removal of numeral expressions (see RemnumexprExpr) from the formula of an exception
 * specification.
 */
trait RemnumexprExceptionSpecification {
  this: ExceptionSpecification =>

  def remnumexpr : ExceptionSpecification = this match {
    case OpExceptionSpecification(op, fma) =>
      val rfma = fma.remnumexpr
      if (rfma eq fma) this else OpExceptionSpecification(op, rfma)
    case DefaultExceptionSpecification(fma) =>
      val rfma = fma.remnumexpr
      if (rfma eq fma) this else DefaultExceptionSpecification(rfma)
  }
}
