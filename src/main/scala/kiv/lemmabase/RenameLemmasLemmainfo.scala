package kiv.lemmabase

import scala.collection.mutable

trait RenameLemmasLemmainfo { self: Lemmainfo0 =>

  /**
   * Marks proof and infos as stored, so both must be loaded before this is called.
   */
  def rename_lemmas(renaming: mutable.HashMap[String, String]): Lemmainfo0 = copy(lemmaproof = Some(lemmaproof.rename_lemmas(renaming)), proofstoredp = true,
    lemmaproofinfo = Some(lemmaproofinfo.rename_lemmas(renaming)), infosstoredp = true)

}
