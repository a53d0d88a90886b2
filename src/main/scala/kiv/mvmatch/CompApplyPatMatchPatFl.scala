/*
 * Instantiates formula-list patterns under a match. The fixed formula patterns are compiled once,
 * and the returned function rebuilds the list from their instances and a meta variable's bound
 * formulas.
 */
package kiv.mvmatch

import kiv.expr.Expr
import Mv._
import CompApplyPatmatch._

trait CompApplyPatMatchPatFl { self: PatFl =>
  def comp_apply_patmatch : MVMatch => List[Expr] = {
    this match {
      // A bare list meta variable yields exactly the formulas it is bound to.
      case flmv: Flmv => (subst: MVMatch) => getMatchingFl(subst, flmv)
      case PatFl1(patfmalist1) => comp_apply_patmatch_exprlist(patfmalist1)
      // prefix, the formulas bound to the meta variable, suffix
      case PatFl3(patfmalist1, flmv, patfmalist2) =>
        val subst_f1 = comp_apply_patmatch_exprlist(patfmalist1)
        val subst_f3 = comp_apply_patmatch_exprlist(patfmalist2)
        (subst: MVMatch) => subst_f1(subst) ::: getMatchingFl(subst, flmv) ::: subst_f3(subst)
    }
  }
}
