/*
 * Performs a full theorem rename on the current unit. It checks that the new name is fresh,
 * ignoring case, and renames the lemma in the base and on disk through RenameLemmas.rename_lemma.
 * It then updates the open proof, either its name or the lemma references in its tree. Finally it
 * recomputes hierarchy, simplifier and rewrite data from the new base, marks the base modified and
 * stores everything back.
 */
package kiv.lemmabase

import kiv.gui.DialogFct
import kiv.kivstate.Devinfo
import kiv.lemmabase.LemmainfoList._
import kiv.printer.Prettyprint
import kiv.proof._
import kiv.util.Misc

import scala.collection.mutable

trait RenameLemmasDevinfo { self: Devinfo =>

  def devinput_rename_lemma_arg_complete(old_name: String, new_name: String): Devinfo = {
    var unit_info = get_unitinfo
    val csig = unit_info.unitinfocursig
    var sysinfo = unit_info.unitinfosysinfo
    sysinfo.check_proofstate()
    var base = unit_info.unitinfobase
    // The check is case-insensitive, so renaming foo to Foo triggers it too, because foo itself is
    // still in lemmanames.
    if(base.thelemmas.lemmanames.map(_.toLowerCase()).contains(new_name.toLowerCase))
      kiv.util.Basicfuns.print_warning_fail(Prettyprint.lformat("Rename theorem: The name ~A is not new (modulo lower/uppercase)!", new_name))
    val seq_infos = unit_info.unitinfoseqinfo
    // cur_renp means the open proof is the renamed theorem itself. used_renp means a different
    // open proof's tree cites old_name, so its tree needs rewriting; the two are mutually
    // exclusive.
    val cur_renp = sysinfo.current_proofp && sysinfo.proofname==old_name
    val used_renp = !cur_renp && sysinfo.current_proofp && Misc.get_tree_lemma_names(seq_infos).contains(old_name)
    DialogFct.write_status("Renaming the theorem ...")
    val sys_base = RenameLemmas.rename_lemma(old_name, new_name, base, sysinfo, csig)
    sysinfo = sys_base._1
    val new_base = sys_base._2.sort_lemmas_base(sysinfo.sysoptions)
    sysinfo = if(cur_renp) sysinfo.setProofname(new_name) else sysinfo
    var tree_info = unit_info.unitinfotreeinfo
    val ren = mutable.HashMap(old_name -> new_name)
    tree_info =
      // The goal infos are wrapped in a Proofinfo with an empty second list so they can be
      // renamed, then unwrapped again.
      if(used_renp) Treeinfo(tree_info.treeinfotree.rename_lemmas(ren), Proofinfo(tree_info.treeinfoinfos, Nil).rename_lemmas(ren).proofgoalinfos)
      else tree_info
    sysinfo = sysinfo.compute_lemma_hierarchy_sysinfo(new_base)
    if(sysinfo.is_specpt)
      sysinfo = sysinfo.adjust_local_sysinfo_simpstuff(new_base, devinfodvg)

    // This needs both the pre-rename base and new_base, so base must not be reassigned before this
    // step.
    sysinfo = sysinfo.adjust_context_rewrite_sysinfo_base(base, new_base)
    sysinfo = sysinfo.setBasemodifiedp(true)
    sysinfo.restore_line()
    unit_info = unit_info.copy(unitinfosysinfo = sysinfo, unitinfotreeinfo = tree_info, unitinfobase = new_base)
    val devinfo1 = put_unitinfo(unit_info)
    devinfo1.dlg_send_current_theorembase
    devinfo1
  }

}
