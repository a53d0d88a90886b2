/*
 * A parsed binary program joining two programs with a required or-token, converted through Por or
 * PatPor.
 */
package kiv.parser

case class PrePor(prog1: PrePExpr,
                  val orToken: StringAndLocation,
                  prog2: PrePExpr)
  extends BinaryPreProg
{
  /**
   * Exposes the required token through the optional progToken member.
   */
  val progToken: Option[StringAndLocation] = Some(orToken)
  def prog_constr: (kiv.expr.PExpr, kiv.expr.PExpr) => kiv.prog.Prog = kiv.prog.Por.apply
  def patprog_constr: (kiv.mvmatch.PatPExpr, kiv.mvmatch.PatPExpr) => kiv.mvmatch.PatProg = kiv.mvmatch.PatPor.apply
}
