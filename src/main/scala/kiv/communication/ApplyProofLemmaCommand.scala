/*
 * Holds an id, and apply passes it to kiv.ApplyProofLemma and returns that call's result.
 */
package kiv.communication

case class ApplyProofLemmaCommand(id: Int) extends Command with CosiCommand { def apply(kiv: KIVInterface) = kiv.ApplyProofLemma(id) }
