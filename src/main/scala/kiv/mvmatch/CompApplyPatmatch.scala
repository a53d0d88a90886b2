package kiv.mvmatch

import kiv.expr.{Expr, PExpr}
import kiv.mvmatch.Mv.MVMatch

object CompApplyPatmatch {
  /** Compiles each pattern once; the result instantiates them all under a match, in order. */
  def comp_apply_patmatch_list[P, O](pats : List[P], compf : P => (MVMatch => O)) : MVMatch => List[O] = {
    val substfs = pats.map(compf)
    (subst : MVMatch) => substfs.map(_(subst))
  }

  def comp_apply_patmatch_exprlist(pats : List[PatExpr]) : MVMatch => List[Expr] =
    comp_apply_patmatch_list[PatExpr, Expr](pats, _.comp_apply_patmatch)

  def comp_apply_patmatch_pexprlist(pats : List[PatPExpr]) : MVMatch => List[PExpr] =
    comp_apply_patmatch_list[PatPExpr, PExpr](pats, _.comp_apply_patmatch)
}
