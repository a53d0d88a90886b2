/*
 * Command passing its optional names to KIVInterface.AddBothSimplifierRules and returning the
 * interface that call yields.
 */
package kiv.communication

//Bothsimp
case class AddBothSimplifierRulesCommand(names: Option[List[String]]) extends Command with CosiCommand {
  def this() = this(None)
  def apply(kiv: KIVInterface): KIVInterface = kiv.AddBothSimplifierRules(names)
}
