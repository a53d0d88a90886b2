/*
 * Holds a parsed annotated program (optional label, optional action, assertions, optional inner
 * program and extra label tokens) and gathers their source locations and tokens.
 */
package kiv.parser

case class PreAnnotated(optlabel : Option[StringAndLocation], optaction : Option[PreExpr], assertions : PreAssertions,
												optProg : Option[PrePExpr], lblTokens : List[StringAndLocation])
	extends PreProg {

  lazy val labelDefs : List[PreLabelDef] = optlabel.toList map PreLabelDef
  lazy val labelToks : List[PreLabelConstruct] = lblTokens map PreLabelConstruct

  override def locations = (optlabel.toList map (_.loc)) ::: (optaction.toList flatMap (_.locations)) ::: assertions.locations :::
                            (optProg.toList flatMap (_.locations)) ::: (labelTokens map (_.token.loc))
  /**
   * Order: the own label first, then the extra tokens, then the inner program's.
   */
  def labelTokens : List[PreLabelToken] = labelDefs ::: labelToks ::: optProg.toList.flatMap(_.labelTokens)
  def progTokens = optProg.toList.flatMap (_.progTokens)
}
