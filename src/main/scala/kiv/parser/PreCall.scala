/*
 * Parsed call node whose locations join the procedure's and the arguments'; it reports no labels
 * or tokens.
 */
package kiv.parser

case class PreCall(proc : PreProc, patapl : PreApl) extends PreProg {
    override def locations = proc.locations++patapl.locations
  def labelTokens: List[PreLabelToken] = Nil
  def progTokens: List[StringAndLocation] = Nil
}
