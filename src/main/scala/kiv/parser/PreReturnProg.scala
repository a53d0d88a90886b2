/*
 * Parsed return statement whose label references, label constructs and return token feed token
 * lists, with locations gathered from all parts.
 */
package kiv.parser

case class PreReturnProg(returnToken: StringAndLocation, optlabel: Option[StringAndLocation], optexpr: Option[PrePExpr], lblTokens: List[StringAndLocation]) extends PreProg {
  lazy val labelRefs : List[PreLabelRef] = optlabel.toList.map(PreLabelRef)
  override def locations = optlabel.map(_.loc).toList ::: optexpr.toList.flatMap(_.locations) ::: labelTokens.map(_.token.loc)
  /**
   * References from the optional label come before the construct tokens made from lblTokens.
   */
  def labelTokens : List[PreLabelToken] = labelRefs ::: lblTokens.map(PreLabelConstruct)
  /**
   * Only the return keyword counts here; the optional expression adds no program tokens.
   */
  def progTokens : List[StringAndLocation] = List(returnToken)
}
