/*
 * Substitutes types in the formula of an exception specification and keeps the operation, always
 * returning a new specification.
 */
package kiv.expr

trait TypeSubstExceptionSpecification { this: ExceptionSpecification =>

  def tysubst(tysub: Map[TyOv, Type]): ExceptionSpecification = this match {
    case OpExceptionSpecification(op, fma) => OpExceptionSpecification(op, fma.tysubst(tysub))
    case DefaultExceptionSpecification(fma) => DefaultExceptionSpecification(fma.tysubst(tysub))
  }

}
