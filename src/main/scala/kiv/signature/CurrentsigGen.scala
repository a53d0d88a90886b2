/*
 * Adds a generation clause's function and then constant operations, and then each generated sort's
 * type constructor, without walking its type arguments. currentsig starts from an empty signature.
 */
package kiv.signature

import kiv.expr._
import kiv.spec._

trait CurrentsigGen {
  self: Gen =>

  def cursig(sht: Currentsig): Currentsig =
    Currentsig.cursig_list((so: Type, cs: Currentsig) => Currentsig.cursig_adjoin(so.tyco.tycosym, so.tyco, cs), self.gensortlist,
      Currentsig.cursig_list((x: NumOp, cs: Currentsig) => x.cursig(cs), self.genconstlist,
        Currentsig.cursig_list((x: NumOp, cs: Currentsig) => x.cursig(cs), self.genfctlist, sht)))

  def currentsig: Currentsig = this.cursig(Currentsig.empty_currentsig)
}
