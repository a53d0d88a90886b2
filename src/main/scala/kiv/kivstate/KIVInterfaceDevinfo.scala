package kiv.kivstate

import kiv.communication.{ExitEvent, SelectOptionsEvent}
import kiv.gui.{DialogFct, PaintTree}
import kiv.printer.Prettyprint.lformat
import kiv.project.Unitname
import kiv.proof.{Maingoaltype, Treeinfo, Treepath}
import kiv.spec.Theorem
import kiv.util.Basicfuns
import kiv.util.Basicfuns.fail

/**
 * The commands of the windows (kiv.communication.KIVInterface is the state itself) that the
 * state's own commands (devinput_...) or its flags carry out.
 */
trait KIVInterfaceDevinfo {
  self : Devinfo =>

  /****** the state *******/

  def SwitchWindowsFlag : Devinfo = copy(devinfoswitchwindowsp = !devinfoswitchwindowsp)

  /** Switches the heuristics on or off; switched on, they run on the current goal and the goals they leave. */
  def EnableHeuristics(enable : Boolean) : Devinfo = {
    val sysinfo = devinfosysinfo
    val devinfo = set_devinfosysinfo(sysinfo.heuristics_set(!enable, sysinfo.currentheuristics))
    if (!enable || !sysinfo.sysstate.isInstanceOf[Goalstate]) devinfo
    else {
      val devinfo1 = devinfo.after_user_step(devinfoctree.prems.patch(devinfosysinfo.currentgoal - 1, Nil, 1))
      devinfo1.enable_strategy_buttons
      devinfo1
    }
  }

  /** Sends whether the heuristics are on and which ones are chosen. */
  def TransmitHeuristicsState() : Devinfo = {
    val sysinfo = devinfosysinfo
    sysinfo.heuristics_set(sysinfo.heuristicsoffp, sysinfo.currentheuristics)
    this
  }

  /** The options dialog of the current unit's options (outside a unit, a message says that they are a unit's). */
  def showOptionsDialog() : Devinfo = {
    if (!devinfocurrentunitp) Basicfuns.print_info_anyfail("Options", "The options are those of a unit: work on a unit to set them.")
    DialogFct.send(SelectOptionsEvent(devinfosysinfo.sysoptions.booloptions))
    this
  }

  def setOptions(options : List[Booloption]) : Devinfo = {
    val sysinfo = devinfosysinfo
    set_devinfosysinfo(sysinfo.setSysoptions(sysinfo.sysoptions.set_booloptions(options)))
  }

  /** Fails while a unit has something to save; otherwise the windows close. */
  def ExitKIV() : Devinfo = {
    ok_to_discard_units()
    DialogFct.send(ExitEvent)
    this
  }

  /****** open units *******/

  /**
   * Closes an open unit, with its tree windows; fails with a message while the unit has a current
   * proof or a modified theorem base. Without a current unit, the development graph is shown.
   */
  def CloseUnit(name : Unitname) : Devinfo =
    if (!unit_loadedp(name)) this
    else {
      ok_to_discard_unit(name)
      find_unitinfo(name).unitinfosysinfo.close_treewins
      val devinfo = copy(devinfounits = devinfounits.filterNot(_.unitinfoname == name),
                         currentUnit = currentUnit.filterNot(_ == name))
      devinfo.dlg_send_open_units
      devinfo.switch_windows
      devinfo
    }

  def CloseCurrentUnit : Devinfo = CloseUnit(devinfocurrentunit)

  def CloseThisUnit() : Devinfo = CloseUnit(devinfocurrentunit)

  /** Closes all open units, if none has a current proof or a modified theorem base. */
  def CloseUnits : Devinfo = {
    ok_to_discard_units()
    devinfounits.foreach(_.unitinfosysinfo.close_treewins)
    val devinfo = copy(devinfounits = Nil, currentUnit = None)
    devinfo.dlg_send_open_units
    devinfo.switch_windows
    devinfo
  }

  /****** theorem base *******/

  def ShowTheorembase() : Devinfo = devinput_show_theorembase
  def ShowUnitsummary() : Devinfo = devinput_show_unit_summary
  def viewTheorembase() : Devinfo = devinput_view_lemma_base
  def viewTheoremBases : Devinfo = devinput_view_all_theorem_bases
  def viewDependencyList : Devinfo = devinput_view_lemma_dependencies
  def viewPatterns : Devinfo = devinput_show_patterns

  def viewTheorem(name : Option[String]) : Devinfo =
    name match { case Some(na) => devinput_show_lemma_arg(List(na)) case None => devinput_show_lemma }

  def viewDependencyGraph(theoremname : Option[String]) : Devinfo =
    theoremname match {
      case Some(na) => devinput_show_lemmagraph_arg(List(na))
      case None => devinput_show_lemmagraph()
    }

  def ViewSpecLemma(lemname : String, specname : String, instname : String) : Devinfo =
    devinput_view_speclemma_arg(lemname, specname, instname)

  def LoadNewTheorems : Devinfo = devinput_load_new_lemmas
  def LoadTheorems : Devinfo = devinput_load_new_or_changed_lemmas
  def ChangeLemmas(thmlist : List[Theorem]) : Devinfo = devinput_change_lemma_arg(thmlist)
  def MergeExternBase : Devinfo = devinput_merge_theorem_base
  def AddExternProof() : Devinfo = devinput_add_extern_proofs

  /** Writes the theorems of the base into the unit's sequents file, in place of what it held. */
  def OverwriteSequentsFile() : Devinfo = devinput_print_lemmas_readable

  def CopyTheorem(name : Option[String]) : Devinfo =
    name match { case Some(na) => devinput_copy_lemmas_arg(List(na)) case None => devinput_copy_lemmas }

  def DeleteTheorem(name : String) : Devinfo = devinput_delete_lemmas_arg(List(name), true)

  def DeleteTheorems(names : Option[List[String]]) : Devinfo =
    names match { case Some(nas) => devinput_delete_lemmas_arg(nas, true) case None => devinput_delete_lemmas }

  def renameTheorem(oldName : String, newName : String) : Devinfo =
    devinput_rename_lemma_arg_complete(oldName, newName)

  def generateLemmaVariants(theoremname : String, varianttype : String) : Devinfo =
    devinput_generateLemmaVariants(theoremname, varianttype)

  def DeleteSomeProofs : Devinfo = devinput_delete_some_proofs
  def deleteProof(theoremname : String) : Devinfo = devinput_delete_some_proofs_arg(List(theoremname), true)
  def InvalidateSomeProofs : Devinfo = devinput_invalidate_some_proofs

  def invalidateProof(theoremname : String, interactive : Boolean) : Devinfo =
    devinput_invalidate_some_proofs_arg(List(theoremname), interactive)

  def UnlockProofdir : Devinfo = devinput_unlock_dir

  def AddLabels(optlemname : Option[String]) : Devinfo =
    optlemname match { case Some(na) => devinput_add_labels_arg(na) case None => devinput_add_labels }

  def ReloadPatterns : Devinfo = devinput_reload_patterns

  /****** proofs *******/

  /**
   * Goes back to the last backtrack point: its proof tree, goal infos, theorem base and current
   * goal.
   */
  def Backtrack() : Devinfo = {
    val unit_info = get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    if (sysinfo.sysbacktrackpoints.isEmpty) Basicfuns.print_info_anyfail("Backtrack", "There is no backtrack point.")
    val (tree, infos, base, goal) = sysinfo.sysbacktrackpoints.head
    val sysinfo1 = sysinfo.copy(sysbacktrackpoints = sysinfo.sysbacktrackpoints.tail, currentgoal = goal,
                                sysopengoals = infos.count(_.goaltype == Maingoaltype), proofunchangedp = false)
                          .select_next_goal(tree, infos)
    val sysinfo2 = tree.update_tree_window(infos, sysinfo1, true, true)
    sysinfo2.restore_line()
    val devinfo = put_unitinfo(unit_info.copy(unitinfosysinfo = sysinfo2, unitinfotreeinfo = Treeinfo(tree, infos),
                                              unitinfobase = base))
    devinfo.enable_strategy_buttons
    devinfo
  }

  def NextGoal() : Devinfo = switch_goal_by(1)

  def PreviousGoal() : Devinfo = switch_goal_by(-1)

  /** Makes goal number id (as the tree window numbers the open goals) the current goal. */
  def SwitchGoal(id : Int) : Devinfo = {
    val infos = get_unitinfo.unitinfoseqinfo
    if (id < 1 || id > infos.length) fail
    switch_goal_to(id, infos)
  }

  /**
   * Makes the open goal at the node that the user selected in the tree window id of the current
   * proof the current goal; another node is refused with a message.
   */
  def SwitchGoalNode(id : Int) : Devinfo = {
    if (!devinfocurrentunitp || !devinfosysinfo.sysstate.isInstanceOf[Goalstate] || id != devinfosysinfo.treewindow)
      Basicfuns.print_info_anyfail("Switch goal", "Please select a node of the tree of the current proof.")
    val infos = get_unitinfo.unitinfoseqinfo
    val path = PaintTree.last_selection_path(id)
    val (offset, node) = (premises_before(devinfoctree, path), devinfoctree.tree_select(Treepath(path)))
    if (!node.seqp || infos(offset).goaltype != Maingoaltype)
      Basicfuns.print_info_anyfail("Switch goal", "The node selected is no open goal.")
    switch_goal_to(offset + 1, infos)
  }

  /**
   * Makes the open goal by open goals after the current one (cyclically) the current goal; the
   * closed premises of applied theorems are passed over. Fails without open goals.
   */
  private def switch_goal_by(by : Int) : Devinfo = {
    val infos = get_unitinfo.unitinfoseqinfo
    val open = infos.indices.filter(infos(_).goaltype == Maingoaltype).map(_ + 1)
    if (!devinfosysinfo.sysstate.isInstanceOf[Goalstate] || open.isEmpty) fail
    val cur = devinfosysinfo.currentgoal
    val i = open.indexOf(cur)
    val goal = if (i >= 0) open(Math.floorMod(i + by, open.length))
               else if (by > 0) open.find(_ > cur).getOrElse(open.head)
               else open.reverse.find(_ < cur).getOrElse(open.last)
    switch_goal_to(goal, infos)
  }

  /** Makes goal the current goal, and shows it in the tree window and the status line. */
  private def switch_goal_to(goal : Int, infos : List[kiv.proof.Goalinfo]) : Devinfo = {
    val devinfo = devinfo_switch_goal(goal)
    val sysinfo = devinfo.devinfoctree.update_and_focus_tree_window(infos, devinfo.devinfosysinfo, true, true, goal)
    sysinfo.restore_line()
    devinfo.set_devinfosysinfo(sysinfo)
  }

  /** Shows the proof tree, in a new window when dontrecycle is set. */
  def ShowCurrentTree(dontrecycle : Boolean) : Devinfo = {
    val unit_info = get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val opts = sysinfo.sysoptions
    val sysinfo1 = unit_info.unitinfoctree.display_tree(unit_info.unitinfoseqinfo,
      sysinfo.setSysoptions(opts.copy(dontrecycletreewindowp = dontrecycle || opts.dontrecycletreewindowp)),
      true, opts.tree_collapse_closed_branchesp, opts.tree_collapse_symbolic_executionp, true)
    set_devinfosysinfo(sysinfo1.setSysoptions(sysinfo1.sysoptions.copy(dontrecycletreewindowp = opts.dontrecycletreewindowp)))
  }

  /** Whether closing the proof keeps the tree window id open. */
  def KeepTree(id : Int, keep : Boolean) : Devinfo = {
    val sysinfo = devinfosysinfo
    set_devinfosysinfo(sysinfo.setProofwindows(sysinfo.proofwindows.map(win =>
      if (win.treewinid == id) win.copy(treewinkeepp = keep) else win)))
  }

  /** Closes the tree window id. */
  def QuitTree(id : Int) : Devinfo = {
    val sysinfo = devinfosysinfo
    DialogFct.close_treewin(id)
    set_devinfosysinfo(if (id == sysinfo.treewindow) sysinfo.setTreewindow(0)
                       else sysinfo.setProofwindows(sysinfo.proofwindows.filterNot(_.treewinid == id)))
  }

  def ReplayProof(name : String, heu_names : Option[List[String]]) : Devinfo =
    devinput_replay_proof_arg(Left(name), heu_names)

  /** Replays the whole tree of the tree window id on the current goal. */
  def ReplayTree(id : Int) : Devinfo = devinput_replay_proof_arg(Right((id, Treepath(Nil))), None)

  /****** the rules of the simplifier *******/

  def viewSimplifierRules() : Devinfo =
    view_rules("Simplifier rules", devinfosysinfo.sysdatas.datacurrentsimps.map(_.seq))

  def viewLocalSimplifierRules() : Devinfo =
    view_rules("Local simplifier rules", devinfosysinfo.sysdatas.datacurrentlocsimps.map(_.seq))

  def viewForwardRules() : Devinfo = view_rules("Forward rules", devinfosysinfo.sysdatas.datacurrentforwards)

  def viewLocalForwardRules() : Devinfo =
    view_rules("Local forward rules", devinfosysinfo.sysdatas.datacurrentlocforwards)

  def viewEliminationRules : Devinfo =
    view_rules("Elimination rules", devinfosysinfo.sysdatas.elimrulelist.map(_.elimlemmainfo.thelemma))

  /** Shows rules of the current unit, one sequent after the other. */
  private def view_rules(title : String, rules : List[kiv.proof.Seq]) : Devinfo = {
    Basicfuns.print_titled_info(title, lformat("The ~A of unit ~A:", title.toLowerCase, devinfocurrentunit.name),
      if (rules.isEmpty) "none" else lformat("~{~A~2%~}", rules))
    this
  }

  /****** editing *******/

  def EditSpecification : Devinfo = devinput_edit_specification_ask
  def EditThisSpecification : Devinfo = devinput_edit_this_unit
  def editModule() : Devinfo = devinput_edit_module_ask
  def editUnit(unit : Unitname) : Devinfo = devinput_edit_unit_arg(unit)
  def EditPatterns() : Devinfo = devinput_edit_patterns
  def EditFormulas() : Devinfo = devinput_edit_fmas
  def EditSequentsFile(unitname : Option[Unitname]) : Devinfo = devinput_edit_sequents_arg(unitname)

  /****** statistics *******/

  def viewProjectStatistics : Devinfo = devinput_project_statistic
  def LatexMegaStatistic : Devinfo = devinput_print_mega_statistic

  def ViewSignature(unitname : Unitname) : Devinfo = {
    devinput_view_signature_unit_arg(unitname)
    this
  }
}
