/*
 * Wraps a rule name as a command that calls ApplyRule; it is also tagged SubproofCommand.
 */
package kiv.communication

case class ApplyRuleCommand(name: String) extends Command with CosiCommand with SubproofCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.ApplyRule(name)
}
