/*
 * Mirrors NextGoalCommand with the same traits, but delegates to KIVInterface.PreviousGoal.
 */
package kiv.communication

case class PreviousGoalCommand() extends Command with CosiCommand with SubproofCommand{
  def apply(kiv: KIVInterface): KIVInterface = kiv.PreviousGoal();
}
