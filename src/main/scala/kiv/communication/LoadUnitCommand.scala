/*
 * A command, also typed as a SubproofCommand, that returns the interface's LoadUnit result.
 */
package kiv.communication

case class LoadUnitCommand() extends Command with CosiCommand with SubproofCommand {
  def apply(kiv: KIVInterface) = kiv.LoadUnit
}
