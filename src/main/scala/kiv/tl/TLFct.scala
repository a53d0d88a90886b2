package kiv.tl

import kiv.expr.{Expr, ExprConstrs, Exprfuns, Laststep, Xov}
import kiv.signature.GlobalSig

/**
 * Functions that build temporal-logic formulas.
 */
object TLFct {

  /** The variables of vl keep their values in the step: x' = x for each of them. */
  object Primedeqs {
    def apply(vl: List[Xov]): Expr = Param.mkprimedeqs(vl)
  }

  /** psi where the current state is not the last one. */
  def mk_not_last_imp(psi: Expr): Expr = Exprfuns.mkimp(Exprfuns.mkneg(Laststep), psi)

  def mk_t_f_alw(phi: Expr): Expr =
    if (phi.truep || phi.falsep) phi else ExprConstrs.mkalw(phi)

  def mk_t_f_ev(phi: Expr): Expr =
    if (phi.truep || phi.falsep) phi else ExprConstrs.mkev(phi)
}
