/*
 * Declares the cursig operation that each PExpr implements to extend a signature.
 */
package kiv.signature

import kiv.expr._

trait CurrentsigPExpr {
  self : PExpr =>
  def cursig(sht : Currentsig) : Currentsig
}
