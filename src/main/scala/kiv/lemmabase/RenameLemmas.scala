package kiv.lemmabase

import scala.collection.mutable

import kiv.kivstate.Systeminfo
import kiv.project.Locks.ProvedStateLock
import kiv.signature.Currentsig
import kiv.util.Basicfuns.{fail, orl}

object RenameLemmas {

  /** The locks with the lemma old_name named new_name. */
  def rename_lemma_provedstatelocks(old_name : String, new_name : String, locks : List[ProvedStateLock]) : List[ProvedStateLock] =
    locks.map { case (lem_name, units) => (if (lem_name == old_name) new_name else lem_name, units) }

  /**
   * Renames the lemma old_name of the base to new_name, with the lemmas and proofs that use it,
   * its proof files and the proved state locks of the unit, and saves the theorem base, all under
   * the lock of the lemma directory.
   */
  def rename_lemma(old_name : String, new_name : String, base : Lemmabase, sysinfo : Systeminfo,
                   csig : Currentsig) : (Systeminfo, Lemmabase) = {
    val dir = base.lemmadir
    Basicfuns.lockdir_wait(dir)
    val res = orl({
      val base1 = base.reload_lemmabase_if_necessary(Some(csig))._2
      val base2 = base1.rename_lemma_base(old_name, new_name, sysinfo)
                       .rename_lemmas_in_proofs(mutable.HashMap(old_name -> new_name))
      val (base3, new_locks) = base1.rename_lemma_files(old_name, new_name, base2, sysinfo.sysdatas.moduledirectory)
      val base4 = base3.save_lemmabase(dir)
      (sysinfo.setSysdatas(sysinfo.sysdatas.copy(provedstatelocks = new_locks)), base4)
    }, { Basicfuns.unlockdir(dir); fail })
    Basicfuns.unlockdir(dir)
    res
  }
}
