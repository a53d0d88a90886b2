/*
 * Holds one string and, when applied, passes it to BeginProof on the given interface.
 */
package kiv.communication

case class BeginProofCommand(lemname: String) extends Command with CosiCommand {
  def apply(kiv: KIVInterface) = kiv.BeginProof(lemname)
}
