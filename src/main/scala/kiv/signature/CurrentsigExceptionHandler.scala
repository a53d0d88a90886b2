/*
 * Adds a handler's program to a signature and, for an OpHandler, then its operation without that
 * operation's type.
 */
package kiv.signature

import kiv.prog._

trait CurrentsigExceptionHandler {
  self : ExceptionHandler =>

  def cursig(sht : Currentsig) : Currentsig = self match {
    case OpHandler(op1, p1) => Currentsig.cursig_adjoin(op1.opsym, op1, p1.cursig(sht))
    case DefaultHandler(p1) => p1.cursig(sht)
  }
}
