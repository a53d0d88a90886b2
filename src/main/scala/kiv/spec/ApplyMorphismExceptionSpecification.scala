package kiv.spec

import kiv.expr._


trait ApplyMorphismExceptionSpecification {
  self: ExceptionSpecification =>

  /**
   * Only the guard expression is renamed; the exception op is kept as it is.
   */
  def ap_morphism(morphism: Morphism) : ExceptionSpecification = self match {
    case OpExceptionSpecification(op, expr) => OpExceptionSpecification(op, expr.ap_morphism(morphism))
    case DefaultExceptionSpecification(expr) => DefaultExceptionSpecification(expr.ap_morphism(morphism))
  }

} // ApplyMorphismExceptionSpecification
