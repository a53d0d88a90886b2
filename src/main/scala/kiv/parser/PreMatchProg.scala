/*
 * Match program over a variable and its cases; collectors give the match token, then the
 * variable's results, then each case's in list order.
 */
package kiv.parser

case class PreMatchProg(matchvar : PreAnyXov, matchcases: List[PreMatchCase], matchToken : StringAndLocation) extends PreProg {
  override def locations = matchToken.loc :: matchvar.locations ::: matchcases.flatMap(_.locations)
  def labelTokens = matchvar.labelTokens ::: matchcases.flatMap(_.labelTokens)
  def progTokens = matchToken::matchvar.progTokens:::matchcases.flatMap(_.progTokens)
}
