/*
 * Match case pairing a pattern with a program; every collector lists the pattern's results before
 * the program's, and the case token leads the locations and program tokens.
 */
package kiv.parser

case class PreMatchCase(matchPat : PreExpr, prog : PrePExpr, caseToken : StringAndLocation) extends SourceLocation with ExtractPreExprs {
  override def locations = caseToken.loc :: matchPat.locations ::: prog.locations
  def getAllPreExprs: List[PreExpr] = matchPat.getAllPreExprs ::: prog.getAllPreExprs
  def labelTokens = matchPat.labelTokens ::: prog.labelTokens
  def progTokens = caseToken::matchPat.progTokens:::prog.progTokens
}
