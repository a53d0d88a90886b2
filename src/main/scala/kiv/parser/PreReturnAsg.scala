/*
 * Parsed return assignment that takes its label and program tokens only from the body, while
 * locations come from both parts.
 */
package kiv.parser

case class PreReturnAsg(optXov : Option[PreExpr], body: PrePExpr) extends PreProg {
  override def locations = optXov.toList.flatMap(_.locations) ++ body.locations
  def labelTokens : List[PreLabelToken] = body.labelTokens
  def progTokens : List[StringAndLocation] = body.progTokens
}
