/*
 * Wraps a goal node id as a command that calls SwitchGoalNode; it is tagged both CosiCommand and
 * SubproofCommand.
 */
package kiv.communication

case class SwitchGoalCommand(id: Int) extends Command with CosiCommand with SubproofCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.SwitchGoalNode(id)
}
