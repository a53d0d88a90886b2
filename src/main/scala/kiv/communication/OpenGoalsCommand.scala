/*
 * Applying this field-less command returns the result of KIVInterface.OpenGoals.
 */
package kiv.communication

case class OpenGoalsCommand() extends Command with CosiCommand with SubproofCommand{
  def apply(kiv: KIVInterface): KIVInterface = kiv.OpenGoals();
}
