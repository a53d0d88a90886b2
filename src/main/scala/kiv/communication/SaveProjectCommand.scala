/*
 * Applying this command forwards to kiv.Save and returns the interface it yields.
 */
package kiv.communication

case class SaveProjectCommand() extends Command with CosiCommand {
  override def apply(kiv: KIVInterface): KIVInterface = kiv.Save
}
