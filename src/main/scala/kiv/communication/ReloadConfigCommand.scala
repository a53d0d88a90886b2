/*
 * A command, also typed as a SubproofCommand, that returns the interface's ReloadConfig result.
 */
package kiv.communication

case class ReloadConfigCommand() extends Command with CosiCommand with SubproofCommand {
  def apply(kiv: KIVInterface) = kiv.ReloadConfig
}
