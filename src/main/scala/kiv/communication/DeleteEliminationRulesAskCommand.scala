/*
 * Command that forwards its varelim flag to DeleteEliminationRulesAsk and returns the resulting
 * interface.
 */
package kiv.communication

case class DeleteEliminationRulesAskCommand(varelim: Boolean) extends Command with CosiCommand {
  override def apply(kiv: KIVInterface): KIVInterface = { kiv.DeleteEliminationRulesAsk(varelim) }
}
