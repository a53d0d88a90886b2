/*
 * Pattern forms of exception specifications, pairing a pattern expression with either a pattern
 * operation or the default case, plus ready-made default lists.
 */
package kiv.mvmatch

import kiv.command.PatternsPatExceptionSpecification
import kiv.signature.GlobalSig._
import kiv.util.KivType


abstract class PatExceptionSpecification extends KivType with ApplyPatMatchPatExceptionSpecification with CompApplyPatMatchPatExceptionSpecification with PatMatchingPatExceptionSpecification with CompPatMatchingPatExceptionSpecification with PatternsPatExceptionSpecification with Pat[kiv.expr.ExceptionSpecification] {}

case class PatOpExceptionSpecification(op: PatOp, expr: PatExpr) extends PatExceptionSpecification

case class PatDefaultExceptionSpecification(expr: PatExpr) extends PatExceptionSpecification

object PatExceptionSpecification {
  /**
   * The diamond default is a single default specification holding the false formula; the box
   * default below holds the true formula.
   */
  val default_patdia  = List(PatDefaultExceptionSpecification(false_op))
  val default_patbox  = List(PatDefaultExceptionSpecification(true_op))
  /**
   * A pattern for which patboxp holds gets the true-formula default list, and any other pattern
   * gets the false-formula list.
   */
  def default(progfma:PatExpr) = if (progfma.patboxp) default_patbox else default_patdia
  // flags 0 and 1 select the diamond default, all others the box default
  def default(flag:Int) = if (flag==0 || flag==1) default_patdia else default_patbox
}
