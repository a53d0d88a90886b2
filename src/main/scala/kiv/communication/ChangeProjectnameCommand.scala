/*
 * Applying this command forwards to kiv.changeProjectname and returns the resulting interface.
 */
package kiv.communication

case class ChangeProjectnameCommand() extends Command with CosiCommand {
  override def apply(kiv: KIVInterface): KIVInterface = kiv.changeProjectname
}
