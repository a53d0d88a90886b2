/*
 * Declares the two operations each pattern expression provides: collecting metavariables into
 * three lists, and mvtise_patspec rebuilding.
 */
package kiv.command
import kiv.expr._
import kiv.mvmatch._

trait PatternsPatPExpr {
    self: PatPExpr =>
    
      def patspec_vars(term_mvs: List[Xov], var_mvs: List[Xov], lam_mvs: List[Xov]) : (List[Xov], List[Xov], List[Xov])
      def mvtise_patspec(vars: List[Xov], mvs: List[PatExpr]) : PatPExpr
}
