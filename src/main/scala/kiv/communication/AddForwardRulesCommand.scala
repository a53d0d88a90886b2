/*
 * Command passing its optional names to KIVInterface.AddForwardRules; the no-argument constructor
 * passes None.
 */
package kiv.communication

//Fwdsimp
case class AddForwardRulesCommand(names: Option[List[String]]) extends Command with CosiCommand {
  def this() = this(None)
  def apply(kiv: KIVInterface): KIVInterface = kiv.AddForwardRules(names)
}
