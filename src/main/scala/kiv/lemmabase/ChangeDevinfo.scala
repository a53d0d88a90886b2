/*
 * Loads a unit's sequents file into its lemma base. Theorems with new names are added, and
 * theorems whose names already exist replace those lemmas. devinput_load_new_or_changed_lemmas_sim
 * only checks the file and asks the user to confirm, then returns the add list and the list of
 * (theorem, old lemma) pairs. devinput_load_new_or_changed_lemmas passes these lists to
 * devinput_add_some_lemmas_arg and then to devinput_change_lemma_arg. Changing lemmas either
 * restarts the open proof through a command sequence, or leaves the proved state of locking units
 * and rebuilds the base and the simplifier and hierarchy data built from it.
 */
package kiv.lemmabase

import kiv.command.Beginproofcmdparam
import kiv.communication.{ChangeLemmasCommand, CloseProofCommand, ContinueProofArgCommand, UpdateProofCommand}
import kiv.kivstate.Devinfo

import kiv.printer.Prettyprint
import kiv.gui.{DialogFct, IOFunctions}
import kiv.spec._
import kiv.util.{ListFct, Misc, Primitive}
import kiv.fileio.LoadFct
import kiv.fileio.GlobalFileDirNames.sequents_file_name

import kiv.util.Basicfuns._
import Primitive._
import Prettyprint._

import ListFct._

trait ChangeDevinfo {
  self : Devinfo =>

  /**
   * The checks below stop through show_info_fail and print_confirm_fail. The only return wraps its
   * lists in Some. An all-unchanged file gets through only when checksimpflagsp is set, and then
   * both lists are empty.
   */
  def devinput_load_new_or_changed_lemmas_sim: (Devinfo, Option[(List[Theorem], List[(Theorem, Lemmainfo0)])]) = {
    val unit_info = self.get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val csig = unit_info.unitinfocursig
    val base = unit_info.unitinfobase
    val dvg = self.devinfodvg

    sysinfo.check_proofstate
    val isspt = sysinfo.is_specpt

    val dir_name = sysinfo.sysdatas.moduledirectory
    val file_name = lformat("~A~A", dir_name.truename, sequents_file_name)

    // Reloading may give a new base, and only then is it stored in devinfo1. base1 is used for
    // every later comparison, so the checks see the reloaded lemmas.
    val (relop, base1) = base.reload_lemmabase_if_necessary(Some(csig))
    val devinfo1 = if (relop) self.set_devinfobase (base1) else self

    val loadedtheorems = LoadFct.load_theorems_from_sequents_til_ok(
      Some(base1), csig, sysinfo.sysunitname, sysinfo.sysdatas.moduledirectory, sysinfo.sysoptions, dvg, List(), List())

    val linfos = base1.thelemmas
    val lemnames = linfos.map(_.lemmaname)
    // orl defaults to false when get_lemma fails. A theorem with no stored lemma of that name
    // therefore counts as changed and is kept. Only theorems whose sequent goal equals the stored
    // goal are dropped.
    val newtheorems0 = loadedtheorems.filterNot(
      th => orl({
        val seqgoal = Seqgoal(th.theoremseq)
        val lemmagoal = LemmainfoList.toLemmainfoList(base1.thelemmas).get_lemma(th.theoremname).lemmagoal
        seqgoal == lemmagoal}, false))//remove unchanged lemmas
    if (newtheorems0.isEmpty)
      // With this option on, an unchanged file is not an error. Mismatches between the used-for
      // features on file and the stored simp features are only reported, and the method goes on
      // with empty lists.
      if (sysinfo.sysoptions.checksimpflagsp) {
        val chsimpmsgs = loadedtheorems.flatMap(th => {
          val lem = LemmainfoList.toLemmainfoList(base1.thelemmas).get_lemma(th.theoremname)
          val thfeatures = th.theoremusedfors
          val lemfeatures = lem.simpfeatures
          if (set_equal(thfeatures, lemfeatures)) None
          else Some(xformat("Loaded lemma ~A has features ~{~A~^, ~} on file, but should have ~{~A~^, ~}",
            lem.lemmaname, thfeatures, lemfeatures))})
        if (!chsimpmsgs.isEmpty) show_info(lformat("~{~A~^~%~}", chsimpmsgs))}
      else show_info_fail ("All loaded theorems are unchanged.")

    //choose names for theorems without name
    var ix = 1
    var forbnames = lemnames
    val newtheorems =
      newtheorems0.map(th => if (th.theoremname != "") {forbnames ::= th.theoremname; th}
      else {
        var newname = "lem" + ix
        while (forbnames.contains(newname)) {ix += 1; newname = "lem" + ix}
        forbnames ::= newname
        th.setTheoremname(newname)
      })

    //check for name clashes
    val seqlemmas = base1.theseqlemmas
    // A new theorem whose sequent is already stored as a sequent lemma under another name gives a
    // message "name should be storedname". Any such message stops the load.
    val wrongnames = mapremove((th: Theorem) =>
      tryf((li: Lemmainfo0) =>
        if (th.theoremseq == li.thelemma && th.theoremname != li.lemmaname) th.theoremname + " should be " + li.lemmaname
        else fail, seqlemmas), newtheorems)
    if (!wrongnames.isEmpty) {
      val errmsg = "Correct sequents file (rename lemmas): "  + lformat("~%~{~A~^~%~}", wrongnames)
      show_info_fail (errmsg)
    }

    // A theorem whose name matches a stored lemma goes to the change list, paired with that lemma.
    // Every other theorem goes to the add list.
    val (tochangetheoremslinfos, toaddtheorems) =
      PartitionMap((th: Theorem) => linfos.find(li => li.lemmaname == th.theoremname).map(li => (th, li)), newtheorems)

    // Axioms and proof obligations cannot be changed from the sequents file. Each one found is
    // listed, and the load stops.
    val illegallychanged = mapremove((thli: (Theorem, Lemmainfo0)) =>
      if (thli._2.is_axiom) "Axiom " + thli._2.lemmaname + " cannot be changed."
      else if (thli._2.mustbeprovedp) "Proof obligation " + thli._2.lemmaname + " cannot be changed."
      else fail, tochangetheoremslinfos)
    if (!illegallychanged.isEmpty) {
      val errmsg = "Correct sequents file: " + lformat("~%~{~A~^~%~}", illegallychanged)
      show_info_fail (errmsg)
    }

    if (!tochangetheoremslinfos.isEmpty) {
      val changednames = tochangetheoremslinfos.map(_._2.lemmaname)
      // Each provedstatelocks entry pairs a lemma name with units. Only locks on lemmas being
      // changed are reported, so the user sees which proved units are affected.
      val psl = sysinfo.sysdatas.provedstatelocks.filter(x => changednames.contains(x._1))
      val psl2 =
        if (!psl.isEmpty) psl.map(y => lformat("~A is used in proofs of units in the proved ~\n                                            state. The units are:~%~{~A~%~}~%", y._1, y._2.map(IOFunctions.pp_unitnames)))
        else List()
      val txt1 = if (!psl.isEmpty) lformat("~{~A~%~}~%", psl2) else ""

      val ch_texts = tochangetheoremslinfos.map(thli => {
        val th1 = thli._1
        val li1 = thli._2
        // The theorem's own name is removed from its users, so a lemma is not listed as using
        // itself.
        val trs = remove(th1.theoremname, LemmainfoList.toLemmainfoList(base1.users_of(th1.theoremname)).lemmanames)
        xformat("Modify theorem ~A~2%~A~2%The new sequent is~2%~A~2%~A",
          th1.theoremname,
          xpp_truncated(li1.lemmagoal, 0, 5, false),
          xpp_truncated(th1.theoremseq, 0, 5, false),
          if (trs.isEmpty) "" else IOFunctions.format_names_plus(lformat("Used by: "), trs))
      })

      val changemsg = lformat("~{~A~2%~}~A~2%Continue and change the theorems?", ch_texts, txt1)
      // The changes go ahead only after the user confirms this message, which shows old and new
      // goals, users and locks.
      print_confirm_fail(changemsg)
    }
    (devinfo1, Some(toaddtheorems, tochangetheoremslinfos))
  }

  def devinput_load_new_or_changed_lemmas : Devinfo = {
    // The pattern expects Some, which the scan's only return gives.
    val (newdevinfo, Some((toaddthmlist, tochangetheoremslinfos))) = devinput_load_new_or_changed_lemmas_sim
    // Additions are made before changes.
    val devinfo2 = if (!toaddthmlist.isEmpty) newdevinfo.devinput_add_some_lemmas_arg (toaddthmlist) else newdevinfo
    if (!tochangetheoremslinfos.isEmpty)
      devinfo2.devinput_change_lemma_arg (tochangetheoremslinfos.map(_._1))
    else devinfo2
  }

  def devinput_change_lemma_arg(theos:List[Theorem], changep : Boolean = false) : Devinfo = {
    val unit_info = self.get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val base = unit_info.unitinfobase

    // The proof state is checked only when some sequent goal differs. Edits to comments or flags
    // alone skip the check.
    if (!base.only_comment_or_flags_changed(theos)) sysinfo.check_proofstate

    val datas = sysinfo.sysdatas
    val seq_ch_nams = mapremove ((th:Theorem) => {
          val seqgoal = Seqgoal(th.theoremseq)
          val lemmagoal = LemmainfoList.toLemmainfoList(base.thelemmas).get_lemma(th.theoremname).lemmagoal
          if (seqgoal != lemmagoal) th.theoremname
          else
          fail} ,theos
        )
    val seq_infos = unit_info.unitinfoseqinfo
    // A restart is needed when a proof is open and a changed lemma is either the one being proved
    // or appears in the current proof tree.
    val cur_modifp = sysinfo.current_proofp &&
	(seq_ch_nams.contains(sysinfo.proofname) ||
	 !disjoint (seq_ch_nams,Misc.get_tree_lemma_names(seq_infos)))
    if (cur_modifp) {
      val changecom = ChangeLemmasCommand(theos)
      val continuecom = ContinueProofArgCommand(Beginproofcmdparam(
        sysinfo.proofname, true, true, true, None))
      // The open proof is updated and closed before the lemmas change. It is then continued under
      // the same name, so it works on the new lemmas.
      self.execute_commands(List(UpdateProofCommand(), CloseProofCommand(false), changecom, continuecom))
    }
    else {
    val old_locks = datas.provedstatelocks
      val psl = old_locks.filter(x => seq_ch_nams.contains(x._1))
      // Every unit that locks a changed lemma is taken out of the proved state before the base
      // changes.
      val leave_units = mk_union(snds(psl))
      var devinfo1 = self.leave_proved_state_save_dvg (leave_units)

      DialogFct.write_status ("Modifying the theorems ...")
      // Unit info is read again from devinfo1, because leaving the proved state may have replaced
      // it.
      val unit_info1 = devinfo1.get_unitinfo
      val csig = unit_info1.unitinfocursig
      var sysinfo1 = unit_info1.unitinfosysinfo
      val base1 = unit_info1.unitinfobase
 
      val new_base = base1.change_lemmas(theos, changep, sysinfo1, csig)

      // Simplifier data, the lemma hierarchy and context rewrites are recomputed from new_base.
      // The context rewrite step also gets the old base to compare against. The base is then
      // marked modified and stored with the new system info.
      sysinfo1 = sysinfo1.adjust_local_sysinfo_simpstuff (new_base, devinfo1.devinfodvg)
      sysinfo1 = sysinfo1.compute_lemma_hierarchy_sysinfo(new_base)
      sysinfo1 = sysinfo1.adjust_context_rewrite_sysinfo_base (base1, new_base)
      sysinfo1 = sysinfo1.setBasemodifiedp(true)
      devinfo1 = devinfo1.put_unitinfo(unit_info1.copy(unitinfosysinfo = sysinfo1, unitinfobase = new_base))
      devinfo1.dlg_send_current_theorembase
      sysinfo1.restore_line
      devinfo1
    }
  }
}
