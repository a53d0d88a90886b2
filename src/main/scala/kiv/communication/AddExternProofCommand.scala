/*
 * Wraps one call, KIVInterface.AddExternProof, as a command that returns the interface it yields.
 */
package kiv.communication

case class AddExternProofCommand() extends Command with CosiCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.AddExternProof();
}
