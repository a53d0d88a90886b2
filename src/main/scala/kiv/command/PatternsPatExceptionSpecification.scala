/*
 * Applies mvtise_patspec to the expression inside a pattern exception specification, keeping its
 * default or operator form and leaving the operator untouched.
 */
package kiv.command
import kiv.expr._
import kiv.mvmatch._

trait PatternsPatExceptionSpecification {
  self: PatExceptionSpecification =>
      def mvtise_patspec(vars: List[Xov], mvs: List[PatExpr]): PatExceptionSpecification =
        self match {
          case PatDefaultExceptionSpecification(e) => PatDefaultExceptionSpecification(e.mvtise_patspec(vars, mvs))
          case PatOpExceptionSpecification(op, e) => PatOpExceptionSpecification(op, e.mvtise_patspec(vars, mvs))
        }
}
