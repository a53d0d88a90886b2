/*
 * Command whose apply hands the name list directly to DeleteLocalCutRules on the interface.
 */
package kiv.communication

/* Wissensverwaltung */

case class DeleteLocalCutRulesCommand(names: List[String]) extends Command with CosiCommand {
  def apply(kiv : KIVInterface) = kiv.DeleteLocalCutRules(names)
}
