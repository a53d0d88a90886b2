/*
 * Argument-free command that calls DeleteLocalCutRulesAsk and returns whatever interface that
 * yields.
 */
package kiv.communication

case class DeleteLocalCutRulesAskCommand() extends Command with CosiCommand {
  override def apply(kiv: KIVInterface): KIVInterface = { kiv.DeleteLocalCutRulesAsk() }
}
