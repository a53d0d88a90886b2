/*
 * Wraps an Applyrulecmdparam as a command whose apply returns the interface produced by
 * ApplyRuleArg.
 */
package kiv.communication

import kiv.command.Applyrulecmdparam

case class ApplyRuleArgCommand(param: Applyrulecmdparam) extends Command with CosiCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.ApplyRuleArg(param)
}
