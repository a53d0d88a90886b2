/*
 * Compiles declaration patterns into functions that build a Vardecl or Rvardecl from a match.
 * Variable and term patterns are compiled once, outside the returned closure.
 */
package kiv.mvmatch

import kiv.prog.{Rvardecl, Vardecl, Vdecl}
import kiv.util.Basicfuns
import Mv._

trait CompApplyPatMatchPatVdecl { self: PatVdecl =>
  def comp_apply_patmatch : MVMatch => Vdecl = {
    this match {
      case PatVardecl(patvar, patterm) =>
        val subst_f1 = patvar.comp_apply_patmatch_var
        val subst_f2 = patterm.comp_apply_patmatch
        (subst: MVMatch) => {
          // Both parts are instantiated before the check, so an int variable with a bool term
          // reaches Basicfuns.fail.
          val svr = subst_f1(subst)
          val strm = subst_f2(subst)
          // as apply_patmatch: the initial term must have the variable's type
          if (!(svr.typ == strm.typ)) Basicfuns.fail
          else Vardecl(svr, strm)
        }
      // A random declaration has no term, so only the variable pattern is compiled.
      case PatRvardecl(patvar) =>
        val subst_f = patvar.comp_apply_patmatch_var
        (subst: MVMatch) => Rvardecl(subst_f(subst))
    }
  }
}
