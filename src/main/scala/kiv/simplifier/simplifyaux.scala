package kiv.simplifier

import kiv.expr.{Ap, Expr}
import kiv.proof.Fmainfo0

/** Helpers of the simplifier on formulas and lists of formulas. */
object simplifyaux {

  /** The application of fct to the argument lists, one after the other (no reduction). */
  def mknap(fct: Expr, arglists: List[List[Expr]]): Expr =
    arglists.foldLeft(fct)((f, args) => Ap(f, args))

  /** Whether phi is one of the formulas, modulo associativity and commutativity. */
  def member_mod_ac_expr(phi: Expr, fmas: List[Expr]): Boolean =
    fmas.exists(psi => phi == psi || phi.eql_mod_ac(psi))

  /** Whether some equation of the succedent is reflexive (t = t). */
  def ax_reflex_suc(suceqs: List[Expr]): Boolean =
    suceqs.exists(eq => eq.eqp && (eq.term1 == eq.term2 || eq.term1.eql_mod_ac(eq.term2)))

  /** Whether some formula of fmas1 is among fmas2 (modulo AC; equations also turned round). */
  def simplify_axiom_test_h(fmas1: List[Expr], fmas2: List[Expr]): Boolean =
    fmas1.exists(phi => member_mod_ac_expr(phi, fmas2) || (phi.eqp && member_mod_ac_expr(phi.rotatedEq, fmas2)))

  private def same_eq(eq1: Expr, eq2: Expr): Boolean =
    eq1 == eq2 || (eq1.eqp && eq2.eqp && eq1.rotatedEq == eq2)

  /** The old equations followed by those of neweqs that are new (also turned round). */
  def insert_neweqli(oldeqs: List[(Expr, Fmainfo0)], neweqs: List[(Expr, Fmainfo0)]): List[(Expr, Fmainfo0)] =
    oldeqs ::: neweqs.filterNot(n => oldeqs.exists(o => same_eq(o._1, n._1)))

  /** The equations of eqs1 that are not in eqs2 (also turned round). */
  def eqli_newdifference(eqs1: List[(Expr, Fmainfo0)], eqs2: List[(Expr, Fmainfo0)]): List[(Expr, Fmainfo0)] =
    eqs1.filterNot(x => eqs2.exists(y => same_eq(x._1, y._1)))
}
