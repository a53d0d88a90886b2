/*
 * Instantiates a pattern variable declaration. The declared name must become a variable through
 * apply_patmatch_var. In the initialised form the variable's type must equal the initial term's
 * type (structural ==), or Basicfuns.fail is called.
 */
package kiv.mvmatch

import kiv.mvmatch.Mv.MVMatch
import kiv.prog.{Rvardecl, Vardecl, Vdecl}
import kiv.util.Basicfuns

trait ApplyPatMatchPatVdecl {
  this: PatVdecl =>
  def   apply_patmatch(subst: MVMatch): Vdecl = {
    this match {
      case PatVardecl(patvar: PatExpr, patterm) => {
        val svr = patvar.apply_patmatch_var(subst)
        val strm = patterm.apply_patmatch(subst)
        if (!(svr.typ == strm.typ)) Basicfuns.fail
        else Vardecl(svr, strm)
      }

      case PatRvardecl(patvar: PatExpr) => {
        val svr = patvar.apply_patmatch_var(subst)
        Rvardecl(svr)
      }
    }
  }
}
