package kiv.prog

import kiv.expr.{DefaultExceptionSpecification, ExceptionSpecification, OpExceptionSpecification, Xov}

trait CallstoChooseExceptionSpecification { self: ExceptionSpecification =>
  /**
   * Replaces the calls of the procedures in ps in the formula (see CallstoChooseExpr).
   */
  def calls_to_choose(ps: List[(Proc, Xov)]): ExceptionSpecification = {
    val sfma = self.fma.calls_to_choose(ps)
    if (sfma eq self.fma) self
    else self match {
      case OpExceptionSpecification(op, _) => OpExceptionSpecification(op, sfma)
      case DefaultExceptionSpecification(_) => DefaultExceptionSpecification(sfma)
    }
  }
}
