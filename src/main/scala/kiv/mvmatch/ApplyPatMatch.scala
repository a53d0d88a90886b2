/*
 * Instantiates each pattern of a list under one meta-variable match, keeping the order of the
 * patterns.
 */
package kiv.mvmatch

import kiv.expr.Expr
import kiv.mvmatch.Mv.MVMatch

object ApplyPatMatch {
  /**
   * f gets every pattern with the same match.
   */
  def apply_patmatch_list[P, O](pats : List[P], subst : MVMatch, f : (P, MVMatch) => O) : List[O] =
    pats.map(p => f(p, subst))

  def apply_patmatch_exprlist(pats : List[PatExpr], subst : MVMatch) : List[Expr] =
    pats.map(_.apply_patmatch(subst))
}
