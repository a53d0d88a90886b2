/*
 * A parsed throw program that reports only its keyword token and no labels.
 */
package kiv.parser

case class PreThrow(op: PreOpOrOpmv, throwToken: StringAndLocation) extends PreProg {
  /**
   * Starts as null until it is assigned after construction.
   */
  var systyov: PreSysTyOv = null
  override def locations = throwToken.loc :: op.locations
  def labelTokens: List[PreLabelToken] = List()
  def progTokens = List(throwToken)
}
