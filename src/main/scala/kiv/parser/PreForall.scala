/*
 * Parsed forall program with variables, an optional with-condition, a body and an optional Boolean
 * flag, collecting source locations and tokens from them.
 */
package kiv.parser

case class PreForall(forallToken: StringAndLocation,
                     patforallvl: PreVl,
                     withToken: Option[StringAndLocation],
                     bxp: PreExpr,
                     doToken: StringAndLocation,
                     prog: PrePExpr,
                     optrgfair: Option[Boolean]) extends PreProg {
  override def locations = forallToken.loc :: doToken.loc :: (withToken.toList map (_.loc)) ::: patforallvl.locations ++ bxp.locations ++ prog.locations
  def labelTokens = prog.labelTokens
  /**
   * Program tokens include the keywords and body only, not the variables or condition.
   */
  def progTokens = forallToken :: doToken :: withToken.toList ::: prog.progTokens
}
