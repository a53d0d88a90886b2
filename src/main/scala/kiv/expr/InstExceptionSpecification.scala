/*
 * Substitutes into the formula of an exception specification and rebuilds the same kind, with the
 * same operation, only when the formula changed by reference.
 */
package kiv.expr

trait InstExceptionSpecification { this: ExceptionSpecification =>
  def inst_exc(subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], trp: Boolean, substeqp: Boolean): ExceptionSpecification = {
    val sfma = fma.inst_expr(subst, tysubst, trp, substeqp)
    if (sfma eq fma) this
    else this match {
      case OpExceptionSpecification(op, _) => OpExceptionSpecification(op, sfma)
      case DefaultExceptionSpecification(_) => DefaultExceptionSpecification(sfma)
    }
  }
}
