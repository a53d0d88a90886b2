/*
 * Deletes theorems from a lemma base, deletes their stored proofs, or forces their proofs invalid.
 * The Lemmabase side does the disk work: it takes the directory lock, reloads the base, edits the
 * lemma list, saves, removes proof files and unlocks, and it unlocks on the failure path as well.
 * The Devinfo side offers menus and confirmations and calls those operations. It then recomputes
 * the lemma hierarchy and rewrite context from the new base, stores the unit info and sends the
 * base to the dialog. If a deletion touches the open proof, it queues commands instead, so the
 * proof is saved and closed before anything is deleted.
 */
package kiv.lemmabase

import kiv.communication.{CloseProofCommand, ContinueProofArgCommand, DeleteTheoremsCommand, UpdateProofCommand}
import kiv.fileio.GlobalFileDirNames
import kiv.util.{Misc, Primitive}
import kiv.util.Basicfuns._
import kiv.lemmabase.Basicfuns.{lockdir_wait, unlockdir}

import kiv.gui.{DialogFct, OutputFunctions, file}
import kiv.gui.IOFunctions.{format_lemmatriples, format_names, print_one_linfo_string, read_lemmanames_pre_again}
import kiv.spec.TheoremList.toTheoremList
import kiv.kivstate.{Devinfo, Systeminfo}
import kiv.printer.Prettyprint.{lformat, xformat}
import kiv.signature.Currentsig
import LemmainfoList.toLemmainfoList

trait DeleteLemmaLemmabase { this : Lemmabase =>

  /**
   * Only names that still have an entry in this base with proofexistsp lose their proof and info
   * files, and unknown names are skipped. Paths are lemmadir.truename joined with each entry's own
   * file names, so this must run on a base that still holds the entries.
   */
  def delete_lemma_proof_files(names : List[String]) = {
    val lemmas = thelemmas
    val linfos = lemmas.filter(x=> names.contains(x.lemmaname))
    for (linfo <- linfos; if linfo.proofexistsp)
      {
        val pfile = lemmadir.truename + linfo.prooffilename
        val ifile = lemmadir.truename + linfo.infofilename
        file.delete_til_ok(pfile)
        file.delete_til_ok(ifile)
      }
  }

  /**
   * Builds the new lemma list and writes nothing. Every remaining theorem that used a deleted one
   * is marked with exactly the deleted names it used. For example, deleting "a" while "b" uses "a"
   * and "c" gives intsec ["a"] for "b", and "b" gets add_to_invalid_some_usedchanged(["a"]).
   */
  def delete_lemmas_intern(names : List[String]) = {
    val lemmas = thelemmas
    val linfos = lemmas filterNot (x => names.contains(x.lemmaname))
    val new_lemmas =
    for(x<-linfos) yield {
      val intsec = Primitive.detintersection(names, x.usedlemmas)
      if (intsec.isEmpty) x else x.add_to_invalid_some_usedchanged(intsec)
    }
    copy(thelemmas = new_lemmas)

  }

  /* delete_lemmas returns the new base and deletes the proof files of the deleted theorems */
  def delete_lemmas (names : List[String], sysinfo : Systeminfo, csig : Currentsig) : Lemmabase = {
      val directory = lemmadir
      // If the lock cannot be taken, show_info_fail aborts here, before the lock is held, so there
      // is nothing to unlock.
      orl(lockdir_wait(directory), show_info_fail("Somebody else is working on the theorem base. Try again!"))
      // Any failure inside the block releases the lock and fails again, so the directory is not
      // left locked.
      orl({
        // Reloading after locking makes the deletion apply to the latest saved base rather than a
        // stale copy in memory.
        val newbase = reload_base_if_necessary (Some (csig))._2
        val savebase = newbase.delete_lemmas_intern (names)
        DialogFct.write_status("Saving the theorems ...")
        // The base is saved before files are removed.
        val returnbase = savebase.save_lemmas_intern (Nil, sysinfo.sysoptions.keepoldversionp, csig)
        // Files are deleted through newbase, not savebase, because savebase no longer holds the
        // deleted entries and would find no file names.
        newbase.delete_lemma_proof_files (names)
        unlockdir (directory)
        returnbase
         }, { unlockdir (directory); fail })
  }

  /**
   * Builds paths directly from each name plus the proof and proof-info suffixes. It takes no lock
   * and does no lemma lookup. Each failed delete is swallowed by orl, so the result is true for
   * every list, the empty one included.
   */
  def delete_lemmas_proof_files_nolock[A](names : List[A]) =
    names.forall(x=>
    {
     val pfile = lformat("~A~A~A",lemmadir.truename,x,GlobalFileDirNames.proof_string)
     val ifile = lformat("~A~A~A",lemmadir.truename, x, GlobalFileDirNames.proof_info_string)
     orl(file.delete_til_ok(pfile), ())
     orl(file.delete_til_ok(ifile), ())
     true
    }
      )

  /**
   * Keeps the theorems but replaces each selected entry with copy_linfo, then saves and removes
   * their proof files under the directory lock.
   */
  def delete_some_lemma_proofs (names : List[String], csig : Currentsig) : Lemmabase = {
    val dir = lemmadir
    orl(lockdir_wait(dir), show_info_fail("Somebody else is working on the theorem base. Try again!"))
    orl({
    val newbase = reload_lemmabase_if_necessary(Some(csig))._2
    val lemmas = newbase.thelemmas
    val linfos = lemmas.get_some_lemmas(names)
    // Requested names missing from the reloaded base only cause a warning; the rest are still
    // processed.
    val bad_nas = Primitive.detdifference(names, linfos.map(_.lemmaname))
    if (!bad_nas.isEmpty)
      print_info("Warning:", lformat("Somebody already deleted the ~\n                                                     following theorems:~2%~{~A~}", bad_nas))
    val newlems = linfos.map(_.copy_linfo)
    val new_linfos = lemmas.subst_some_linfos(newlems)
    val savebase = newbase.copy(thelemmas = new_linfos)
    DialogFct.write_status("Saving the theorems ...")
    val returnbase = savebase.save_lemmabase(dir)
    // Files are removed for every requested name, but delete_lemma_proof_files skips names without
    // an entry.
    newbase.delete_lemma_proof_files(names)
    unlockdir(dir)
    returnbase
    }, { unlockdir(dir); fail })
  }

  /**
   * Marks proofs invalid by prepending ForcedInvalid to each selected entry's validity list and
   * deletes no files.
   */
  def invalidate_some_lemma_proofs (names : List[String], csig : Currentsig, interactive : Boolean) : Lemmabase = {
    val dir = lemmadir
    orl(lockdir_wait(dir), show_info_fail("Somebody else is working on the theorem base. Try again!"))
    orl({
    val newbase = reload_lemmabase_if_necessary(Some(csig))._2
    val lemmas = newbase.thelemmas
    val linfos = lemmas.get_some_lemmas(names)
    val bad_nas = Primitive.detdifference(names, linfos.map(_.lemmaname))
    if (!bad_nas.isEmpty)
      print_info("Warning:", lformat("Somebody already deleted the ~\n                                                     following theorems:~2%~{~A~}", bad_nas))
    val newlems = linfos.map(x=>x.copy(validity = ForcedInvalid::x.validity))
    val new_linfos = lemmas.subst_some_linfos(newlems)
    val savebase = newbase.copy(thelemmas = new_linfos)
    if (interactive) DialogFct.write_status("Saving the theorems ...")
    // When not interactive, nothing is written. The base is only flagged with savelemmasp = true,
    // and the lock is still released below.
    val returnbase = if (interactive) savebase.save_lemmabase(dir) else savebase.copy(savelemmasp = true)
    unlockdir(dir)
    returnbase
    }, { unlockdir(dir); fail })
  }
}

trait DeleteLemmaDevinfo { this: Devinfo =>
  /**
   * The confirmation text describes only del_names.head, so the list must be non-empty.
   */
  def devinput_delete_lemmas_arg (del_names: List[String], confirm : Boolean) : Devinfo = {
    val unit_info = get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val base = unit_info.unitinfobase
    sysinfo.check_proofstate
    val str = "Delete theorem ~A?~2%~A~%"
    val bodystr = print_one_linfo_string(del_names.head, sysinfo.sysdatas.provedstatelocks,
      sysinfo.is_specpt, base)
    if (confirm) print_confirm_fail(xformat(str, del_names.head, bodystr))
    val data = sysinfo.sysdatas
    val seqinfo = unit_info.unitinfoseqinfo
    // cur_delp means the open proof is itself being deleted. cur_modifp means the open proof tree
    // uses one of the deleted theorems.
    val cur_delp = sysinfo.current_proofp && del_names.contains(sysinfo.proofname)
    val cur_modifp = sysinfo.current_proofp &&
      !Primitive.disjoint(del_names, Misc.get_tree_lemma_names(seqinfo))
    // Deletion is deferred to queued commands that update and close the open proof first. The
    // proof is reopened afterwards only if it survives, that is, when cur_modifp caused the
    // deferral.
    if (cur_delp || cur_modifp)
       add_currentdevcommands(List(new UpdateProofCommand,
            new CloseProofCommand(false),
            new DeleteTheoremsCommand(Some(del_names)))
        ::: (if (cur_delp) Nil
          else List(new ContinueProofArgCommand(new kiv.command.Beginproofcmdparam(sysinfo.proofname,
                              true, true, sysinfo.heuristicsoffp, None)))))

    else
      {
        val old_locks = data.provedstatelocks
        // provedstatelocks pairs a theorem with units. The units locked by the deleted theorems
        // are left before deleting.
        val psl = old_locks.filter({ case (pr, _) => del_names.contains(pr) })
        val leave_units = Primitive.mk_union(Primitive.snds(psl))
        val devinfo = leave_proved_state_save_dvg(leave_units)
        DialogFct.write_status("Deleting theorems ...")
        // Unit info is read again from the returned devinfo, since leaving proved states produces
        // a new one.
        val unit_info1 = devinfo.get_unitinfo
        val sysinfo = unit_info1.unitinfosysinfo
        val oldbase = unit_info1.unitinfobase
        val cursig = unit_info1.unitinfocursig
        val newbase = oldbase.delete_lemmas(del_names, sysinfo, cursig)
        val sysinfo1 = sysinfo.adjust_local_sysinfo_simpstuff(newbase, devinfo.devinfodvg)
        val sysinfo2 = sysinfo1.compute_lemma_hierarchy_sysinfo(newbase)
        // The rewrite context is adjusted from the difference between the old and new base, so
        // both are passed.
        val sysinfo3 = sysinfo2.adjust_context_rewrite_sysinfo_base(oldbase, newbase)
        val sysinfo4 = sysinfo3.setBasemodifiedp(true)
        val devinfo1 = devinfo.put_unitinfo(unit_info1.copy(unitinfosysinfo = sysinfo4, unitinfobase = newbase))
        devinfo1.dlg_send_current_theorembase
        sysinfo4.restore_line
        devinfo1
      }
  }

  /**
   * Offers only deletable_linfop theorems, sorted by name, plus preset groups the user can pick in
   * one step.
   */
  def devinput_delete_lemmas : Devinfo = {
    val unit_info = get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val base = unit_info.unitinfobase
    val dvg = devinfodvg
    sysinfo.check_proofstate
    val data = sysinfo.sysdatas
    val pused_lems = Primitive.fsts(data.provedstatelocks)
    val goo_linfos0 = base.thelemmas.filter(_.deletable_linfop)
    val goo_linfos = goo_linfos0.sortBy(_.lemmaname)
    val all_lems = goo_linfos.lemmanames
    val siginv_lems = goo_linfos.filter(_.is_siginvalid).lemmanames
    val inv_lems = goo_linfos.filterNot(_.strongvalidp).lemmanames
    val unused_lems =
      // Unused means no theorem in the base uses it and no proved-state lock names it.
      goo_linfos.filter(n => base.users_of(n.lemmaname).isEmpty && !pused_lems.contains(n.lemmaname)).lemmanames
    val unpro_lems = goo_linfos.filterNot(_.provedp).lemmanames
    val checked_lemmas =
      // Only theorems whose goal is seqgoalp are converted and checked against the
      // subspecification signature.
      for (n <- goo_linfos; if (n.lemmagoal.seqgoalp))
      yield n.linfo_To_theorem
    val subsig_lems =
      checked_lemmas.check_lemmas_subspec_signature(sysinfo.sysunitname, sysinfo.sysoptions, dvg).map(_._1.theoremname)
    // Each preset holds a label, its names and a flag. The flag is true only on the two "Some"
    // entries, and read_lemmanames_pre_again interprets it.
    val prefs = List(("### All  theorems ###", all_lems, false), ("### All  siginvalid theorems ###", siginv_lems, false),
      ("### All  invalid theorems ###", inv_lems, false),
      ("### All  unused theorems ###", unused_lems, false), ("### Some unused theorems ###", unused_lems, true),
      ("### All  unproved theorems ###", unpro_lems, false), ("### Some unproved theorems ###", unpro_lems, true),
      ("### All  subsignature theorems ###", subsig_lems, false))
    val tris = goo_linfos.map(linfo => (linfo.lemmaname, linfo.lemmagoal, linfo.lemmacomment))
    val sel_names = read_lemmanames_pre_again("Delete which theorems?", prefs, false, tris, sysinfo.is_specpt)
    // An empty selection aborts with a message.
    if (sel_names.isEmpty) print_info_fail("Your selection contains no theorems.", "")
    print_confirm_fail(xformat("Delete the following theorems?~2%~A", format_names(3, sel_names)))
    // Confirmation already happened above, so the callee is told not to ask again.
    devinput_delete_lemmas_arg(sel_names, false)
  }

  /* devinput_invalidate_some_proofs_arg does not send any communication commands
   * if this shall be done the function should be called within devinput */
  def devinput_invalidate_some_proofs_arg (lems : List[String], interactive : Boolean) : Devinfo = {
    val unit_info = get_unitinfo
    val csig = unit_info.unitinfocursig
    val sysinfo = unit_info.unitinfosysinfo
    sysinfo.check_proofstate
    // Besides the proof state, check_currentproof must pass before any proof is invalidated.
    sysinfo.check_currentproof
    val base = unit_info.unitinfobase
    val recdefs = unit_info.unitinforecdefs
    if (interactive) DialogFct.write_status("Invalidating proofs ...")
    val newbase = base.invalidate_some_lemma_proofs(lems, csig, interactive)
    // The proof-unchanged flag is cleared because proof validity has been altered.
    val sysinfo1 = sysinfo.setProofunchangedp(false)
    val sysinfo2 = sysinfo1.compute_lemma_hierarchy_sysinfo(newbase)
    val sysinfo3 = sysinfo2.compute_context_rewrite_sysinfo(newbase, recdefs)
    val devinfo = put_unitinfo(unit_info.copy(unitinfosysinfo = sysinfo3, unitinfobase = newbase))
    devinfo.dlg_send_current_theorembase
    sysinfo3.restore_line
    devinfo
  }

  /* devinput_delete_some_proofs_arg does not send any communication commands
   * if this shall be done the function should be called within devinput */
  def devinput_delete_some_proofs_arg(lems: List[String], confirm : Boolean): Devinfo = {
    val unit_info = get_unitinfo
    val cursig = unit_info.unitinfocursig
    val sysinfo = unit_info.unitinfosysinfo
    sysinfo.check_proofstate
    sysinfo.check_currentproof
    val base = unit_info.unitinfobase
    val recdefs = unit_info.unitinforecdefs
    if (confirm) print_confirm_fail(xformat("Delete the proofs of the following theorems?~2%~A", format_names(3, lems)))
    DialogFct.write_status("Deleting proofs ...")
    val newbase = base.delete_some_lemma_proofs(lems, cursig)
    val sysinfo1 = sysinfo.compute_lemma_hierarchy_sysinfo(newbase)
    val sysinfo2 = sysinfo1.compute_context_rewrite_sysinfo(newbase, recdefs)
    val devinfo = put_unitinfo(unit_info.copy(unitinfosysinfo = sysinfo2, unitinfobase = newbase))
    devinfo.dlg_send_current_theorembase
    sysinfo2.restore_line
    devinfo
  }

  def devinput_delete_some_proofs : Devinfo = {
    val unit_info = get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    sysinfo.check_proofstate
    val base = unit_info.unitinfobase
    // Candidates are theorems whose proof is stored or exists.
    val linfos0 = base.thelemmas.filter(lem => lem.proofstoredp || lem.proofexistsp)
    val linfos = linfos0.sortBy(_.lemmaname)
    if (linfos.isEmpty) show_info_fail("You don't have valid proofs anyway.")
    // Each entry is labelled "name (useractions/proofsteps)".
    val tris = linfos.map(x => (lformat("~A (~A/~A)",x.lemmaname,x.useractions,x.proofsteps),
      x.lemmagoal, x.lemmacomment))
    val lem_nas = linfos.map(_.lemmaname)
    val lem_form = format_lemmatriples(tris, sysinfo.is_specpt)
    val extr1 = "### All proofs ###"
    val extr2 = "### All partial proofs ###"
    val extr3 = "### All invalid proofs ###"
    val res = OutputFunctions.print_multichoice_list("Delete the proofs for which theorems?",
                       List(extr1, extr2, extr3) ::: lem_form)._1
    // The menu is 1-based. Entries 1 to 3 are the group options, so theorem k sits at position k+3
    // and maps to lem_nas(x-3-1). For example, choosing 5 gives lem_nas(1), the second theorem.
    // Choosing 1 takes all names and ignores other choices.
    val the_names =
     if (res.contains(1)) lem_nas else {
       val delppp = res.contains(2)
       val delipp = res.contains(3)
       val res1 = res.filterNot(x=>x == 2 || x == 3)
       (if (delppp) linfos.partially_proved_lemmas else Nil) :::
       (if (delipp) linfos.invalid_lemmas else Nil) :::
       res1.map(x=>lem_nas.apply(x-3-1))
     }
    devinput_delete_some_proofs_arg(the_names, false)
  }

  /**
   * Only theorems with proofexistsp are offered. Groups and indices work as in
   * devinput_delete_some_proofs.
   */
  def devinput_invalidate_some_proofs : Devinfo = {
    val unit_info = get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    sysinfo.check_proofstate
    val base = unit_info.unitinfobase
    val linfos0 = base.thelemmas.filter(lem => lem.proofexistsp)
    val linfos = linfos0.sortBy(_.lemmaname)
    if (linfos.isEmpty) show_info_fail("You don't have proofs anyway.")
    val tris = linfos.map(x => (lformat("~A (~A/~A)",x.lemmaname,x.useractions,x.proofsteps),
      x.lemmagoal, x.lemmacomment))
    val lem_nas = linfos.map(_.lemmaname)
    val lem_form = format_lemmatriples(tris, sysinfo.is_specpt)
    val extr1 = "### All proofs ###"
    val extr2 = "### All partial proofs ###"
    val extr3 = "### All invalid proofs ###"
    val res = OutputFunctions.print_multichoice_list("Invalidate which theorems?",
                       List(extr1, extr2, extr3) ::: lem_form)._1
    val the_names =
      if (res.contains(1)) lem_nas else {
        val delppp = res.contains(2)
        val delipp = res.contains(3)
        val res1 = res.filterNot(x=>x == 2 || x == 3)
        (if (delppp) linfos.partially_proved_lemmas else Nil) :::
        (if (delipp) linfos.invalid_lemmas else Nil) :::
        res1.map(x=>lem_nas.apply(x-3-1))
      }
    // Passing interactive = true makes invalidate_some_lemma_proofs save the base at once.
    devinput_invalidate_some_proofs_arg(the_names, true)
  }

}
