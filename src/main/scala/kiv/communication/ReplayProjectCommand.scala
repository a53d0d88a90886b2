/*
 * Runs ReplayProject with the justinvalids flag and returns the resulting interface.
 */
package kiv.communication

case class ReplayProjectCommand(justinvalids : Boolean) extends Command with CosiCommand {
  override def apply(kiv: KIVInterface) : KIVInterface = kiv.ReplayProject(justinvalids)
}
