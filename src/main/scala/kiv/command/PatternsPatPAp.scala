/*
 * Handles a pattern application, a function together with its argument list.
 */
package kiv.command
import kiv.expr._
import kiv.mvmatch._

trait PatternsPatPAp {
  self: PatPAp =>

    // The function goes first, then the arguments left to right, each handing the three
    // accumulator lists to the next.
    def patspec_vars(term_mvs: List[Xov], var_mvs: List[Xov], lam_mvs: List[Xov]): (List[Xov], List[Xov], List[Xov]) =
      (self.patpfct :: self.patptermlist).foldLeft((term_mvs, var_mvs, lam_mvs))((acc,x) => x.patspec_vars(acc._1, acc._2, acc._3))

//PExpr = atom or function and its arguments.
      def mvtise_patspec(vars: List[Xov], mvs: List[PatExpr]) : PatPExpr =
      PatConstrs.mkpatpap(self.patpfct.mvtise_patspec(vars, mvs), patptermlist.map(_ mvtise_patspec(vars, mvs)))
}
