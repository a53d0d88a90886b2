/*
 * A parameterless command object that, when applied, calls CheckSpecTheorems on the given
 * KIVInterface.
 */
package kiv.communication

case class CheckSpecTheoremsCommand() extends Command with CosiCommand {
  override def apply(kiv : KIVInterface) = kiv.CheckSpecTheorems()
}
