package kiv.kivstate

import kiv.command.{Beginproofcmdparam, Replay, Reusecompletecmdparam}
import kiv.communication.{ShowTheoremPopupEvent, TheCommandQueue, WriteHeuristicEvent, WriteHeuristicResult}
import kiv.fileio.GlobalFileDirNames.sequents_file_name
import kiv.gui.{DialogFct, OutputFunctions, PaintTree}
import kiv.gui.IOFunctions.{read_lemmaname, read_lemmanames_pre}
import kiv.heuristic.{HeuristicSwitch, Heuinfo}
import kiv.lemmabase.LemmainfoList.toLemmainfoList
import kiv.printer.Prettyprint.lformat
import kiv.proof.{GoalinfoFct, Seq, Treeinfo}
import kiv.rule.Intsarg
import kiv.util.Basicfuns.{fail, orl, print_info_anyfail, print_titled_info}

/**
 * The commands of the windows on proofs: begin, continue, save and close the proof of a theorem,
 * apply a rule, the open goals, the heuristics, and the menu of a theorem.
 */
trait ProofCommandsDevinfo {
  self : Devinfo =>

  /****** begin and end a proof *******/

  /** Begins a new proof of the theorem (an old one is not loaded), with the heuristics as they are. */
  def BeginProof(lemname : String) : Devinfo =
    devinput_begin_proof_arg(Beginproofcmdparam(lemname, false, true, devinfosysinfo.heuristicsoffp, None))

  /** Continues the saved proof of the theorem, with the heuristics as they are. */
  def ContinueProof(theoremname : String) : Devinfo =
    devinput_begin_proof_arg(Beginproofcmdparam(theoremname, true, false, devinfosysinfo.heuristicsoffp, None))

  def BeginProofAsk() : Devinfo = BeginProof(ask_theorem("Begin the proof of which theorem?", !_.is_axiom))

  def ContinueProofAsk() : Devinfo =
    ContinueProof(ask_theorem("Continue the proof of which theorem?", l => l.proofexistsp || l.proofstoredp))

  def LoadProof(theoremname : Option[String]) : Devinfo =
    theoremname match { case Some(na) => ContinueProof(na) case None => ContinueProofAsk() }

  /** One of the theorems of the current unit that pass the test, chosen by the user. */
  private def ask_theorem(label : String, test : kiv.lemmabase.Lemmainfo0 => Boolean) : String = {
    val linfos = devinfobase.thelemmas.filter(test).sortBy(_.lemmaname)
    if (linfos.isEmpty) print_info_anyfail("Theorem", "There is no such theorem.")
    read_lemmaname(label, linfos.map(l => (l.lemmaname, l.lemmagoal, l.lemmacomment)), devinfosysinfo.is_specpt)._2
  }

  /** Gives the theorem of the current proof its proof tree as it is now; the base is to be saved. */
  def UpdateProof : Devinfo = {
    val unit_info = get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    if (!sysinfo.current_proofp) print_info_anyfail("Update proof", "There is no current proof.")
    val (sysinfo1, base1) = unit_info.unitinfobase.update_some_lemmas(
      List((sysinfo.proofname, unit_info.unitinfoctree, unit_info.unitinfoseqinfo)), sysinfo)
    val devinfo = put_unitinfo(unit_info.copy(unitinfosysinfo = sysinfo1.setProofunchangedp(true).setBasemodifiedp(true),
                                              unitinfobase = base1))
    devinfo.enable_strategy_buttons
    devinfo.dlg_send_current_theorembase
    devinfo
  }

  /**
   * Ends the current proof: interactively, a changed proof is kept in the theorem base if the
   * user says so (cancel keeps the proof open). Its tree windows close and the unit has no proof.
   */
  def CloseProof(interactive : Boolean) : Devinfo = {
    val sysinfo = devinfosysinfo
    if (!sysinfo.current_proofp) print_info_anyfail("Close proof", "There is no current proof.")
    val devinfo1 =
      if (interactive && !sysinfo.proofunchangedp &&
          DialogFct.confirm_or_cancel(lformat("Keep the changed proof of ~A in the theorem base?", sysinfo.proofname)))
        UpdateProof
      else this
    val unit_info = devinfo1.get_unitinfo
    val sysinfo1 = unit_info.unitinfosysinfo.close_treewins
      .copy(sysstate = Noproofstate(), proofname = "", currentgoal = 0, outcurrentgoal = 0, sysopengoals = 0,
            sysproofsteps = 0, proofunchangedp = true, sysbacktrackpoints = Nil)
      .adjust_local_sysinfo_simpstuff(unit_info.unitinfobase, devinfodvg)
    val devinfo2 = devinfo1.put_unitinfo(unit_info.copy(unitinfosysinfo = sysinfo1,
                                                        unitinfotreeinfo = Treeinfo(Seq.null_seq, Nil)))
    devinfo2.switch_windows
    devinfo2.dlg_send_current_theorembase
    sysinfo1.restore_line()
    devinfo2
  }

  /** Saves the theorem base of the current unit, with the current proof as it is now. */
  def FileSave() : Devinfo = {
    val sysinfo = devinfosysinfo
    val devinfo = if (sysinfo.current_proofp && !sysinfo.proofunchangedp) UpdateProof else this
    val devinfo1 = devinfo.devinput_save_lemmas
    devinfo1.enable_strategy_buttons
    devinfo1
  }

  def SaveUnit : Devinfo = FileSave()

  /** Saves the theorem bases of all open units whose bases or proofs changed. */
  def Save : Devinfo =
    devinfounits.foldLeft(this) { (devinfo, unit_info) =>
      val sysinfo = unit_info.unitinfosysinfo
      if (unit_info.unitinfobase.base_needs_savep || sysinfo.current_proofp && !sysinfo.proofunchangedp)
        devinfo.copy(currentUnit = Some(unit_info.unitinfoname)).FileSave().copy(currentUnit = currentUnit)
      else devinfo
    }

  /****** saved proofs *******/

  /** Shows the saved proof of the theorem in a new tree window. */
  def viewProof(name : Option[String]) : Devinfo = {
    val lemname = name.getOrElse(ask_theorem("View the proof of which theorem?", l => l.proofexistsp || l.proofstoredp))
    val unit_info = get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val (tree, proofinfo) = unit_info.unitinfobase.load_lemma_proof_til_ok(Some(unit_info.unitinfocursig), lemname)
    val id = DialogFct.pptree(tree, 0, lformat("Proof of ~A", lemname), false, 0,
                              GoalinfoFct.set_outgoalnos(proofinfo.proofgoalinfos, 1), sysinfo.sysoptions)
    set_devinfosysinfo(sysinfo.add_proofwindow(id, tree, proofinfo, lemname))
  }

  /** Shows what the theorem base knows of the proof of the theorem. */
  def viewProofinfo(name : Option[String]) : Devinfo = {
    val lemname = name.getOrElse(ask_theorem("View the proof info of which theorem?", l => l.proofexistsp || l.proofstoredp))
    val linfo = devinfobase.thelemmas.get_lemma(lemname)
    if (!linfo.proofexistsp && !linfo.proofstoredp) print_info_anyfail("Proof info", lformat("~A has no proof.", lemname))
    print_titled_info("Proof info", lformat("The proof of ~A", lemname),
      lformat("Proved: ~A~%Valid: ~A~%Steps: ~A~%Interactions: ~A~%Open goals: ~A~%Used theorems: ~{~A~^, ~}",
              linfo.provedp, linfo.strongvalidp, linfo.proofsteps, linfo.useractions, linfo.maingoals.length,
              linfo.usedlemmas))
    this
  }

  def NewDeleteSomeProofs(arg : Option[List[String]]) : Devinfo =
    arg match { case Some(names) => devinput_delete_some_proofs_arg(names, true) case None => devinput_delete_some_proofs }

  def NewInvalidateSomeProofs(arg : Option[List[String]]) : Devinfo =
    arg match {
      case Some(names) => devinput_invalidate_some_proofs_arg(names, true)
      case None => devinput_invalidate_some_proofs
    }

  /**
   * Replays the saved proofs of the theorems one after the other, each as a proof of its own; a
   * proof that the replay closes is kept in the theorem base. A replay that fails leaves the
   * proof as it was.
   */
  private def replay_proofs(names : List[String]) : Devinfo = {
    devinfosysinfo.check_currentproof()
    names.foldLeft(this) { (devinfo, name) =>
      orl({
        val devinfo1 = devinfo.ReplayProof(name, None)
        val devinfo2 = if (devinfo1.devinfosysinfo.sysstate.isInstanceOf[Nogoalstate]) devinfo1.UpdateProof else devinfo1
        devinfo2.CloseProof(false)
      }, devinfo)
    }
  }

  def NewReplaySomeProofs(arg : Option[List[String]]) : Devinfo =
    replay_proofs(arg.getOrElse(ask_theorems("Replay the proofs of which theorems?", _.proofexistsp)))

  def ReplaySomeProofs(arg : Option[Reusecompletecmdparam]) : Devinfo = NewReplaySomeProofs(arg.map(_.reuselemmanames))

  /** The theorems of the current unit that pass the test, chosen by the user. */
  private def ask_theorems(label : String, test : kiv.lemmabase.Lemmainfo0 => Boolean) : List[String] = {
    val linfos = devinfobase.thelemmas.filter(test).sortBy(_.lemmaname)
    if (linfos.isEmpty) print_info_anyfail("Theorems", "There is no such theorem.")
    val names = read_lemmanames_pre(label, Nil, false, linfos.map(l => (l.lemmaname, l.lemmagoal, l.lemmacomment)),
                                    devinfosysinfo.is_specpt)
    if (names.isEmpty) fail
    names
  }

  /**
   * Replays the saved proofs of all theorems of the current unit (justinvalid: of those whose
   * proofs are no longer valid) and saves the theorem base; replayprojectp: of all units of the
   * project.
   */
  def ReplayAllProofs(justinvalid : Boolean, replayprojectp : Boolean) : Devinfo =
    if (replayprojectp) ReplayProject(justinvalid)
    else replay_proofs(devinfobase.thelemmas.filter(l => l.proofexistsp && (!justinvalid || !l.strongvalidp))
                                             .map(_.lemmaname)).FileSave()

  /**
   * Replays the proofs of all installed units of the project that are not in the proved or locked
   * state, each unit opened for it (and closed again if it was not open).
   */
  def ReplayProject(justinvalids : Boolean) : Devinfo = {
    val dvg = devinfodvg
    val units = dvg.devspeclist.filter(du => !du.libp && du.specstatus.unitinstalledp).map(du => du.unitname) :::
                dvg.devmodlist.filter(du => !du.libp && du.modstatus.unitinstalledp).map(du => du.unitname)
    val devinfo = units.foldLeft(this) { (devinfo, unit_name) =>
      val openp = devinfo.unit_loadedp(unit_name)
      val devinfo1 = devinfo.open_unit(unit_name).ReplayAllProofs(justinvalids, false)
      if (openp) devinfo1 else devinfo1.CloseUnit(unit_name)
    }
    val devinfo1 = devinfo.copy(currentUnit = currentUnit.filter(devinfo.unit_loadedp))
    devinfo1.switch_windows
    devinfo1
  }

  /****** rules and goals *******/

  /**
   * Applies the rule (asking for its arguments) to the current goal, after a backtrack point; the
   * tree window of the proof shows the step (as the options on updating it say).
   */
  def ApplyRule(name : String) : Devinfo = {
    if (!devinfosysinfo.sysstate.isInstanceOf[Goalstate])
      print_info_anyfail("Apply rule", "There is no goal to apply a rule to.")
    val devinfo0 = set_a_backtrackpoint_devinfo
    val devinfo1 = HeuristicSwitch.heu_switch(name, None, None, GoalinfoFct.interactive_heu(), devinfo0.devinfoseq,
                                              devinfo0.devinfogoalinfo, devinfo0).after_user_step(devinfo0.devinfoctree.prems)
    devinfo1.enable_strategy_buttons
    devinfo1
  }

  /**
   * Applies the node that the user selected in the tree window of the current proof (window id)
   * as a proof lemma to the current goal (the rule asks for the substitution), after a backtrack
   * point.
   */
  def ApplyProofLemma(id : Int) : Devinfo = {
    val sysinfo = devinfosysinfo
    if (!sysinfo.sysstate.isInstanceOf[Goalstate])
      print_info_anyfail("Apply proof lemma", "There is no goal to apply a rule to.")
    if (id != sysinfo.treewindow)
      print_info_anyfail("Apply proof lemma", "Please select a node of the tree of the current proof.")
    val path = PaintTree.last_selection_path(id)
    val devinfo0 = set_a_backtrackpoint_devinfo
    val devinfo1 = HeuristicSwitch.heu_switch("apply proof lemma", Some(Intsarg(path)), None, GoalinfoFct.interactive_heu(),
                                              devinfo0.devinfoseq, devinfo0.devinfogoalinfo, devinfo0)
                       .after_user_step(devinfo0.devinfoctree.prems)
    devinfo1.enable_strategy_buttons
    devinfo1
  }

  /**
   * Shows the open goals of the current proof (the premises closed by applied theorems are none),
   * numbered as the tree window numbers them.
   */
  def OpenGoals() : Devinfo = {
    val unit_info = get_unitinfo
    val infos = unit_info.unitinfoseqinfo
    val open = unit_info.unitinfoctree.prems.zip(infos).zipWithIndex.filter(_._1._2.goaltype == kiv.proof.Maingoaltype)
    if (!unit_info.unitinfosysinfo.current_proofp || open.isEmpty)
      print_info_anyfail("Open goals", "There are no open goals.")
    print_titled_info("Open goals", lformat("The open goals of the proof of ~A:", unit_info.unitinfosysinfo.proofname),
      lformat("~{~A~2%~}", open.map { case ((seq, _), i) =>
        lformat("Goal ~A:~%~A", GoalinfoFct.get_goalno(i + 1, infos), seq) }))
    this
  }

  /** Makes the goal that the user chooses among the open goals the current goal. */
  def SwitchGoalMenu() : Devinfo = {
    val unit_info = get_unitinfo
    val infos = unit_info.unitinfoseqinfo
    if (!unit_info.unitinfosysinfo.sysstate.isInstanceOf[Goalstate] || infos.isEmpty)
      print_info_anyfail("Switch goal", "There are no open goals.")
    val (no, _) = OutputFunctions.print_buttonlist("Switch goal", "Switch to which goal?",
      unit_info.unitinfoctree.prems.zip(infos).map { case (seq, info) => lformat("Goal ~A: ~A", info.goalno, seq) })
    SwitchGoal(no)
  }

  /** Shows the infos of the current goal, numbered as the tree window numbers it. */
  def ShowGoalinfo : Devinfo = {
    if (!devinfosysinfo.sysstate.isInstanceOf[Goalstate]) print_info_anyfail("Goal info", "There is no current goal.")
    val info = devinfogoalinfo
    print_titled_info("Goal info", lformat("Goal ~A", GoalinfoFct.get_goalno(devinfosysinfo.currentgoal, rgis)),
      lformat("Kind: ~A~%Made by step: ~A~%Path: ~A~%Induction hypothesis applied: ~A~%Heuristic infos: ~{~A~^, ~}",
              info.goaltype, info.fromrule, info.goaltreepath.thetreepath, info.appliedindhypp,
              info.localheuinfos.map(_._1)))
    this
  }

  /** Shows the state of the current unit and its proof. */
  def ViewSysinfo() : Devinfo = {
    val sysinfo = devinfosysinfo
    print_titled_info("System info", lformat("Unit ~A", sysinfo.sysunitname.pp_unitname),
      lformat("State: ~A~%Proof: ~A~%Proved state: ~A~%Current goal: ~A~%Open goals: ~A~%Proof steps: ~A~%" +
              "Backtrack points: ~A~%Heuristics: ~A (~A)~%Theorem base modified: ~A",
              sysinfo.sysstate.simpleClassName, sysinfo.proofname, sysinfo.provedstatep, sysinfo.outcurrentgoal,
              sysinfo.sysopengoals, sysinfo.sysproofsteps, sysinfo.backtrackpoints,
              sysinfo.currentheuristics.map(_._1).mkString(", "), if (sysinfo.heuristicsoffp) "off" else "on",
              sysinfo.basemodifiedp))
    this
  }

  /****** heuristics *******/

  /**
   * Selects heuristics: the window names them, with whether they are switched off, as
   * devinput_heuristic_arg takes it (None keeps the switch); without names the user chooses among
   * the heuristics that the proof knows.
   */
  def SelectHeuristics(heunames : Option[(Option[Boolean], List[String])]) : Devinfo =
    heunames match {
      case Some((offp, names)) => devinput_heuristic_arg(names, offp)
      case None =>
        val sysinfo = devinfosysinfo
        val known = (sysinfo.currentheuristics ::: Replay.replay_heuristic ::: kiv.heuristic.Heuristics.all_heuristics).map(_._1).distinct
        DialogFct.send(WriteHeuristicEvent("Select the heuristics:", known, sysinfo.currentheuristics.map(_._1)))
        val result = TheCommandQueue.wait[WriteHeuristicResult]()
        if (result.canceled) fail
        devinput_heuristic_arg(result.names, None)
    }

  /** Sets the global heuristic info of this name. */
  def AddGlobalHeuinfo(nameinfo : Option[(String, Heuinfo)]) : Devinfo =
    nameinfo match {
      case Some((name, heuinfo)) => set_devinfosysinfo(devinfosysinfo.set_heuristic_info(name, heuinfo))
      case None => this
    }

  def viewHeuristicInfo : Devinfo = {
    val infos = devinfosysinfo.globalheuinfos
    print_titled_info("Heuristic infos", "The global heuristic infos of the proof:",
      if (infos.isEmpty) "none" else lformat("~{~A~2%~}", infos.map { case (name, info) => lformat("~A:~%~A", name, info) }))
    this
  }

  /****** the menu of a theorem *******/

  /**
   * Tells the window what the theorem may be (a simplifier rule, a rewrite rule, a weak
   * simplifier rule, a forward, cut, elimination or temporal logic rule), so that it shows the
   * menu of the theorem.
   */
  def ShowTheoremPopup(lemname : String) : Devinfo = {
    val sysinfo = devinfosysinfo
    val linfo = devinfobase.thelemmas.get_lemma(lemname)
    val seqp = linfo.lemmagoal.seqgoalp
    val (simp, rewrite, weak, _) = if (seqp) linfo.thelemma.good_as_simp_rule else (false, false, false, Nil)
    def good(test : Seq => Boolean) : Boolean = seqp && test(linfo.thelemma)
    DialogFct.send(ShowTheoremPopupEvent(
      new java.io.File(kiv.fileio.file.resolveKIVPath(unitdir(devinfocurrentunit)), sequents_file_name).toPath,
      sysinfo.provedstatep, simp, rewrite, weak, good(_.good_as_forward_rule), good(_.good_as_cut_rule),
      good(_.good_as_elim_rule), good(_.good_as_tl_rule)))
    this
  }

  def ShowNewTheoremPopup(lemname : String) : Devinfo = ShowTheoremPopup(lemname)
}
