/*
 * Applies rm_leading_lab to each program expression and concatenates the resulting program lists.
 */
package kiv.prog
import kiv.expr._
import scala.language.postfixOps

object EqualmodAssertions
{
  def rm_leading_labs_pexpr(ps : List[PExpr]) : List[Prog] = ps flatMap (_ rm_leading_lab)
}
