/*
 * Command passing its optional names to KIVInterface.DeleteBothSimplifierRules; the no-argument
 * constructor passes None.
 */
package kiv.communication

case class DeleteBothSimplifierRulesCommand(names: Option[List[String]]) extends Command with CosiCommand {
  def this() = this(None)
  def apply(kiv: KIVInterface): KIVInterface = kiv.DeleteBothSimplifierRules(names)
}
