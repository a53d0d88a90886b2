/*
 * Wraps the shift-key flag and several ctree_paths, each a List[Int], as a command that hands them
 * to openGoalMultiplePopup.
 */
package kiv.communication

case class OpenGoalMultiplePopupCommand(shiftPressed: Boolean, ctree_paths: List[List[Int]]) extends Command with CosiCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.openGoalMultiplePopup(shiftPressed, ctree_paths)
}
