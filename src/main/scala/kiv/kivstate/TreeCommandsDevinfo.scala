package kiv.kivstate

import kiv.gui.{DialogFct, PaintTree}
import kiv.printer.Prettyprint.lformat
import kiv.proof.{Goalinfo, GoalinfoFct, Maingoaltype, Proofinfo, Tree, Treeinfo, Treepath}
import kiv.spec.Theorem
import kiv.util.Basicfuns.print_info_anyfail

/**
 * The commands of the tree windows on a node of a proof tree: prune the current proof there (or a
 * saved proof shown in a window, which is then kept as the theorem's proof), make the node's
 * sequent a new theorem, replay the proof from the node, and the continue button.
 */
trait TreeCommandsDevinfo {
  self : Devinfo =>

  /** The path of the node given, else of the node that the user selected in the tree window id. */
  private def node_path(id : Int, path : Option[Treepath]) : Treepath =
    path.getOrElse(Treepath(PaintTree.last_selection_path(id)))

  /** The tree in window id with the goal infos of its premises: the current proof's or a shown proof's. */
  private def window_tree(title : String, id : Int) : (Tree, List[Goalinfo]) =
    if (devinfocurrentunitp && id != 0 && id == devinfosysinfo.treewindow) (devinfoctree, get_unitinfo.unitinfoseqinfo)
    else get_treewininfo(id) match {
      case Some(win) => (win.treewintree, win.treewininfo.proofgoalinfos)
      case None => print_info_anyfail(title, "This tree window shows no proof of the current unit.")
    }

  /** The number of the premises of the subtrees left of the path: they come before those of its node. */
  private[kivstate] def premises_before(tree : Tree, path : List[Int]) : Int =
    path.foldLeft((0, tree)) { case ((off, tr), no) => (off + tr.subtr.take(no - 1).map(_.premno).sum, tr.subtr(no - 1)) }._1

  /**
   * The tree with the node at path cut off above its conclusion, which becomes an open goal, and
   * the goal infos of the premises; the number of the new goal among the premises.
   */
  private def prune(title : String, tree : Tree, infos : List[Goalinfo], path : Treepath) : (Tree, List[Goalinfo], Int) = {
    val node = tree.tree_select(path)
    if (node.seqp) print_info_anyfail(title, "The node is a premise: there is nothing to prune.")
    val concl = node.concl_2
    def replace(tr : Tree, nos : List[Int]) : Tree = nos match {
      case Nil => concl
      case no :: rest => tr.setSubtr(tr.subtr.updated(no - 1, replace(tr.subtr(no - 1), rest)))
    }
    val offset = premises_before(tree, path.thetreepath)
    val info = GoalinfoFct.init_new_maininfo(concl.ant.length, 0, concl.suc.length).setGoaltreepath(path)
    val infos1 = GoalinfoFct.mark_goals(1, infos.take(offset) ::: info :: infos.drop(offset + node.premno))
    (replace(tree, path.thetreepath), infos1, offset + 1)
  }

  /**
   * Prunes the current proof at the node (the one selected in its tree window): the node's
   * conclusion becomes the current goal, after a backtrack point.
   */
  def PruneTree(id : Int, path : Option[Treepath]) : Devinfo = {
    val title = "Prune tree"
    if (!devinfocurrentunitp || !devinfosysinfo.current_proofp || id != devinfosysinfo.treewindow)
      print_info_anyfail(title, "Please select a node of the tree of the current proof.")
    val devinfo0 = set_a_backtrackpoint_devinfo
    val unit_info = devinfo0.get_unitinfo
    val (tree, infos, goal) = prune(title, unit_info.unitinfoctree, unit_info.unitinfoseqinfo, node_path(id, path))
    val sysinfo = unit_info.unitinfosysinfo
    val sysinfo1 = sysinfo.copy(sysstate = Goalstate(sysinfo.sysstate.cntexp), currentgoal = goal,
                                sysopengoals = infos.count(_.goaltype == Maingoaltype), proofunchangedp = false)
                          .select_next_goal(tree, infos)
    val sysinfo2 = tree.update_and_focus_tree_window(infos, sysinfo1, true, true, sysinfo1.currentgoal)
    sysinfo2.restore_line()
    val devinfo = devinfo0.put_unitinfo(unit_info.copy(unitinfosysinfo = sysinfo2, unitinfotreeinfo = Treeinfo(tree, infos)))
    devinfo.enable_strategy_buttons
    devinfo
  }

  /**
   * Prunes the saved proof shown in the tree window id at the selected node and keeps the pruned
   * proof as the proof of its theorem (the theorem base is then to be saved).
   */
  def SavePruneViewTree(id : Int) : Devinfo = {
    val title = "Save pruned tree"
    val win = get_treewininfo(id).getOrElse(print_info_anyfail(title, "This tree window shows no saved proof."))
    val name = win.treewinname
    if (devinfosysinfo.current_proofp && devinfosysinfo.proofname == name)
      print_info_anyfail(title, lformat("The proof of ~A is current: prune it in its own window.", name))
    val (tree, infos, _) = prune(title, win.treewintree, win.treewininfo.proofgoalinfos, node_path(id, None))
    if (!DialogFct.confirm(lformat("Keep the pruned tree as the proof of ~A?", name))) this
    else {
      val unit_info = get_unitinfo
      val (sysinfo1, base1) = unit_info.unitinfobase.update_some_lemmas(List((name, tree, infos)), unit_info.unitinfosysinfo)
      val proofinfo = win.treewininfo.copy(proofgoalinfos = infos)
      DialogFct.pptree(tree, id, lformat("Proof of ~A", name), false, 0, GoalinfoFct.set_outgoalnos(infos, 1),
                       sysinfo1.sysoptions)
      val sysinfo2 = sysinfo1.setBasemodifiedp(true).setProofwindows(sysinfo1.proofwindows.map(w =>
        if (w.treewinid == id) w.copy(treewintree = tree, treewininfo = proofinfo) else w))
      val devinfo = put_unitinfo(unit_info.copy(unitinfosysinfo = sysinfo2, unitinfobase = base1))
      devinfo.enable_strategy_buttons
      devinfo.dlg_send_current_theorembase
      devinfo
    }
  }

  /**
   * Adds the conclusion of the node (the selected one of the tree window id, its name asked) as a
   * new theorem of the current unit.
   */
  def MakeLemma(id : Int, path_name : Option[(Treepath, String)]) : Devinfo = {
    val title = "Make lemma"
    val (tree, _) = window_tree(title, id)
    val path = path_name.map(_._1).getOrElse(node_path(id, None))
    val seq = tree.tree_select(path).concl_2
    val name = path_name.map(_._2).getOrElse(
      DialogFct.read_input_validate(title, lformat("The name of the new theorem~%~A", seq), true,
                                    NewLemmaNameInputValidator(devinfobase.thelemmas.map(_.lemmaname)), None))
    val from = get_treewininfo(id).map(_.treewinname).getOrElse(devinfosysinfo.proofname)
    devinput_add_some_lemmas_arg(List(Theorem(name, seq, Nil, lformat("From the proof of ~A", from))))
  }

  /** Adds the current goal of the current proof (its name asked) as a new theorem of the current unit. */
  def MakeCurrentLemma() : Devinfo = {
    if (!devinfosysinfo.sysstate.isInstanceOf[Goalstate]) print_info_anyfail("Make lemma", "There is no current goal.")
    val seq = devinfoseq
    val name = DialogFct.read_input_validate("Make lemma", lformat("The name of the new theorem~%~A", seq), true,
                                             NewLemmaNameInputValidator(devinfobase.thelemmas.map(_.lemmaname)), None)
    devinput_add_some_lemmas_arg(List(Theorem(name, seq, Nil, lformat("A goal of the proof of ~A", devinfosysinfo.proofname))))
  }

  /**
   * Replays the proof in the tree window id from the node (the selected one) on the current goal,
   * its conclusion adjusted to the goal as the options say.
   */
  def ReplayAdjustRuleTree(id : Int, path : Option[Treepath]) : Devinfo =
    devinput_replay_proof_arg(Right((id, node_path(id, path))), None)

  /** Marks (with its name) each step of the tree in window id that applies a rule the user chooses among those applied. */
  def MarkRules(id : Int) : Devinfo = {
    val title = "Mark rules"
    val (tree, _) = window_tree(title, id)
    val rules = tree.rulescount.sortBy(_._1)
    if (rules.isEmpty) print_info_anyfail(title, "The tree applies no rule.")
    val rule = kiv.gui.OutputFunctions.print_buttonlist_2(title, "Mark the steps of which rule?",
      rules.map { case (na, n) => (lformat("~A (~A)", na, n), na) })
    def paths(tr : Tree, path : List[Int]) : List[List[Int]] =
      if (tr.seqp) Nil
      else (if (tr.comment.cosicommentp() && tr.comment.comhist.histrulename == rule) List(path) else Nil) :::
           tr.subtr.zipWithIndex.flatMap { case (sub, i) => paths(sub, path :+ (i + 1)) }
    paths(tree, Nil).foreach(PaintTree.draw_text_right_to_node(id, _, rule))
    this
  }

  /**
   * The continue button of a tree window answers a command that waits for it (a tree shown until
   * the user continues); without such a command, nothing waits and the state stays.
   */
  def TreeContinue(id : Int) : Devinfo = this

  /** Runs the selected heuristics again on the open goals of the current proof; the tree window follows. */
  def Continue() : Devinfo = {
    if (!devinfosysinfo.sysstate.isInstanceOf[Goalstate]) print_info_anyfail("Continue", "There are no open goals.")
    if (devinfosysinfo.heuristics_disabledp) print_info_anyfail("Continue", "The heuristics are switched off.")
    val devinfo = after_user_step(Nil)
    devinfo.enable_strategy_buttons
    devinfo
  }
}
