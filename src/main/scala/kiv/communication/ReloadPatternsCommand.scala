/*
 * A command, also typed as a SubproofCommand, that returns the interface's ReloadPatterns result.
 */
package kiv.communication

case class ReloadPatternsCommand() extends Command with CosiCommand with SubproofCommand {
  def apply(kiv: KIVInterface) = kiv.ReloadPatterns
}
