package kiv.kivstate

import kiv.communication.CosiCommand
import kiv.expr.Expr
import kiv.gui.PaintTree
import kiv.heuristic.HeuristicSwitch
import kiv.instantiation.Instlist
import kiv.printer.Prettyprint.lformat
import kiv.proof.{GoalinfoFct, ProofinfoFct, Seq, Tree, Treepath}
import kiv.proof.TreeConstrs.mkseq
import kiv.proofreuse.Nodeinfo
import kiv.rule.{ApplyLemmaarg, Rulearg}
import kiv.util.Basicfuns.{print_info_anyfail, print_titled_info}

/**
 * The commands of the windows on the current goal and the proof trees that the other command
 * traits leave: apply a theorem (of the unit or of a specification) or a VD induction, go back to
 * a goal keeping its induction hypothesis, the simplifier rules a proof used, collapsing a tree
 * window; and the commands of the verification of programs (subproofs, counterexamples,
 * backtraces), which this system does not have.
 */
trait VerifyCommandsDevinfo {
  self : Devinfo =>

  /****** apply a theorem *******/

  /** Applies the rule with the argument to the current goal, after a backtrack point. */
  private def apply_rule_with_arg(title : String, rulename : String, arg : Rulearg) : Devinfo = {
    if (!devinfosysinfo.sysstate.isInstanceOf[Goalstate])
      print_info_anyfail(title, "There is no goal to apply a rule to.")
    val devinfo0 = set_a_backtrackpoint_devinfo
    val devinfo1 = HeuristicSwitch.heu_switch(rulename, Some(arg), None, GoalinfoFct.interactive_heu(),
                                              devinfo0.devinfoseq, devinfo0.devinfogoalinfo, devinfo0)
                       .after_user_step(devinfo0.devinfoctree.prems)
    devinfo1.enable_strategy_buttons
    devinfo1
  }

  /**
   * Applies the theorem (of the specification and instance, none for the current unit) to the
   * current goal; the rule computes the substitution (the empty sequent stands for the theorem's).
   */
  private def apply_lemma(name : String, specinst : Option[(String, String)]) : Devinfo =
    apply_rule_with_arg("Apply lemma", "apply lemma",
                        ApplyLemmaarg(specinst, name, mkseq(Nil, Nil), Instlist(Map.empty, Map.empty), false))

  /** Applies the theorem of the current unit to the current goal. */
  def ApplyLemma(name : String) : Devinfo = apply_lemma(name, None)

  /** Applies the theorem of the specification (and its instance, if any) to the current goal. */
  def ApplyHotLemma(lemname : String, specname : String, instname : String) : Devinfo =
    apply_lemma(lemname,
                if (specname == "" || specname == devinfosysinfo.sysunitname.name) None else Some((specname, instname)))

  /**
   * Applying a node as the hypothesis of a VD induction belongs to the verification of programs:
   * the system has neither the rule "VD induction" that makes such hypotheses nor "apply VD induction".
   */
  def ApplyVDInduction(id : Int) : Devinfo = not_available("Apply VD induction")

  /****** goals and tree windows *******/

  /**
   * Goes back to the node of the current proof that the user selected in its tree window; the new
   * goal keeps the induction hypothesis and the heuristic infos (those of an induction below the
   * node too) that the node's goal had, as its comment keeps them.
   */
  def GoalAgainWithIndhyp : Devinfo = {
    val id = devinfosysinfo.treewindow
    if (!devinfocurrentunitp || !devinfosysinfo.current_proofp)
      print_info_anyfail("Goal again", "Please select a node of the tree of the current proof.")
    val path = PaintTree.last_selection_path(id)
    val node = get_unitinfo.unitinfoctree.tree_select(Treepath(path))
    val devinfo = PruneTree(id, Some(Treepath(path)))
    if (!node.comment.cosicommentp()) devinfo
    else {
      val hinfo = node.comment.cominfo
      val unit_info = devinfo.get_unitinfo
      val goal = devinfo.devinfosysinfo.currentgoal
      val infos = unit_info.unitinfoseqinfo.updated(goal - 1, unit_info.unitinfoseqinfo(goal - 1)
                    .setIndhypinfos(hinfo.indhypinfos).setAppliedindhypp(hinfo.appliedindhypp)
                    .setLocalheuinfos(hinfo.localheuinfos))
      devinfo.put_unitinfo(unit_info.copy(unitinfotreeinfo = kiv.proof.Treeinfo(unit_info.unitinfoctree, infos)))
    }
  }

  /** The tree in window id: the current proof's or a shown proof's. */
  private def tree_of_window(title : String, id : Int) : Tree =
    if (devinfocurrentunitp && id != 0 && id == devinfosysinfo.treewindow) devinfoctree
    else get_treewininfo(id) match {
      case Some(win) => win.treewintree
      case None => print_info_anyfail(title, "This tree window shows no proof of the current unit.")
    }

  /** Marks each step of the tree in window id that used simplifier rules with the names of the rules (else their number). */
  def MarkSimprules(id : Int) : Devinfo = {
    val title = "Mark simplifier rules"
    val steps = ProofinfoFct.step_extras(tree_of_window(title, id), Nil)
                  .map { case (path, extras) => (path, ProofinfoFct.simprules_of_proofextras(extras)) }
                  .filter(_._2.nonEmpty)
    if (steps.isEmpty) print_info_anyfail(title, "No step of the tree used simplifier rules.")
    for ((path, rules) <- steps) {
      val names = rules.filter(ru => ru.csimpnamedseqp || ru.csimpnamedforwardp || ru.csimpnamedseqwithfeaturep)
                       .map(_.thecsimpname).distinct
      PaintTree.draw_text_right_to_node(id, path,
        if (names.nonEmpty) names.mkString(", ") else lformat("~A simplifier rules", rules.length))
    }
    this
  }

  /** The simplifier rules that the current proof used. */
  def viewSimprulesProof : Devinfo = {
    val title = "Simplifier rules of the proof"
    if (!devinfocurrentunitp || !devinfosysinfo.current_proofp) print_info_anyfail(title, "There is no current proof.")
    val seqs = ProofinfoFct.simpseqs_of_proofextras(ProofinfoFct.step_extras(devinfoctree, Nil).flatMap(_._2))
    print_titled_info(title, lformat("The simplifier rules used by the proof of ~A:", devinfosysinfo.proofname),
                      if (seqs.isEmpty) "none" else lformat("~{~A~2%~}", seqs.distinct))
    this
  }

  /** Collapses the closed branches of the tree in window id, or shows them again. */
  def CollapseTree(id : Int) : Devinfo = {
    PaintTree.get_treeinfo(id) match {
      case None => print_info_anyfail("Collapse tree", "There is no such tree window.")
      case Some(info) =>
        PaintTree.pptree_no_options(info.tree, id, info.params.title, info.ginfos, info.current, !info.abbrev,
                                    info.curpremno, info.symbexec, false, false)
    }
    this
  }

  /****** verification of programs: subproofs, counterexamples, backtraces *******/

  private def not_available(title : String) : Nothing =
    print_info_anyfail(title, "The verification of programs (subproofs, counterexamples and backtraces) is not available.")

  def InitVerify() : Devinfo = not_available("Init verify")

  def ExitVerify() : Devinfo = not_available("Exit verify")

  def BeginSubproof(seq : Seq, commandlist : List[CosiCommand]) : Devinfo = not_available("Begin subproof")

  def EndSubproof() : Devinfo = not_available("End subproof")

  def VerifyInfo(backtraceconditionlist : List[List[Expr]], backtracenodeinfolist : List[Nodeinfo]) : Devinfo =
    not_available("Verify info")

  def Backtrace(backtraceconditionlist : List[List[Expr]], backtracenodeinfolist : List[Nodeinfo]) : Devinfo =
    not_available("Backtrace")

  def EvalCounterExample(backtraceconditionlist : List[List[Expr]], backtracenodeinfolist : List[Nodeinfo]) : Devinfo =
    not_available("Evaluate counterexample")

  def Counterexample(arg : Option[(List[Expr], Boolean, Boolean)]) : Devinfo = not_available("Counterexample")

  def AnalyzeBranch() : Devinfo = not_available("Analyze branch")

  def CntexContinueInfo : Devinfo = not_available("Counterexample")
}
