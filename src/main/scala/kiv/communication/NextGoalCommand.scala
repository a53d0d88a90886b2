/*
 * Delegates to KIVInterface.NextGoal; it mixes in SubproofCommand as well as CosiCommand.
 */
package kiv.communication

case class NextGoalCommand() extends Command with CosiCommand with SubproofCommand{
  def apply(kiv: KIVInterface): KIVInterface = kiv.NextGoal();
}
