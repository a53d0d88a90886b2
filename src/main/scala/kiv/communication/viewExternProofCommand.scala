/*
 * Lower-case case class that delegates to KIVInterface.viewExternProof and returns its result.
 */
package kiv.communication

case class viewExternProofCommand() extends Command with CosiCommand with SubproofCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.viewExternProof();
}
