/*
 * Copies user-selected lemmas of the current unit's lemma base under new names formed by prefixing
 * "copied-". devinput_copy_lemmas offers the eligible theorems, asks for a selection and
 * confirmation, then hands the chosen names to devinput_copy_lemmas_arg. That method builds the
 * copies with the base's compute_copied_linfo while the lemma directory is locked, and writes any
 * proof held only in memory to disk. It then reports names whose copy already exists, appends the
 * new lemmas, re-sorts the base and recomputes the lemma hierarchy. Finally it stores the updated
 * unit info and sends the theorem base to the interface.
 */
package kiv.lemmabase

import kiv.kivstate.Devinfo
import kiv.printer.Prettyprint._
import kiv.util.Primitive._
import kiv.gui.IOFunctions._
import kiv.util

trait CopyLemmaDevinfo {
  this : Devinfo =>

  import Basicfuns._
  
  /**
   * Each old name is paired with its target name, e.g. "foo" with "copied-foo". If "copied-foo"
   * already names a lemma, the pair goes into already_copied_list and is only reported, not
   * copied.
   */
  def devinput_copy_lemmas_arg(oldnames: List[String]): Devinfo =
  {
    val old_new_names = oldnames.map((x:String)=> (x, "copied-"+x))
    val unit_info = get_unitinfo
    val csig = unit_info.unitinfocursig
    val sysinfo = unit_info.unitinfosysinfo
    val base = unit_info.unitinfobase
    sysinfo.check_proofstate
    sysinfo.check_currentproof
    val linfos = base.thelemmas
    val lnames = linfos map (_.lemmaname)
    // The lemma directory stays locked until unlockdir below, so the proof files written in
    // between are saved under the lock.
    lockdir_wait(base.lemmadir)
    val old_lock_all = Nil
    val old_lock_others = Nil
    val already_copied_list = old_new_names filter (x => lnames contains x._2)
    val new_locked_list = old_new_names filter (x => (old_lock_all contains x._2) &&
      !(already_copied_list contains x))
    val old_locked_list = old_new_names filter (x => (old_lock_others contains x._1) &&
      !(already_copied_list contains x))
    val copy_names = old_new_names filterNot (x => (already_copied_list ::: new_locked_list) contains x)
      
    val add_names = snds(copy_names)
    // The old lemma name is looked up in copy_names to get its new name.
    val new_linfos = mapremove((x: Lemmainfo0) =>
      base.compute_copied_linfo(x, assoc(x.lemmaname, copy_names), csig), linfos)

    // -- save all new lemma files in order to release them afterwards
    val new_linfos1 = new_linfos map 
   (x=> if (x.proofstoredp && !x.proofexistsp) 
        {
	  // A proof kept only in memory is written to the lemma directory before unlocking. The lemma
	  // is then flagged as having a proof file, with no pending saves.
	  save_tree_til_ok(x.lemmaproof, lformat("~A~A", base.lemmadir, x.prooffilename))
	  save_proofinfo_til_ok(x.lemmaproofinfo, lformat("~A~A", base.lemmadir, x.infofilename))
	  x.copy(proofexistsp=true, savetreep=false, saveinfosp=false)
	  }
         else x);

    unlockdir(base.lemmadir)
    // -- inform the user about existing locks and lemmas with the new names
    //    lock informations for the new names old_lock_all and old_lock_others
    //    are just discarded
    val already_copied_list_show = fsts(already_copied_list)
    val locked_list_show = snds(new_locked_list)
    if (!already_copied_list_show.isEmpty)
      util.Basicfuns.show_info(xformat("The following theorem(s) are already copied.~%~\n                                     This means you can't copy this theorem(s).~2%~{~A~}",
        already_copied_list_show))

    if (!locked_list_show.isEmpty)
    util.Basicfuns.show_info(xformat("The following theorem(s) are locked by someone else.~%~\n                                     This means you can't copy this theorem(s).~2%~{~A~}",
      locked_list_show))
    // -- insert the remaining lemmas into the lemma base
    val new_base3 = base.copy(savelemmasp=true, thelemmas=base.thelemmas:::new_linfos1, addedlemmas=detunion(base.addedlemmas, add_names))

    // -- sort the lemmas and update the hierarchy
    val new_base4 = new_base3.sort_lemmas_base(sysinfo.sysoptions)
    // The base is flagged as modified before the hierarchy is recomputed from the re-sorted base.
    val sysinfo2 = sysinfo.setBasemodifiedp(true)
    val sysinfo3 = sysinfo2.compute_lemma_hierarchy_sysinfo(new_base4)
    val devinfo = put_unitinfo(unit_info.copy(unitinfobase=new_base4, unitinfosysinfo=sysinfo3))
    devinfo.dlg_send_current_theorembase
    devinfo
  }

  def devinput_copy_lemmas: Devinfo =
  {
    val unit_info = get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val base = unit_info.unitinfobase
    sysinfo.check_proofstate
    sysinfo.check_currentproof
    val linfos = base.thelemmas sortBy (_.lemmaname)
    val lnames = linfos map (_.lemmaname)
    // Only sequent goals whose "copied-" name is still free are offered, e.g. "bar" is hidden when
    // "copied-bar" exists.
    val linfos1 = linfos filter  
      (linfo => { if (!linfo.lemmagoal.seqgoalp) false 
                  else { val newname = "copied-"+linfo.lemmaname
                         if (lnames contains newname) false 
                         else true }})
    // Fails at once when no lemma can be copied.
    if(linfos1.isEmpty) util.Basicfuns.fail
    val tris = mapremove((x: Lemmainfo0) => (x.lemmaname, x.lemmagoal, x.lemmacomment), linfos1)
    val sel_names = read_lemmanames_pre("Copy which theorems?", Nil, false, tris, sysinfo.is_specpt)
    if(sel_names.isEmpty)  util.Basicfuns.print_info_fail("Your selection contains no theorems.", "")
    util.Basicfuns.print_confirm_fail(xformat("Copy the following theorems?~2%~A", format_names(3, sel_names)))
    devinput_copy_lemmas_arg(sel_names)
  }
}
