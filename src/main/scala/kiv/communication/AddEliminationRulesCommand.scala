/*
 * Forwards the given names and varelim flag to the interface's AddEliminationRules call.
 */
package kiv.communication

/* Wissensverwaltung */

case class AddEliminationRulesCommand(names: List[String], varelim : Boolean) extends Command with CosiCommand {
  def apply(kiv : KIVInterface) = kiv.AddEliminationRules(names, varelim)
}
