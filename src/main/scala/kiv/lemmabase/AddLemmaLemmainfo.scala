/*
 * Tests whether a lemma's name is exactly the bare default prefix for its kind.
 */
package kiv.lemmabase

trait AddLemmaLemmainfo { this: Lemmainfo0 =>

  def has_default_prefix_noname: Boolean =
    (is_axiom && List("ax","gen","decl","noeth","java").contains(lemmaname)) || (mustbeprovedp && lemmaname=="vc") || (lemmatype.userlemmap && lemmaname == "lem")
}
