/*
 * Adds the variable itself, then its type's constructors.
 */
package kiv.signature

import kiv.expr._

trait CurrentsigXov {
  self : Xov =>

  def cursig_xov(sht : Currentsig) = self.typ.cursig(Currentsig.cursig_adjoin(self.xovsym, self, sht))

}
