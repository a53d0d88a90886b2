/*
 * Argument-free command that calls DeleteCutRulesAsk and returns whatever interface that yields.
 */
package kiv.communication

case class DeleteCutRulesAskCommand() extends Command with CosiCommand {
  override def apply(kiv: KIVInterface): KIVInterface = { kiv.DeleteCutRulesAsk() }
}
