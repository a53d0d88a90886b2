/*
 * Command whose apply passes the name list straight to AddLocalCutRules on the interface.
 */
package kiv.communication

/* Wissensverwaltung */

case class AddLocalCutRulesCommand(names: List[String]) extends Command with CosiCommand {
  def apply(kiv : KIVInterface) = kiv.AddLocalCutRules(names)
}
