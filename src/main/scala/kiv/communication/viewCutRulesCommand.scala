/*
 * Fieldless command that, when applied, calls viewCutRules on the given KIVInterface.
 */
package kiv.communication

case class viewCutRulesCommand() extends Command with CosiCommand with SubproofCommand {
  def apply(kiv: KIVInterface) = kiv.viewCutRules()
}
