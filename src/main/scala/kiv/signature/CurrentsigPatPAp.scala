/*
 * Adds the pattern function and each pattern argument of a pattern application to a signature.
 */
package kiv.signature

import kiv.mvmatch._

trait CurrentsigPatPAp {
  self : PatPAp =>

  def pcursig(sht: Currentsig) : Currentsig = Currentsig.cursig_list((x : PatPExpr, cs: Currentsig) => x.pcursig(cs), self.patpfct :: self.patptermlist, sht)

}
