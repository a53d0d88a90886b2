/*
 * Base for parsed choose programs: subclasses supply the bound variables, guard, body, optional
 * second branch and keyword tokens, and this class gathers their source locations, label tokens
 * and keyword tokens.
 */
package kiv.parser

abstract class PreAnyChoose() extends PreProg {
  val patchoosevl: PreVl
  val bxp: PreExpr
  val prog: PrePExpr
  val prog2: Option[PrePExpr]
  val chooseToken : StringAndLocation
  val withToken : Option[StringAndLocation]
  val inToken : StringAndLocation
  val ifnoneToken : Option[StringAndLocation]
  /**
   * Keyword locations come first, then those of the parts; a missing with or ifnone token adds
   * nothing.
   */
  override def locations = chooseToken.loc :: inToken.loc :: (withToken.toList map (_.loc)) ::: (ifnoneToken.toList map (_.loc)) :::
    patchoosevl.locations ::: bxp.locations ::: prog.locations ::: prog2.toList.flatMap(_.locations)

  def labelTokens = prog.labelTokens ::: prog2.toList.flatMap(_.labelTokens)
  def progTokens = chooseToken :: inToken :: (withToken.toList) ::: (ifnoneToken.toList) ::: prog.progTokens ::: prog2.toList.flatMap(_.progTokens)
}
