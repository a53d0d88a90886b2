/*
 * Adds the procedure's type constructors, then the procedure itself, to a signature.
 */
package kiv.signature

import kiv.prog._

trait CurrentsigProc {
  self : Proc =>

  def cursig(sht : Currentsig) =
    Currentsig.cursig_adjoin(self.procsym, self,  self.proctype.cursig(sht))

}
