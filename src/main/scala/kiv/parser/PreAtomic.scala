/*
 * Parse node for an atomic program with a mover type, an expression and a body; its location and
 * token lists run keyword, expression, body.
 */
package kiv.parser

import kiv.prog._

case class PreAtomic(progToken: StringAndLocation, movertype : AtomicMoverType, expr: PreExpr, prog: PrePExpr) extends PreProg {
  override def locations = progToken.loc :: expr.locations ++ prog.locations
  def progTokens: List[StringAndLocation] = progToken :: expr.progTokens ::: prog.progTokens
  def labelTokens: List[PreLabelToken] = expr.labelTokens ::: prog.labelTokens
}
