/*
 * Command whose apply passes the name list unchanged to the interface's DeleteCutRules.
 */
package kiv.communication

/* Wissensverwaltung */

case class DeleteCutRulesCommand(names: List[String]) extends Command with CosiCommand {
  def apply(kiv : KIVInterface) = kiv.DeleteCutRules(names)
}
