/*
 * Replaces precalls in an exception specification's formula by calls, and rebuilds the
 * specification only when the formula changed.
 */
package kiv.prog

import kiv.expr.{DefaultExceptionSpecification, ExceptionSpecification, OpExceptionSpecification}

trait PrecalltocallExceptionSpecification { self: ExceptionSpecification =>
  /**
   * Replaces the precalls in the formula by calls (see PrecalltocallProg).
   */
  def precall_to_call(call_li: List[Call], dataasmname: Option[String]): ExceptionSpecification = {
    val sfma = self.fma.precall_to_call(call_li, dataasmname).toExpr
    // If the converted formula is the same object, self is returned so that unchanged trees stay
    // shared; otherwise the same case is rebuilt, keeping op.
    if (sfma eq self.fma) self
    else self match {
      case OpExceptionSpecification(op, _) => OpExceptionSpecification(op, sfma)
      case DefaultExceptionSpecification(_) => DefaultExceptionSpecification(sfma)
    }
  }
}
