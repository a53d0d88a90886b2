/*
 * Adds a procedure declaration's body program, then its formal parameters, then the procedure
 * itself to a signature.
 */
package kiv.signature

import kiv.prog._

trait CurrentsigProcdecl {
  self : Procdecl =>

  def cursig(sht : Currentsig) =
      self.proc.cursig(self.fpl.cursig(self.prog.cursig(sht)))

  def currentsig : Currentsig = this.cursig(Currentsig.empty_currentsig) 

}
