/*
 * Command passing its optional names to KIVInterface.AddLocalForwardRules and returning the
 * interface that call yields.
 */
package kiv.communication

case class AddLocalForwardRulesCommand(names: Option[List[String]]) extends Command with CosiCommand {
  def this() = this(None)
  def apply(kiv: KIVInterface): KIVInterface = kiv.AddLocalForwardRules(names)
}
