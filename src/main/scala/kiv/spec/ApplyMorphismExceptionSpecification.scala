package kiv.spec

import kiv.expr._


trait ApplyMorphismExceptionSpecification {
  self: ExceptionSpecification =>

  /**
   * The exception op is renamed like a thrown op, and the guard expression as well.
   */
  def ap_morphism(morphism: Morphism) : ExceptionSpecification = self match {
    case OpExceptionSpecification(op, expr) => OpExceptionSpecification(op.ap_morphism_op(morphism), expr.ap_morphism(morphism))
    case DefaultExceptionSpecification(expr) => DefaultExceptionSpecification(expr.ap_morphism(morphism))
  }

} // ApplyMorphismExceptionSpecification
