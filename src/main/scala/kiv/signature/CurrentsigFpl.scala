/*
 * Adds formal parameters to a signature: output parameters through the expression walk, then var
 * and value parameters through cursig_xov.
 */
package kiv.signature

import kiv.expr._
import kiv.prog._

trait CurrentsigFpl {
  self : Fpl =>

  def cursig(sht : Currentsig) =
    Currentsig.cursig_list((x : Xov, cs : Currentsig) => x.cursig_xov(cs), self.fvalueparams,
      Currentsig.cursig_list((x: Xov, cs: Currentsig) => x.cursig_xov(cs), self.fvarparams,
        Currentsig.cursig_list((x: Xov, cs: Currentsig) => x.cursig(cs), self.foutparams, sht)))

}
