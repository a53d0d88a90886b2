/*
 * A command object that, when applied to a KIVInterface, calls its CloseProof and passes the
 * interactive flag, which defaults to true.
 */
package kiv.communication

case class CloseProofCommand(interactive: Boolean = true) extends Command with CosiCommand {
  def apply(kiv: KIVInterface) = kiv.CloseProof(interactive)
}
