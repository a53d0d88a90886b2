/*
 * Argument-free command that calls AddLocalCutRulesAsk and returns whatever interface that yields.
 */
package kiv.communication

case class AddLocalCutRulesAskCommand() extends Command with CosiCommand {
  override def apply(kiv: KIVInterface): KIVInterface = { kiv.AddLocalCutRulesAsk() }
}
