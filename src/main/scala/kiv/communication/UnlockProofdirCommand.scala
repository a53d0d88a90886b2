/*
 * A parameterless command whose apply returns the given interface's UnlockProofdir result.
 */
package kiv.communication

case class UnlockProofdirCommand() extends Command with CosiCommand {
  def apply(kiv: KIVInterface) = kiv.UnlockProofdir
}
