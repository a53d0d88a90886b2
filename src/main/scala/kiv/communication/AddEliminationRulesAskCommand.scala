/*
 * Command that forwards its varelim flag to AddEliminationRulesAsk and returns the resulting
 * interface.
 */
package kiv.communication

case class AddEliminationRulesAskCommand(varelim: Boolean) extends Command with CosiCommand {
  override def apply(kiv: KIVInterface): KIVInterface = { kiv.AddEliminationRulesAsk(varelim) }
}
