/*
 * Applied to a KIVInterface, deletes the named elimination rules, passing the varelim flag along.
 */
package kiv.communication

case class DeleteEliminationRulesCommand(names : List[String], varelim : Boolean) extends Command with CosiCommand {
  def apply(kiv : KIVInterface) = kiv.DeleteEliminationRules(names, varelim)
}
