/*
 * Adds a declaration's term, for a Vardecl, and then its variable to a signature.
 */
package kiv.signature

import kiv.prog._

trait CurrentsigVdecl {
  self : Vdecl =>

  def cursig(sht: Currentsig): Currentsig = self match {
    case vardecl: Vardecl => self.vari.cursig(vardecl.term.cursig(sht))
    case _: Rvardecl => self.vari.cursig(sht)
  }

}
