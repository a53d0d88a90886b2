/*
 * Waitable answer of the node choice dialog: either a cancellation or the chosen units.
 */
package kiv.communication

import kiv.project.Unitname

//Result of the nodechoice-dialog
case class NodechoiceResult(val canceled: Boolean, val selectedNodes: List[Unitname]) extends Command with WaitableCommand {
  /**
   * Without arguments, the result counts as canceled with an empty selection.
   */
  def this() = this(true, Nil)
  /**
   * Giving a selection implies the dialog was not canceled.
   */
  def this(selectedNodes: List[Unitname]) = this(false, selectedNodes)
}
