/*
 * Applying it deletes the named theorem's proof and returns the resulting interface.
 */
package kiv.communication

case class DeleteProofCommand(theoremname: String) extends Command with CosiCommand {
  override def apply(kiv: KIVInterface): KIVInterface = kiv.deleteProof(theoremname)
}
