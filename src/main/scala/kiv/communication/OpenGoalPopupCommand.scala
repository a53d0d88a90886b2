/*
 * Single-path counterpart of the multiple-popup command: it passes the shift flag and one
 * ctree_path to openGoalPopup.
 */
package kiv.communication

case class OpenGoalPopupCommand(shiftPressed: Boolean, ctree_path: List[Int]) extends Command with CosiCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.openGoalPopup(shiftPressed, ctree_path)
}
