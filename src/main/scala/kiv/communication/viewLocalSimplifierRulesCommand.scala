/*
 * Fieldless command; apply calls viewLocalSimplifierRules on the supplied KIVInterface and returns
 * its result.
 */
package kiv.communication

case class viewLocalSimplifierRulesCommand() extends Command with CosiCommand with SubproofCommand {
  def apply(kiv: KIVInterface) = kiv.viewLocalSimplifierRules()
}
