/*
 * Saves the lemma base to its directory. save_lemmas and save_lemmas_param lock the directory, run
 * save_lemmas_intern and unlock it, and differ only in whether old proof versions are kept.
 * save_lemmas_intern reloads the base if needed and merges the changed lemmas into it. It then
 * writes the base and the changed proofs, and if writing the base fails it returns the reloaded
 * base with its save flags cleared.
 */
package kiv.lemmabase

import kiv.gui.DialogFct.write_status
import kiv.printer.Prettyprint.lformat
import kiv.signature.Currentsig
import kiv.kivstate.Systeminfo
import kiv.util.Primitive.detunion
import kiv.util.Basicfuns._
import kiv.lemmabase.Basicfuns.{lockdir_wait, unlockdir}
import kiv.lemmabase.LemmainfoList.toLemmainfoList

trait SaveLemmasLemmabase {
  self: Lemmabase =>

  /**
   * Clears the base-level and per-lemma save flags so that nothing stays pending. This is the
   * result when writing the base fails.
   */
  def adjust_unsaved_base: Lemmabase = {
    val lems = thelemmas.map(_.copy(savetreep = false, saveinfosp = false))
    copy(savelemmasp = false, modifiedlemmas = List(), addedlemmas = List(), thelemmas = lems)
  }

  def adjust_savebase: Lemmabase = {
    val lemmas = thelemmas.adjust_tobesaved_lemmas
    copy(thelemmas = lemmas)
  }

  /**
   * Used when the base was reloaded from disk. The changed lemmas are marked for saving and merged
   * over the reloaded lemmas. A cycle between them shows the message and refuses the save.
   * Otherwise the reloaded base with the merged lemmas results.
   */
  def adjust_savebase_relo(changed: List[Lemmainfo0], newbase: Lemmabase):
  Lemmabase = {
    val directory = lemmadir
    val tosave = changed.adjust_tobesaved_lemmas
    val lemmas = tosave.merge_lemmas(newbase.thelemmas)

    orl(
      {
        val circ = DetectCycle.detect_any_circle_lemmas(tosave, lemmas)
        show_info_anyfail(lformat("Cycle detected: ~{~A~^ -> ~}~%I will not save the theorems.~%~\n" +
          "                           You have to delete the proof leading to a cycle first.", circ))
      },
      newbase.copy(thelemmas = lemmas)) }

  def save_lemmas_intern(keep_names: List[String], keep_versionsp: Boolean, csig: Currentsig): Lemmabase = {
    val directory = lemmadir
    val new_lemmas_ch = reload_base_if_necessary(Some(csig))
    val relo = new_lemmas_ch._1
    val new_base = new_lemmas_ch._2
    // Modified and added names together select the lemmas whose proofs are written after the base.
    val mods = detunion(modifiedlemmas, addedlemmas)
    val changed = thelemmas.get_some_lemmas(mods)
    val savebase = (if (relo) adjust_savebase_relo(changed, new_base) else new_base.adjust_savebase).copy(
      savelemmasp = false, modifiedlemmas = List(), addedlemmas = List())
    write_status("Saving the theorem base ...")
    val (okp, returnbase) = savebase.save_lemmabase_res(directory)
    // Proofs are written only after the base file was written successfully.
    if (okp) changed.save_some_proofs(directory, keep_versionsp)
    if (okp) returnbase else new_base.adjust_unsaved_base }

  def save_lemmas(keep_names: List[String], csig: Currentsig): Lemmabase = {
    val directory = lemmadir
    lockdir_wait(directory)
    val ret_base = save_lemmas_intern(keep_names, false, csig) 
    unlockdir(directory)
    ret_base }

  def save_lemmas_param(keep_names: List[String], sysinfo: Systeminfo, csig: Currentsig): Lemmabase = {
    val directory = lemmadir
    lockdir_wait(directory)
    val ret_base = save_lemmas_intern(keep_names, sysinfo.sysoptions.keepoldversionp, csig)
    unlockdir(directory)
    ret_base }

}
