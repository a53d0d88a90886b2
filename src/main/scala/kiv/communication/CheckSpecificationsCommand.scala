/*
 * Applying this command forwards to kiv.checkSpecifications and returns the resulting interface.
 */
package kiv.communication

case class CheckSpecificationsCommand() extends Command with CosiCommand {
  override def apply(kiv: KIVInterface): KIVInterface = kiv.checkSpecifications
}
