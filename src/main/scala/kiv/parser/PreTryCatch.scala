/*
 * A parsed try/catch program that merges its body and its catch part with the try and catch
 * keywords.
 */
package kiv.parser

case class PreTryCatch(prog: PrePExpr, ehl: PreEhl, tryToken : StringAndLocation, catchToken : StringAndLocation) extends PreProg {
  override def locations = tryToken.loc :: prog.locations ::: catchToken.loc :: ehl.locations
  def labelTokens = prog.labelTokens ::: ehl.labelTokens
  /**
   * Both keyword tokens come first, even though the body's tokens sit between them in the source.
   */
  def progTokens = tryToken :: catchToken :: prog.progTokens ::: ehl.progTokens
}
