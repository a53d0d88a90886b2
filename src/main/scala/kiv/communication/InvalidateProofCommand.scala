/*
 * Applying it invalidates the named theorem's proof, passing the interactive flag through
 * unchanged.
 */
package kiv.communication

case class InvalidateProofCommand(theoremname: String, interactive: Boolean)
    extends Command
    with CosiCommand {
  override def apply(kiv: KIVInterface): KIVInterface = kiv.invalidateProof(theoremname, interactive)
}
