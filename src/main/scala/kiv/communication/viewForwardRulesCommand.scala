/*
 * Fieldless command; apply forwards directly to viewForwardRules on the given interface.
 */
package kiv.communication

case class viewForwardRulesCommand() extends Command with CosiCommand with SubproofCommand {
  def apply(kiv: KIVInterface) = kiv.viewForwardRules()
}
