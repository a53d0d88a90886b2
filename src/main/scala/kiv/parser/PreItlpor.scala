/*
 * A parsed binary program joining two parsed programs with a required operator token, converted
 * through Itlpor or PatItlpor.
 */
package kiv.parser

case class PreItlpor(prog1: PrePExpr,
                     val itlorToken: StringAndLocation,
                     prog2: PrePExpr)
  extends BinaryPreProg
{
  /**
   * Exposes the required token through the optional progToken member.
   */
  val progToken: Option[StringAndLocation] = Some(itlorToken)
  def prog_constr: (kiv.expr.PExpr, kiv.expr.PExpr) => kiv.prog.Prog = kiv.prog.Itlpor.apply
  def patprog_constr: (kiv.mvmatch.PatPExpr, kiv.mvmatch.PatPExpr) => kiv.mvmatch.PatProg = kiv.mvmatch.PatItlpor.apply
}
