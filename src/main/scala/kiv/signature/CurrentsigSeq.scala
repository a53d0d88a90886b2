/*
 * Adds a sequent's succedent formulas and then its antecedent formulas to a signature; currentsig
 * starts from an empty signature.
 */
package kiv.signature

import kiv.expr._
import kiv.proof._

trait CurrentsigSeq {
  self : Seq =>

  def cursig(sht : Currentsig) : Currentsig =
    Currentsig.cursig_list((x : Expr, cs : Currentsig) => x.cursig(cs), self.ant, Currentsig.cursig_list((x: Expr, cs: Currentsig) => x.cursig(cs), self.suc, sht))

  def currentsig : Currentsig = this.cursig(Currentsig.empty_currentsig)

}
