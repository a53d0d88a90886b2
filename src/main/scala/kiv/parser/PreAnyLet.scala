/*
 * Abstract parsed let program that gathers locations and tokens from its keywords and nested
 * parts.
 */
package kiv.parser

abstract class PreAnyLet extends PreProg {
  def patvdl: PreVdl
  def prog: PrePExpr
  val letToken: StringAndLocation
  val inToken: StringAndLocation

  override def locations = letToken.loc :: inToken.loc :: patvdl.locations ::: prog.locations
  /**
   * Labels exclude the keyword tokens.
   */
  def labelTokens = patvdl.labelTokens ::: prog.labelTokens
  def progTokens = letToken :: inToken :: patvdl.progTokens ::: prog.progTokens
}
