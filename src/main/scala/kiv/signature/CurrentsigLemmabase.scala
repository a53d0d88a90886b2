/*
 * Folds the goals of all lemmas into one signature, either given or freshly empty.
 */
package kiv.signature

import kiv.lemmabase._

trait CurrentsigLemmabase {
  self : Lemmabase =>

  def cursig(sht : Currentsig) = Currentsig.cursig_list((x : Lemmainfo0, cs : Currentsig) => x.cursig(cs), self.thelemmas, sht)
  def currentsig : Currentsig = this.cursig(Currentsig.empty_currentsig)

}
