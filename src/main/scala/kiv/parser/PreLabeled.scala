/*
 * Parsed labeled program node that keeps every source location of its parts and passes label and
 * program tokens up from its optional nested program.
 */
package kiv.parser

case class PreLabeled(label: StringAndLocation, optaction: Option[PreExpr], substlist: PreSubstlist, optProg: Option[PrePExpr]) extends PreProg {
  override def locations = label.loc :: optaction.toList.flatMap(_.locations) ++ substlist.locations ++ optProg.toList.flatMap(_.locations)
  /**
   * The definition of this node's own label comes first, then the tokens of the nested program, if
   * any.
   */
  def labelTokens : List[PreLabelToken] = new PreLabelDef(label) :: optProg.toList.flatMap(_.labelTokens)
  def progTokens : List[StringAndLocation] = optProg.toList.flatMap(_.progTokens)
}
