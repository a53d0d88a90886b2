/*
 * A parsed await program whose locations and tokens put the await keyword ahead of the
 * expression's own.
 */
package kiv.parser

case class PreAwait(awaitToken : StringAndLocation, patbxp : PreExpr) extends PreProg {
  override def locations = awaitToken.loc :: patbxp.locations
  def labelTokens = patbxp.labelTokens
  def progTokens = awaitToken :: patbxp.progTokens
}
