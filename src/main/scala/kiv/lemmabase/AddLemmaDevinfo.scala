/*
 * Adds theorems to the current unit's lemma base from three sources: a given list, the unit's
 * sequents file, and generated variants of one lemma that the user picks and names. Loading and
 * variant generation both end in devinput_add_some_lemmas_arg. It drops sequents already in the
 * base, names, adds and sorts the lemmas, then updates the unit's system info and sends the new
 * base to the dialog. Adding and loading check the proof state first.
 */
package kiv.lemmabase

import kiv.communication._
import kiv.fileio._
import kiv.gui.DialogFct
import kiv.printer.Prettyprint._
import kiv.kivstate.Devinfo
import kiv.printer.Prettyprint
import kiv.spec.Theorem
import kiv.spec.TheoremList._
import kiv.lemmabase.LemmainfoList._
import kiv.util.Basicfuns
import kiv.util.Basicfuns._

trait AddLemmaDevinfo { this: Devinfo =>

  def devinput_add_some_lemmas_arg(the_seqs: List[Theorem]): Devinfo = {
    var unit_info = get_unitinfo
    var sysinfo = unit_info.unitinfosysinfo
    val old_base = unit_info.unitinfobase
    val dvg: kiv.project.Devgraph = devinfodvg

    sysinfo.check_proofstate
    val ex_names = old_base.thelemmas.map(_.lemmaname)

    // warning about existing lemma
    val ex_linfos = old_base.theseqlemmas
    // This only warns; theorems whose sequent is already a lemma are dropped on the following
    // lines.
    ex_linfos.warn_about_existing_lemmas( the_seqs)

    val ex_seqs = ex_linfos.map(_.thelemma)
    val goo_seqs0 = if (ex_seqs.isEmpty) {
      the_seqs
    } else
      the_seqs.filterNot(theo => ex_seqs.contains(theo.theoremseq))
    // Nothing left to add fails the call, which devinput_load_new_lemmas catches to report that no
    // theorems were found.
    if (goo_seqs0.isEmpty) Basicfuns.fail
    // The fast path needs an empty base and distinct theorems that all share one name, because the
    // fast add replaces the lemma list outright and skips all checks; e.g. three different
    // theorems all named "lem" added to an empty base qualify.
    val doit_fast = (old_base.thelemmas.isEmpty && goo_seqs0.nonEmpty
      && goo_seqs0.forall(_.theoremname == goo_seqs0.head.theoremname) &&
      !kiv.util.Primitive.has_duplicates(goo_seqs0))

    val goo_seqs = goo_seqs0.new_names_for_theorems("th-", ex_names)

    var new_base = old_base.add_lemmas(goo_seqs, doit_fast, sysinfo)
    // The slow path appends entries one by one, so the base is re-sorted; the fast path keeps the
    // order as added.
    new_base = if (doit_fast) new_base else new_base.sort_lemmas_base(sysinfo.sysoptions)

    sysinfo = if (sysinfo.is_specpt) sysinfo.adjust_local_sysinfo_simpstuff(new_base,dvg)
       else sysinfo

    sysinfo = sysinfo.setBasemodifiedp(true)
    sysinfo = sysinfo.compute_lemma_hierarchy_sysinfo(new_base)
    // The rewrite adjustment needs both the old and the new base, so old_base must stay the base
    // from before the addition.
    sysinfo = sysinfo.adjust_context_rewrite_sysinfo_base(old_base, new_base)

    var devinfo = this
    var unit_info2 = unit_info.copy(unitinfobase = new_base, unitinfosysinfo = sysinfo)
    devinfo =  devinfo.put_unitinfo(unit_info2)
    devinfo.dlg_send_current_theorembase
    devinfo
  }

  def devinput_load_new_lemmas: Devinfo = {
    val unit_info = get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val csig = unit_info.unitinfocursig
    var base0 = unit_info.unitinfobase
    val dvg: kiv.project.Devgraph = devinfodvg

    sysinfo.check_proofstate
    val dir_name = sysinfo.sysdatas.moduledirectory
    lformat("~A~A",dir_name.truename,GlobalFileDirNames.sequents_file_name)

    // When the base was reloaded, devinfo1 carries it, so the reload survives even if no new
    // theorems are added.
    val (relop,base1) = base0.reload_lemmabase_if_necessary(Some(csig));
    val devinfo1 = if (relop) this.set_devinfobase(base1) else this
    val res =  LoadFct.load_theorems_from_sequents_til_ok(
      Some(base1),
      csig, sysinfo.sysunitname,
      sysinfo.sysdatas.moduledirectory,
      sysinfo.sysoptions, dvg, Nil, Nil)

    orl(devinfo1.devinput_add_some_lemmas_arg(res), {
      show_info("No new theorems were found in your sequents file.")
      // Failure is passed on only when nothing changed; after a reload, the reloaded base is
      // returned.
      if(!relop) Basicfuns.fail else devinfo1
    })
  }

  /**
   * Rejects a name by throwing when it is already in the list; otherwise it accepts the name
   * unchanged with an empty second component.
   */
  case class NewLemmaNameInputValidator(existing_lemmas: List[String]) extends StringInputValidator {
    override def validate(name: String): (String,String) = {
      // test for non existing name
      if(existing_lemmas.contains(name)) throw new Exception("Lemmabase contains already a lemma with the name: " + name)
      (name, "")
    }
  }

  def devinput_generateLemmaVariants(name : String, varianttype : String) : Devinfo = {
    val unit_info = get_unitinfo
    val base = unit_info.unitinfobase
    val lemma = base.thelemmas.get_lemma(name)
    // Only CNF, Reduce and CritPair are matched; critical pairs are formed against every lemma
    // flagged criticalpair except this one.
    val variants = varianttype match {
      case "CNF" => lemma.variantsCNF
      case "Reduce" =>  lemma.variantsReduce
      case "CritPair" =>
        val partner_lemmas = this.get_all_lemmas_devinfo_flags(List("criticalpair")).diff(List(lemma))
        lemma.variantsCritPairs(partner_lemmas)
    }
    if(!variants.isEmpty){
      val select_set = variants.map(v => (Prettyprint.xpp(v.theoremseq),v))
      val selected_variants = DialogFct.select_set("Select generated lemma variants", "Lemma Variants", select_set)
      var lemma_names = base.thelemmas.map(_.lemmaname)
      val named_variants = selected_variants.map(lemma => {
        val gen_name = lemma.theoremname
        val label = "Enter an unique name for the generated lemma variant or use the default name:" + "\n" + Prettyprint.xpp(lemma.theoremseq)
        // test for non existing name
        val validator = NewLemmaNameInputValidator(lemma_names)
        val new_name = DialogFct.read_input_validate("Name generated lemma variants", label, true, validator, Some(gen_name))
        // Each accepted name joins the list, so later variants in the same dialog cannot reuse it.
        lemma_names = new_name :: lemma_names
        lemma.setTheoremname(new_name)
      })
    devinput_add_some_lemmas_arg(named_variants)
    } else {
      show_info("No lemma variants could be generated.")
      this
  }
}

}
