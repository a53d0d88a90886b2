/*
 * Parsed loop node: the two keyword tokens come before the body's tokens, and the count expression
 * adds only locations.
 */
package kiv.parser

case class PreLoop(loopToken : StringAndLocation, prog : PrePExpr, timesToken : StringAndLocation, cxp : PreExpr) extends PreProg {
    override def locations = loopToken.loc::timesToken.loc::(prog.locations:::cxp.locations)
  def labelTokens = prog.labelTokens
  def progTokens = loopToken::timesToken::prog.progTokens
  }
