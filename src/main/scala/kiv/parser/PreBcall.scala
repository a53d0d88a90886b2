/*
 * Parsed procedure call that merges the locations of its three parts and carries no tokens.
 */
package kiv.parser

case class PreBcall(proc : PreProc, patapl : PreApl, patcxp : PreExpr) extends PreProg {
  override def locations = proc.locations ++ patapl.locations ++ patcxp.locations
  def labelTokens = List()
  def progTokens = List()
}
