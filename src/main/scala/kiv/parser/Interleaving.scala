/*
 * Holds two labelled parsed programs plus an optional operator token; subclasses supply the
 * constructors that build the program or pattern form from the converted labels and programs.
 */
package kiv.parser

abstract class Interleaving extends PreProg {
  val label1: PreExpr
  val prog1: PrePExpr
  val label2: PreExpr
  val prog2: PrePExpr

  val progToken: Option[StringAndLocation] = None

  override def locations: List[Location] =
    // Locations follow source order: first label, first program, operator token if present, second
    // label, second program.
    label1.locations ::: prog1.locations ::: progToken.map(_.loc).toList ::: label2.locations ::: prog2.locations

  def progTokens: List[StringAndLocation] =
    prog1.progTokens ::: progToken.toList ::: prog2.progTokens

  def labelTokens: List[PreLabelToken] =
    label1.labelTokens ::: prog1.labelTokens ::: label2.labelTokens ::: prog2.labelTokens

  def prog_constr: (kiv.expr.Expr, kiv.expr.PExpr, kiv.expr.Expr, kiv.expr.PExpr) => kiv.prog.Prog
  def patprog_constr: (kiv.mvmatch.PatExpr, kiv.mvmatch.PatPExpr, kiv.mvmatch.PatExpr, kiv.mvmatch.PatPExpr) => kiv.mvmatch.PatProg
}
