/*
 * Parameterless command that, when applied, calls KIVInterface.UpdateProof and yields its result.
 */
package kiv.communication

case class UpdateProofCommand() extends CosiCommand {def apply(kiv:KIVInterface) = kiv.UpdateProof }
