/*
 * Command that passes an optional name list, None by default, straight to DeleteLocalForwardRules.
 */
package kiv.communication

/* Wissensverwaltung */

case class DeleteLocalForwardRulesCommand(names: Option[List[String]] = None) extends Command with CosiCommand {
  def apply(kiv : KIVInterface) = kiv.DeleteLocalForwardRules(names)
}
