/*
 * Instantiates variable-declaration-list patterns. A whole-list metavariable is looked up in the
 * match, an explicit list is instantiated element by element, and a mixed pattern concatenates a
 * prefix, a metavariable list and a suffix.
 */
package kiv.mvmatch

import kiv.prog._

import Mv._
import CompApplyPatmatch._

trait CompApplyPatMatchPatVdl { self:PatVdl =>
  def comp_apply_patmatch : MVMatch => List[Vdecl] = {
    this match {
      case vdlmv: Vdlmv => (subst:MVMatch) => getMatchingVdl(subst, vdlmv)
      case PatVdl1(patvdecllist1) => {
        val subst_f = comp_apply_patmatch_list[PatVdecl,Vdecl](patvdecllist1, _.comp_apply_patmatch)
        (subst:MVMatch) => subst_f(subst)
      }
      // Order is kept: prefix [a], a metavariable bound to [b, c] and suffix [d] give [a, b, c,
      // d].
      case PatVdl3(patvdecllist1,vdlmv,patvdecllist2) => {
        val subst_f1 = comp_apply_patmatch_list[PatVdecl,Vdecl](patvdecllist1, _.comp_apply_patmatch)
        val subst_f2 = (subst:MVMatch) => getMatchingVdl(subst, vdlmv)
        val subst_f3 = comp_apply_patmatch_list[PatVdecl,Vdecl](patvdecllist2, _.comp_apply_patmatch)
        (subst:MVMatch) => subst_f1(subst) ::: subst_f2(subst) ::: subst_f3(subst)
      }
    }
  }
}
