/*
 * Command whose apply delegates to viewLocalForwardRules; no state, so instances compare equal.
 */
package kiv.communication

case class viewLocalForwardRulesCommand() extends Command with CosiCommand with SubproofCommand {
  def apply(kiv: KIVInterface) = kiv.viewLocalForwardRules()
}
