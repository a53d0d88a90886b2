/*
 * Adds the substituted terms and then the substituted variables of a substitution list to a
 * signature.
 */
package kiv.signature

import kiv.expr._
import kiv.instantiation._

trait CurrentsigSubstlist {
  self : Substlist =>

  def cursig(sht : Currentsig) =
    Currentsig.cursig_list((x : Expr, cs : Currentsig) => x.cursig(cs), self.suvarlist, Currentsig.cursig_list((x : Expr, cs : Currentsig) => x.cursig(cs),self.sutermlist, sht))

}
