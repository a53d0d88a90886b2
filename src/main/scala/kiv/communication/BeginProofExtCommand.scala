/*
 * Holds a string and three flags and passes them unchanged, in the same order, to BeginProofExt
 * when applied.
 */
package kiv.communication

case class BeginProofExtCommand(lemname: String, loadp: Boolean, discardoldp: Boolean, heuristicsoffp: Boolean) extends Command with CosiCommand {
  def apply(kiv: KIVInterface) = kiv.BeginProofExt(lemname, loadp, discardoldp, heuristicsoffp)
}
