/*
 * Lemma-base side of renaming: updating the lemma list, moving proof files and rewriting lemma
 * references inside stored proofs. rename_lemma_base changes the entries in memory.
 * rename_lemma_files must then be called on the old base with that result, because it takes old
 * file names from this and new ones from new_base. rename_lemmas_in_proofs first pulls the
 * affected proofs into memory through load_all_proofs_in_list and then rewrites them.
 */
package kiv.lemmabase

import kiv.fileio.Directory
import kiv.gui.file
import kiv.kivstate.Systeminfo
import kiv.lemmabase.LemmainfoList._
import kiv.printer.Prettyprint
import kiv.project.Unitname
import kiv.util.Primitive

import scala.collection.mutable

trait RenameLemmasLemmabase { self: Lemmabase =>

  /**
   * For each lemma in proof_names, it loads the tree and proof info from the lemma directory when
   * a proof file exists but the data are not yet in memory. Other lemmas stay as they are.
   */
  def load_all_proofs_in_list(proof_names: List[String]): Lemmabase = {
    val lem_dir = lemmadir.truename
    val linfos = thelemmas
    val new_linfos = linfos map (x =>
    if (proof_names contains x.lemmaname) {
      val linfo1 =
        if (x.proofstoredp) x
        else if (x.proofexistsp) x.set_proof_in_lemmainfo(Basicfuns.load_tree_til_ok(Prettyprint.lformat("~A~A", lem_dir, x.prooffilename)))
        else x
      // Infos are checked separately from the tree, so a lemma whose tree is already stored can
      // still need its info file loaded.
      if (linfo1.infosstoredp) linfo1
      else if (linfo1.proofexistsp) linfo1.set_proofinfo_in_lemmainfo(Basicfuns.load_proofinfo_til_ok(None, Prettyprint.lformat("~A~A", lem_dir, x.infofilename)))
      else linfo1
    }
    else x)
    copy(thelemmas = new_linfos)
  }

  def rename_lemma_base(old_name: String, new_name: String, sysinfo: Systeminfo): Lemmabase = {
    val old_linfo = thelemmas.get_lemma(old_name)
    val linfos = thelemmas.filterNot(old_name == _.lemmaname)
    val new_linfo = old_linfo.copy(lemmaname = new_name)
    // Every other lemma that used old_name gets new_name at the head of its usedlemmas in its
    // place. The renamed entry keeps its own usedlemmas untouched.
    val new_linfos = linfos map (linfo => if (linfo.usedlemmas.contains(old_name)) linfo.copy(usedlemmas = new_name :: Primitive.remove(old_name, linfo.usedlemmas)) else linfo)
    val new_base = copy(thelemmas = new_linfo :: new_linfos).sort_lemmas_base(sysinfo.sysoptions)
    new_base.copy(addedlemmas = new_name :: new_base.addedlemmas)
  }

  /**
   * Returns new_base as given, together with the rewritten proved-state locks, which are saved
   * before any proof file is moved.
   */
  def rename_lemma_files(old_name: String, new_name: String, new_base: Lemmabase, dir: Directory): (Lemmabase, List[(String, List[List[Unitname]])]) = {
    val old_locks = file.load_provedstatelocks_til_ok(dir)
    val new_locks = RenameLemmas.rename_lemma_provedstatelocks(old_name, new_name, old_locks)
    file.save_provedstatelocks_til_ok(new_locks, dir)
    val old_linfo = thelemmas.get_lemma(old_name)
    val new_linfo = new_base.thelemmas.get_lemma(new_name)
    if (new_linfo.proofexistsp) {
      // This dir shadows the parameter: locks live in the given directory, while proof and info
      // files are renamed inside lemmadir.
      val dir = lemmadir.truename
      val old_file_name = Prettyprint.lformat("~A~A", dir, old_linfo.prooffilename)
      val new_file_name = Prettyprint.lformat("~A~A", dir, new_linfo.prooffilename)
      file.rename_til_ok(old_file_name, new_file_name)
      val old_info_name = Prettyprint.lformat("~A~A", dir, old_linfo.infofilename)
      val new_info_name = Prettyprint.lformat("~A~A", dir, new_linfo.infofilename)
      file.rename_til_ok(old_info_name, new_info_name)
    }
    (new_base, new_locks)
  }

  def rename_lemmas_in_proofs(renaming: mutable.HashMap[String, String]): Lemmabase = {
    // Proofs are selected by the new names, the map's values, because rename_lemma_base has
    // already replaced old names in usedlemmas.
    val renset = renaming.values.toSet
    val proofs_to_rename = thelemmas flatMap (lemmainfo =>
      if (lemmainfo.proofexistsp &&
        (lemmainfo.usedlemmas exists renset)) Some(lemmainfo.lemmaname) else None)
    val new_base = load_all_proofs_in_list(proofs_to_rename)
    val lemmainfos = new_base.thelemmas
    val ren_lemmainfos = lemmainfos map (lemmainfo =>
      if (proofs_to_rename contains lemmainfo.lemmaname) lemmainfo.rename_lemmas(renaming)
      else lemmainfo)
    new_base.copy(thelemmas = ren_lemmainfos, savelemmasp = true,
      modifiedlemmas = Primitive.detunion(new_base.modifiedlemmas, proofs_to_rename))
  }

}
