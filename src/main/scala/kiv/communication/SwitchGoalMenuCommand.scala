/*
 * Forwards to KIVInterface.SwitchGoalMenu, also tagged as a SubproofCommand.
 */
package kiv.communication

case class SwitchGoalMenuCommand() extends Command with CosiCommand with  SubproofCommand{
  def apply(kiv: KIVInterface): KIVInterface = kiv.SwitchGoalMenu();
}
