/*
 * Adds the signature of the lemma's goal to a given or empty signature.
 */
package kiv.signature

import kiv.lemmabase._

trait CurrentsigLemmainfo {
  self : Lemmainfo0 =>

  def cursig(sht : Currentsig) = self.lemmagoal.cursig(sht)
  def currentsig : Currentsig = this.cursig(Currentsig.empty_currentsig)

}
