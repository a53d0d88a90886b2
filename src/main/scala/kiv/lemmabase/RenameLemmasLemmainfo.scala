/*
 * Renames lemma references in a lemma's proof tree and proof info and sets both save flags so they
 * are written back.
 */
package kiv.lemmabase

import scala.collection.mutable

trait RenameLemmasLemmainfo { self: Lemmainfo0 =>

  def rename_lemmas(renaming: mutable.HashMap[String, String]): Lemmainfo0 = copy(lemmaproofbag = Some(lemmaproof.rename_lemmas(renaming)), savetreep = true,
    lemmaproofinfobag = Some(lemmaproofinfo.rename_lemmas(renaming)), saveinfosp = true)

}
