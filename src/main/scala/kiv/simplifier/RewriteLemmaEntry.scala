/*
 * Holds one rewrite lemma with its sequent and flags for rule kind, priority and direction, and
 * orders entries by their three names.
 */
package kiv.simplifier

import kiv.util.KivType
import kiv.proof.Seq

/**
 * compare looks only at the names, so entries that differ just in seq or flags compare as equal.
 */
case class RewriteLemmaEntry (specname : String, instname : String, lemmaname : String, seq : Seq,
                              acirulep : Boolean, assocrulep : Boolean, commrulep : Boolean, idrulep : Boolean,
                              lowpriop : Boolean, righttoleftp : Boolean) extends KivType with Ordered[RewriteLemmaEntry] {
  // ordered by specification, instance and lemma name
  def compare(that: RewriteLemmaEntry): Int = implicitly[Ordering[(String, String, String)]].compare((specname, instname, lemmaname), (that.specname, that.instname, that.lemmaname))
}
