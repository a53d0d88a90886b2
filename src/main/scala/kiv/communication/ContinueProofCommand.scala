/*
 * Command holding a theorem name, passed to KIVInterface.ContinueProof when applied.
 */
package kiv.communication

case class ContinueProofCommand(theoremname: String) extends Command with CosiCommand {
  def apply(kiv : KIVInterface) = kiv.ContinueProof(theoremname)
}
