/*
 * Parsed call: the symbol's location comes before the argument locations, and it yields no tokens.
 */
package kiv.parser

case class PrePrecall(procsym : SymbolAndLocation, apl : PreApl) extends PreProg {
  override def locations = procsym.loc :: apl.locations
  def labelTokens = List()
  def progTokens = List()
}
