/*
 * Applying this command forwards to kiv.checkLibraries and returns the resulting interface.
 */
package kiv.communication

case class CheckLibrariesCommand() extends Command with CosiCommand {
  override def apply(kiv: KIVInterface): KIVInterface = kiv.checkLibraries
}
