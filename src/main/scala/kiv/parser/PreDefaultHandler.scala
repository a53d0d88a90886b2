/*
 * Exception handler for a parsed program that adds its default token's location first and the
 * token last.
 */
package kiv.parser

case class PreDefaultHandler(_prog : PrePExpr, defaultToken : StringAndLocation)
  extends PreExceptionHandler(_prog)
{
  override def locations = defaultToken.loc::prog.locations
  override def progTokens = super.progTokens :+ defaultToken
  def getAllPreExprs = prog.getAllPreExprs
}
