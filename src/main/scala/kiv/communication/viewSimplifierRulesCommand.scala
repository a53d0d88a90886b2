/*
 * Fieldless command whose apply just delegates to viewSimplifierRules on the interface.
 */
package kiv.communication

case class viewSimplifierRulesCommand() extends Command with CosiCommand with SubproofCommand {
  def apply(kiv: KIVInterface) = kiv.viewSimplifierRules()
}
