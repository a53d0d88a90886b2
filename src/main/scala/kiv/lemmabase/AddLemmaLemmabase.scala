/*
 * Adds theorems as lemma entries to a lemma base, returning a new base rather than changing this
 * one. Single additions go through add_lemma_axiom_must_plus_intern, which rejects a taken name
 * or, for user lemmas, a sequent already present, and appends the entry. The list variants differ
 * in how names are made and whether one failure stops the rest. Fast variants build entries
 * without these checks. Some entry points lock the lemma directory around the work.
 */
package kiv.lemmabase

import scala.language.postfixOps

import kiv.proof.Seq
import kiv.spec.Theorem
import kiv.spec.TheoremList._
import kiv.lemmabase.LemmainfoList._
import kiv.printer.Prettyprint._
import kiv.lemmabase.AddLemma._
import kiv.lemmabase.Basicfuns.{lockdir_wait, unlockdir}
import kiv.util.Basicfuns._
import kiv.util.Primitive.detunion
import kiv.util.StringFct.concat_prefix_zeronum

trait AddLemmaLemmabase { this: Lemmabase =>

  /**
   * Numbers theorems from no upward, skipping numbers whose name is taken; a theorem that cannot
   * be added is left out, and its number is still used up. E.g. with prefix p and no 1, if the
   * name for 1 is taken, the first theorem gets the name for 2.
   */
  def add_some_lemmas_axioms_must_intern(prefix: String, no: Int, th_list: List[Theorem], lemma_type: Lemmatype,
                                         logp: Boolean): Lemmabase =
    if (th_list == List()) this
    else if (thelemmas.lemma_name_exists(concat_prefix_zeronum(prefix, no)))
      add_some_lemmas_axioms_must_intern(prefix, no + 1, th_list, lemma_type, logp)
    else {
      val lem_name = concat_prefix_zeronum(prefix, no)
      val new_lemmas = orl(add_lemma_axiom_must_plus_intern(lem_name, th_list.head.theoremseq,
        th_list.head.theoremcomment, lemma_type, th_list.head.theoremusedfors, logp),
        this)
      new_lemmas.add_some_lemmas_axioms_must_intern(prefix, no + 1, th_list.tail, lemma_type, logp)
    }

  /**
   * The lemma list is replaced, not extended, by the new entries, so this fits only an empty base;
   * new names are merged into addedlemmas.
   */
  def add_some_lemmas_really_fast_nocheck(th_list: List[Theorem], sysinfo : kiv.kivstate.Systeminfo): Lemmabase = {
    // Without creating an information of the old lemmas.
    var logp = sysinfo.sysoptions.loghistoryfortheoremsp
    val linfos = th_list.map(theo =>  create_new_linfo(theo.theoremname, theo.theoremseq,
      theo.theoremcomment, Userlemma, theo.theoremusedfors,logp))
    val added = linfos.map { case l => l.lemmaname }
    val newadded = detunion(added, addedlemmas)
    copy(thelemmas = linfos, addedlemmas = newadded)
  }

  def add_lemma_axiom_must_plus_intern(n: String,
                               seq: Seq,
                               lcom: String,
                               lemma_type: Lemmatype,
                               simpfeatures: List[String],
                               logp: Boolean): Lemmabase = {
    lemmadir;
    var lemmas = thelemmas
    var seqlemmas= theseqlemmas
    lformat("~A~A", n, kiv.fileio.GlobalFileDirNames.proof_string);
    lformat("~A~A", n, kiv.fileio.GlobalFileDirNames.proof_info_string)
    // A taken name always fails; an equal sequent fails only for user lemmas, so other lemma types
    // may repeat a sequent.
    if(lemmas.lemma_name_exists(n))
      show_info_fail(xformat("A theorem with name ~A already exists.~%~\n                              This means you can't add another theorem with this name.~2%~A~2%",n, lemmas.get_lemma(n).lemmagoal))
    if ((seqlemmas.lemma_seq_exists(seq) && lemma_type.userlemmap))
      show_info_fail(xformat("Your theorem ~2%~A~2% exists already under the name ~A.~%~\n                                                      This means the new name will be discarded.",seq,seqlemmas.find_lemma(seq).lemmaname))
    val new_linfo = create_new_linfo(n, seq, lcom, lemma_type, simpfeatures, logp)
    val newlemmas = lemmas ::: List(new_linfo)
    // New entries go at the end; the name is recorded as added and the base is marked to be saved.
    copy(thelemmas = newlemmas, addedlemmas = n :: addedlemmas, savelemmasp = true)
  }

  def add_lemma_axiom_must_plus(n: String, seq: Seq, lcom: String, lemma_type: Lemmatype,
                        simpfeatures: List[String], logp: Boolean): Lemmabase = {
    lemmadir
    add_lemma_axiom_must_plus_intern(n, seq, lcom, lemma_type, simpfeatures, logp)
  }

  def add_some_theorems_intern(prefix: String, in_th_list: List[Theorem], lemma_type: Lemmatype,
                               sysinfo : kiv.kivstate.Systeminfo): Lemmabase = {
    val th_list = in_th_list.new_names_for_theorems(prefix, thelemmas.lemmanames)
    var logp = sysinfo.sysoptions.loghistoryfortheoremsp
    // No failure is caught here, so one rejected theorem fails the whole call.
    th_list.foldLeft(this)((ret_base, the) =>
      ret_base.add_lemma_axiom_must_plus_intern(the.theoremname, the.theoremseq,
        the.theoremcomment, lemma_type, the.theoremusedfors, logp))
  }


  def add_some_theorems(prefix: String, th_list: List[Theorem], lemma_type: Lemmatype,
                        lockp: Boolean,  sysinfo : kiv.kivstate.Systeminfo): Lemmabase = {
    val dir = lemmadir
    if (lockp) lockdir_wait(dir)
    // The finally block releases the lock even when an addition fails.
    try add_some_theorems_intern(prefix, th_list, lemma_type, sysinfo)
    finally {
      if (lockp)
        unlockdir(dir)
    }
  }

  def add_lemmas_intern(th_list: List[Theorem], lemma_type: Lemmatype,sysinfo : kiv.kivstate.Systeminfo): Lemmabase = th_list match {
    case List() => this
    case th_list =>
      // A theorem that fails is skipped, and the rest are added to the unchanged base, so rejected
      // theorems drop out one by one instead of aborting the call.
      orl({
        val the_th = th_list.head
        val lem_name = the_th.theoremname
        val simps = the_th.theoremusedfors
        var logp = sysinfo.sysoptions.loghistoryfortheoremsp
        val new_base = add_lemma_axiom_must_plus(lem_name, the_th.theoremseq, the_th.theoremcomment, lemma_type, simps, logp)
        new_base.add_lemmas_intern(th_list.tail, lemma_type,sysinfo)
      }, add_lemmas_intern(th_list.tail, lemma_type,sysinfo))
  }

  def add_lemmas(th_list: List[Theorem], doit_fast: Boolean,  sysinfo : kiv.kivstate.Systeminfo): Lemmabase = {
    val dir = lemmadir
    // The directory lock is held while either path runs.
    lockdir_wait(dir)
    var logp = sysinfo.sysoptions.loghistoryfortheoremsp
    val new_base =
      if (doit_fast) add_some_lemmas_really_fast_nocheck(th_list,sysinfo)
      else add_lemmas_intern(th_list, Userlemma,sysinfo)
    unlockdir(dir)
    new_base
  }

  def add_some_linfos_fast_nocheck(linfolist: List[Lemmainfo0]): Lemmabase = {
    val newlinfos = linfolist
    val names = newlinfos map (_ lemmaname)
    // Unlike the other fast path, entries are appended, and addedlemmas becomes only these names.
    copy(thelemmas = thelemmas ::: newlinfos, addedlemmas = names)
  }

}
