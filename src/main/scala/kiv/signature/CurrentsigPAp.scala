/*
 * Adds the function part and then each argument of the application to a signature.
 */
package kiv.signature

import kiv.expr._

trait CurrentsigPAp {
  self : PAp =>

  def cursig(sht : Currentsig) = Currentsig.cursig_list((x : PExpr, cs : Currentsig) => x.cursig(cs), self.pfct :: self.ptermlist, sht)

}
