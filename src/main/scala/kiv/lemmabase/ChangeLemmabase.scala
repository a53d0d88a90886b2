/*
 * Changes lemmas in a lemma base. It replaces stored lemmas with edited theorems, turns lemmas
 * whose goal no longer fits a signature into goal-less Siginvalid entries, and asks the user for a
 * new lemma comment. The methods that change lemmas return a new base built with copy.
 */
package kiv.lemmabase

import kiv.gui.{DialogFct, IOFunctions}
import kiv.kivstate.Systeminfo
import kiv.printer.Prettyprint
import kiv.signature.{Currentsig, Signature}
import kiv.spec._
import kiv.util.Primitive
import kiv.project.Unitname

import kiv.util.Basicfuns._
import Primitive._
import Prettyprint._

trait ChangeLemmabase {
  self: Lemmabase =>

  def change_lemmas(theos:List[Theorem], change_alwaysp:Boolean, sysinfo:Systeminfo, 
                    csig:Currentsig) : Lemmabase = {
    val base = reload_lemmabase_if_necessary(Some(csig))._2
    var lemmas = base.thelemmas
    // For a theorem whose name has no stored lemma, get_lemma fails and mapremove drops it. The
    // filter below then skips such theorems without any message.
    val linfos = mapremove((nsc: Theorem) => LemmainfoList.toLemmainfoList(lemmas).get_lemma(nsc.theoremname), theos)
    // keep only the theorems that have a lemma in linfos
    val goo_theos = theos.filterNot(
      x => orl({ LemmainfoList.toLemmainfoList(linfos).get_lemma(x.theoremname); false }, true))
    val ch_names = goo_theos.map(_.theoremname)
    lemmas = LemmainfoList.toLemmainfoList(lemmas).change_lemmas_intern(goo_theos, change_alwaysp, sysinfo)
    // The base is flagged for saving, and the changed names are merged into modifiedlemmas.
    base.copy(savelemmasp = true, modifiedlemmas = detunion(base.modifiedlemmas, ch_names), thelemmas = lemmas)
  }

  /**
   * Returns true when every theorem's sequent goal equals its stored lemma's goal, so only
   * comments or flags can differ. An empty list gives true.
   */
  def only_comment_or_flags_changed(newtheos: List[Theorem]): Boolean = {
    thelemmas
    mapremove ((th:Theorem) => {
      val seqgoal = Seqgoal(th.theoremseq)
      val lemmagoal = LemmainfoList.toLemmainfoList(thelemmas).get_lemma(th.theoremname).lemmagoal
      if (seqgoal != lemmagoal) th.theoremname
      else
        fail} ,newtheos
        ) .isEmpty
  }

  /**
   * Returns the names of the given lemmas, an empty list and the new base. The old goal survives
   * only as printed text in the lemma comment.
   */
  def make_linfos_siginvalid(linfos:List[Lemmainfo0], unit_name:Unitname) : (List[String],List[Nothing],Lemmabase) = {
    //first set goal to nogoal and keep the old goal as text
    val linfos_nogoal = linfos.map (x => (x.copy (lemmagoal = x.goal_To_nogoal, lemmacomment = xformat("~A", x.lemmagoal)), x))
    val (linfos_ch, _, _) = LemmainfoList.toLemmainfoList(thelemmas).change_linfos_intern(linfos_nogoal, unit_name)
    // Only the lemmas in linfos, which now have no goal, get Siginvalid prepended.
    val linfos_si = linfos_ch.map (linfo => if (linfo.lemmagoal.nogoalp && linfos.exists(_.lemmaname == linfo.lemmaname)) linfo.copy(validity = Siginvalid::linfo.validity) else linfo)
    val base1 = this.copy(thelemmas = linfos_si)
    (linfos.map (_.lemmaname), List(), base1)
  }

  /**
   * Finds the lemmas that are siginvalid under sig and marks them through make_linfos_siginvalid.
   * Returns the new base together with the reason texts.
   */
  def change_siginvalid_linfos(unit_name:Unitname, sig:Signature) : (Lemmabase, List[String]) =  {
    val csig = sig.toCurrentsig
    val inv_lemsandstr = LemmainfoList.toLemmainfoList(thelemmas).get_siginvalid_lemmainfos(unit_name, csig)
    val inv_lems = fsts(inv_lemsandstr)
    val strs = snds(inv_lemsandstr)
    val base1 = make_linfos_siginvalid(inv_lems, unit_name)._3
    (base1, strs)
  }

  /**
   * Shows the lemma's current info, including proved-state locks, in a comment dialog, and returns
   * the user's entry.
   */
  def input_change_lemma_comment_new_comment(lem_name: String, sysinfo: Systeminfo) =
  {val out = IOFunctions.print_one_linfo_string(lem_name, sysinfo.sysdatas.provedstatelocks,
    sysinfo.is_specpt, this)
  DialogFct.select_elem("Comment", lformat("Enter the new comment.~2%~A", out), List(), false )
  }
}
