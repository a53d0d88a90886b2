/*
 * Adds a pattern sequent's succedent and then its antecedent to a given or empty signature.
 */
package kiv.signature

import kiv.mvmatch._

trait CurrentsigPatSeq {
self : PatSeq =>

  def cursig(sht:Currentsig):Currentsig =
    self.patant.pcursig(self.patsuc.pcursig(sht))
  def pcurrentsig:Currentsig = this.cursig(Currentsig.empty_currentsig)

}
