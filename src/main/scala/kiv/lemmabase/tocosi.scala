/*
 * Resets a lemma's stored proof data and marks it for saving. The reset entry replaces the old one
 * under the same name in thelemmas, and the name joins modifiedlemmas. savelemmasp is set, and the
 * unchanged system info comes back paired with the new base.
 */
package kiv.lemmabase
import kiv.util.Primitive._
import LemmainfoList._

object tocosi {

  def update_lemma_seq[A, B](base: Lemmabase,
                             aname: String,
                             linfo0: Lemmainfo0,
                             tree: A,
                             infos: B,
                             sysinfo: kiv.kivstate.Systeminfo) = {
    import base._
    // the stored proof information of the lemma is reset
    val linfo =
      linfo0.copy(proofsteps = 0, useractions = 0, validity = Nil, provedp = false, maingoals = Nil,
                  histinfo = Nil, proofexistsp = false, lemmaproofbag = None, lemmaproofinfobag = None)
    val new_lemmas = thelemmas.subst_linfo(aname, linfo)
    val new_modified = detunion(List(aname), modifiedlemmas)
    val new_base = base.copy(thelemmas = new_lemmas, modifiedlemmas = new_modified, savelemmasp = true)
    (sysinfo, new_base)
  }
}
