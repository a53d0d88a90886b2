/*
 * A parameterless command that, applied to a KIVInterface, calls its viewSimprulesProof.
 */
package kiv.communication

case class viewSimprulesProofCommand() extends Command with CosiCommand with SubproofCommand      {def apply(kiv : KIVInterface) = kiv.viewSimprulesProof}
