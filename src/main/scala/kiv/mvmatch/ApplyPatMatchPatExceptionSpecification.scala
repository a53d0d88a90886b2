/*
 * Instantiates one pattern exception specification by instantiating its operation, if it has one,
 * and its expression. The result keeps the pattern's kind: operation-specific or default.
 */
package kiv.mvmatch

import kiv.expr.{OpExceptionSpecification, DefaultExceptionSpecification, ExceptionSpecification}
import kiv.mvmatch.Mv.MVMatch

trait ApplyPatMatchPatExceptionSpecification {
  this: PatExceptionSpecification =>

  def apply_patmatch(subst: MVMatch): ExceptionSpecification =
    this match {
      case PatOpExceptionSpecification(op, expr) =>
        OpExceptionSpecification(op.apply_patmatch(subst), expr.apply_patmatch(subst))
      case PatDefaultExceptionSpecification(expr) =>
        DefaultExceptionSpecification(expr.apply_patmatch(subst))
    }
}
