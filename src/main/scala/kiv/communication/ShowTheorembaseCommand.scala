/*
 * A parameterless command that calls ShowTheorembase on the given KIVInterface and also mixes in
 * SubproofCommand.
 */
package kiv.communication

case class ShowTheorembaseCommand() extends Command with CosiCommand with SubproofCommand {
  override def apply(kiv : KIVInterface) = kiv.ShowTheorembase() 
}
