/*
 * Shows a proof Tree in GUI tree windows and reads the user's commands back from them. pptree
 * opens a window, updatetree redraws an existing one, and read_tree_command_until waits for a
 * command that matches the predicate. The display methods thread a Systeminfo through and store
 * the resulting window id in it. The second argument to orl is a Systeminfo whose options switch
 * tree display and automatic updates off.
 */
package kiv.gui

import kiv.communication.{MakeLemmaCommand, PruneTreeCommand, ReplayTreeCommand, SavePruneViewTreeCommand, TreeContinueCommand, TreeQuitCommand}
import kiv.kivstate.{Options, Systeminfo}
import kiv.proof._
import kiv.util.Basicfuns._

import collection.immutable.List

trait OutputFunctionsTree {

    self: Tree =>

  /**
   * Opens the tree with default options and no current goal. It then waits until that window sends
   * quit or continue, and returns the window id.
   */
  def pptree_wait(id: Int, title: String, currentp: Boolean): Int = {
    val opts = Options.default_options
    val rid = DialogFct.pptree(this, id, title, currentp, 0, List(), opts)
    OutputFunctions.read_tree_command_until(rid, { _ match {
      case TreeQuitCommand(_) | TreeContinueCommand(_) => true
      case _ => false
    } })
    rid
  }

  /**
   * Both kinds of collapsing are switched off so that every node is visible, and outgoing goal
   * numbers start at 1. The result pairs the window id from the chosen command with the last
   * selected path in that window. A quit command goes to fail.
   */
  def get_treepos(id0: Int, title: String, ginfos: List[Goalinfo], sysinfo: Systeminfo): (Int, List[Int]) = {
    val sopts = sysinfo.sysoptions.set_tree_collapse_closed_branchesp(false).set_tree_collapse_symbolic_executionp(false)
    val rid = DialogFct.pptree(this, id0, title, id0 == sysinfo.treewindow,
      sysinfo.currentgoal,  GoalinfoFct.set_outgoalnos(ginfos, 1), sopts)
    val res = OutputFunctions.read_tree_command_until(rid, { _ match {
      case PruneTreeCommand(_, _) | SavePruneViewTreeCommand(_) | MakeLemmaCommand(_, _) | ReplayTreeCommand(_) => true
      case _ => false
    } })
    val treeid = res match {
      case TreeQuitCommand(_) => fail
      case PruneTreeCommand(id, _) => id
      case SavePruneViewTreeCommand(id) => id
      case MakeLemmaCommand(id, _) => id
      case ReplayTreeCommand(id) => id
    }
    (treeid, PaintTree.last_selection_path(treeid))
  }

  /**
   * Redraws an existing window in place only when display is enabled. It also needs automatic
   * updating switched on, or an interaction with update-on-interaction set while a tree window is
   * open. Otherwise sysinfo comes back unchanged.
   */
  def update_tree_window(ginfos: List[Goalinfo], sysinfo: Systeminfo, doitp: Boolean, interactionp: Boolean): Systeminfo = {
    if (!doitp || sysinfo.sysoptions.dontshowtreesp) sysinfo else
    if (sysinfo.sysoptions.updatetreewindowp ||
      (interactionp && sysinfo.sysoptions.updateoninteractionp && sysinfo.treewindow != 0))
      display_tree(ginfos, sysinfo, false, sysinfo.sysoptions.tree_collapse_closed_branchesp,
        sysinfo.sysoptions.tree_collapse_symbolic_executionp, true)
    else sysinfo
  }

  def display_new_tree(ginfos: List[Goalinfo], sysinfo: Systeminfo, openp: Boolean, abbrev: Boolean,
                       symbexc: Boolean, currentp: Boolean): Systeminfo =
    // Same as display_tree, except that tree_no_reusep is also set in the options passed to the
    // window.
    orl (
      {val title = "current proof"
       val recyclep = !sysinfo.sysoptions.dontrecycletreewindowp
       val id = if (recyclep) sysinfo.treewindow else 0
       val pginfos = GoalinfoFct.set_outgoalnos(ginfos, 1)
       val opts = sysinfo.sysoptions.set_tree_collapse_closed_branchesp(abbrev).
         set_tree_collapse_symbolic_executionp(symbexc).set_tree_no_reusep(true)
       val newid = if (openp) DialogFct.pptree(this, id, title, currentp, if (currentp) sysinfo.currentgoal else 0, pginfos, opts) else
	 if (id != 0) DialogFct.updatetree(this, id, title, currentp, if (currentp) sysinfo.currentgoal else 0, pginfos, opts) else id
       sysinfo.setTreewindow(newid)},
    (sysinfo.setSysoptions(sysinfo.sysoptions.set_dontshowtreesp(true).set_updatetreewindowp(false).set_dontupdateoninteractionp(true))))

  def display_tree(ginfos: List[Goalinfo], sysinfo: Systeminfo, openp: Boolean, abbrev: Boolean,
                   symbexc: Boolean, currentp: Boolean): Systeminfo =
    orl ({
       val title = "current proof"
       val recyclep = !sysinfo.sysoptions.dontrecycletreewindowp
       val id = if (recyclep) sysinfo.treewindow else 0
       val pginfos = GoalinfoFct.set_outgoalnos(ginfos, 1)
       val sopts = sysinfo.sysoptions.set_tree_collapse_closed_branchesp(abbrev).set_tree_collapse_symbolic_executionp(symbexc)
       // With openp, a window is opened and reuses the stored id if recycling is allowed.
       // Otherwise an open window is redrawn, and with no window (id 0) nothing is drawn and 0 is
       // stored. The current goal is passed only when currentp is set, otherwise 0.
       val newid =
         if (openp) DialogFct.pptree(this, id, title, currentp, if (currentp) sysinfo.currentgoal else 0, pginfos, sopts) else
	 if (id != 0) DialogFct.updatetree(this, id, title, currentp, if (currentp) sysinfo.currentgoal else 0, pginfos, sopts) else id
       sysinfo.setTreewindow(newid)},
    (sysinfo.setSysoptions(sysinfo.sysoptions.set_dontshowtreesp(true).set_updatetreewindowp(false).set_dontupdateoninteractionp(true))))

  /**
   * Works like update_tree_window, then focuses goal sel_number when a window exists (id > 0) and
   * sel_number is positive.
   */
  def update_and_focus_tree_window(ginfos: List[Goalinfo], sysinfo: Systeminfo, doitp: Boolean, interactionp: Boolean, sel_number: Int): Systeminfo = {
    if (!doitp || sysinfo.sysoptions.dontshowtreesp) sysinfo else
    if (sysinfo.sysoptions.updatetreewindowp ||
      (interactionp && sysinfo.sysoptions.updateoninteractionp && sysinfo.treewindow != 0)) {
      val sysinfo1 = display_tree(ginfos, sysinfo, false, sysinfo.sysoptions.tree_collapse_closed_branchesp,
          sysinfo.sysoptions.tree_collapse_symbolic_executionp, true)
      val id = sysinfo1.treewindow
      if (id > 0)
        if (sel_number > 0) DialogFct.focus_proof_tree(id, sel_number)
      sysinfo1
    }
    else sysinfo
  }

}
