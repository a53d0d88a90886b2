/*
 * Adds an operation with its type, and a partial operation's domain too, to a signature; Numint
 * and Numstring add nothing.
 */
package kiv.signature

import kiv.expr._

trait CurrentsigNumOp {
  self : NumOp =>

  def cursig(sht : Currentsig) : Currentsig = self match {case _: Numint => sht
  case _: Numstring => sht
  case op: Op =>
    if (op.partialopp)
      op.domain.cursig(op.typ.cursig(Currentsig.cursig_adjoin(op.opsym, op, sht)))
    else op.typ.cursig(Currentsig.cursig_adjoin(op.opsym, op, sht))
  }

}
