/*
 * Instantiates a pattern PAp by instantiating its function and each argument and rebuilding a PAp;
 * unlike PatAp, no lambda reduction happens.
 */
package kiv.mvmatch

import kiv.expr.PAp
import kiv.expr.PExpr
import kiv.mvmatch.Mv.MVMatch

trait ApplyPatMatchPatPAp {
  this: PatPAp =>
  def apply_patmatch(subst: MVMatch): PExpr = {
    val cfct =
      patpfct.apply_patmatch(subst)
    val ctermlist =
      patptermlist.map(_.apply_patmatch(subst))
    PAp(cfct, ctermlist)
  }
}
