/*
 * Instantiates variable-list patterns. A list metavariable is looked up in the match, and explicit
 * elements are instantiated through comp_apply_patmatch_var; a mixed pattern joins the prefix, the
 * bound list and the suffix.
 */
package kiv.mvmatch

import kiv.expr._

import Mv._
import CompApplyPatmatch._

trait CompApplyPatMatchPatVl { self:PatVl =>
  def comp_apply_patmatch : MVMatch => List[Xov] = {
    this match {
      case vlmv: Vlmv => (subst:MVMatch) => getMatchingVl(subst, vlmv)
      case PatVl1(patvarlist1) => {
        val subst_f = comp_apply_patmatch_list[PatExpr,Xov](patvarlist1, _.comp_apply_patmatch_var)
        (subst:MVMatch) => subst_f(subst)
      }
      // The prefix and suffix are compiled once, while the middle lookup happens on each call;
      // e.g. [x], a metavariable bound to [y] and [z] give [x, y, z].
      case PatVl3(patvarlist1,vlmv,patvarlist2) => {
        val subst_f1 = comp_apply_patmatch_list[PatExpr,Xov](patvarlist1, _.comp_apply_patmatch_var)
        val subst_f2 = (subst:MVMatch) => getMatchingVl(subst, vlmv)
        val subst_f3 = comp_apply_patmatch_list[PatExpr,Xov](patvarlist2, _.comp_apply_patmatch_var)
        (subst:MVMatch) => subst_f1(subst) ::: subst_f2(subst) ::: subst_f3(subst)
      }
    }
  }
}
