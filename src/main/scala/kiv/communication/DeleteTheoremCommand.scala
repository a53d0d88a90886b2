/*
 * Applying it deletes the single named theorem and returns the resulting interface.
 */
package kiv.communication

case class DeleteTheoremCommand(name: String) extends Command with CosiCommand {
  override def apply(kiv: KIVInterface): KIVInterface = kiv.DeleteTheorem(name)
}
