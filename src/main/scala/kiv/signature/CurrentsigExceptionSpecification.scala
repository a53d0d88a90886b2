/*
 * Adds an exception specification's formula to a signature and, for an operation-specific one,
 * then the operation itself.
 */
package kiv.signature

import kiv.expr._

trait CurrentsigExceptionSpecification {
  self : ExceptionSpecification =>

  def cursig(sht : Currentsig) : Currentsig = self match {
    case OpExceptionSpecification(op1, file) =>
      Currentsig.cursig_adjoin(op1.opsym, op1, fma.cursig(sht))
    case DefaultExceptionSpecification(file) => fma.cursig(sht)
  }

}
