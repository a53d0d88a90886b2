package kiv.command

import kiv.kivstate.Devinfo
import kiv.lemmabase.LemmainfoList.toLemmainfoList
import kiv.printer.Prettyprint.lformat
import kiv.proof.{GoalinfoFct, Maingoaltype, Treeinfo}
import kiv.util.Basicfuns.{orl, print_info_anyfail}

trait BeginProofDevinfo {
  this: Devinfo =>

  /**
   * Begins (or continues) the proof of a theorem of the current unit: with its saved proof when
   * that is to be loaded and kept, else with the theorem's sequent as the only goal. The proof's
   * tree is shown, its local simplifier rules are installed, and the heuristics are switched as
   * the parameter says (and selected when it names them). Fails while another proof is current.
   */
  def devinput_begin_proof_arg(param: Beginproofcmdparam): Devinfo = {
    val unitinfo = get_unitinfo
    val sysinfo0 = unitinfo.unitinfosysinfo
    if (sysinfo0.current_proofp)
      print_info_anyfail("Begin proof", lformat("The proof of ~A is current. Please end it first.", sysinfo0.proofname))
    val base = unitinfo.unitinfobase
    val name = param.beginproofname
    val lemmainfo = orl(base.thelemmas.get_lemma(name),
                        print_info_anyfail("Begin proof", lformat("There is no theorem ~A.", name)))
    val (tree, goalinfos) =
      if (param.beginproofloadp && !param.beginproofdiscardoldp && (lemmainfo.proofexistsp || lemmainfo.proofstoredp)) {
        val (savedtree, proofinfo) = base.load_lemma_proof_til_ok(None, name)
        (savedtree, proofinfo.proofgoalinfos)
      } else {
        val seq = lemmainfo.thelemma
        (seq, List(GoalinfoFct.init_new_maininfo(seq.ant.length, 0, seq.suc.length)))
      }
    val sysinfo1 = sysinfo0.setProofname(name).setProofunchangedp(true).setSysproofsteps(0)
                           .setSysopengoals(goalinfos.count(_.goaltype == Maingoaltype))
                           .copy(sysbacktrackpoints = Nil)
                           .setCurrentgoal(1).select_next_goal(tree, goalinfos)
                           .adjust_local_sysinfo_simpstuff(base, devinfodvg)
    val sysinfo2 = sysinfo1.heuristics_set(param.beginproofheuristicsoffp, sysinfo1.currentheuristics)
    val opts = sysinfo2.sysoptions
    val sysinfo3 =
      if (opts.dontshowtreesp) sysinfo2
      else tree.display_new_tree(goalinfos, sysinfo2, true, opts.tree_collapse_closed_branchesp,
                                 opts.tree_collapse_symbolic_executionp, true)
    val devinfo1 = put_unitinfo(unitinfo.copy(unitinfosysinfo = sysinfo3, unitinfotreeinfo = Treeinfo(tree, goalinfos)))
    devinfo1.switch_windows
    param.beginproofheuristics match {
      case Some(heunames) => devinfo1.devinput_heuristic_arg(heunames, Some(param.beginproofheuristicsoffp))
      case None => devinfo1
    }
  }

  /** The window commands that begin or continue a proof with explicit settings. */
  def ContinueProofArg(param: Beginproofcmdparam): Devinfo = devinput_begin_proof_arg(param)

  def BeginProofExt(lemname: String, loadp: Boolean, discardoldp: Boolean, heuristicsoffp: Boolean): Devinfo =
    devinput_begin_proof_arg(Beginproofcmdparam(lemname, loadp, discardoldp, heuristicsoffp, None))
}
