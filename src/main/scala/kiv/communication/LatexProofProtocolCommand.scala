/*
 * Parameterless command, also tagged SubproofCommand, that returns kiv.LatexProofProtocol's
 * result.
 */
package kiv.communication

case class LatexProofProtocolCommand() extends Command with CosiCommand with SubproofCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.LatexProofProtocol
}
