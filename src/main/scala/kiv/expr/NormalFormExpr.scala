/*
 * Turns a formula into prenex form and then into conjunctive normal form, working on this
 * expression through the Expr self-type. prenex pushes negations past quantifiers, rewrites Imp
 * and Equiv into Con, Dis and Neg, and uses shift to move quantifiers out of Con and Dis operands.
 * cnf runs prenex first, then dropquantifiers strips the leading universal quantifiers, and then
 * rewrites the quantifier-free rest. Unmatched shapes, existentials left at the front, forbidden
 * variables and variable capture all throw Basicfuns.fail.
 */
package kiv.expr

import kiv.util._
import FormulaPattern._

trait NormalFormExpr {
  self: Expr =>
  def prenex: Expr = prenex(this)

  def cnf: Expr = cnf(dropquantifiers(prenex(this), Nil))

  def cnf(forbiddenquants: List[Xov]): Expr = cnf(dropquantifiers(prenex(this), forbiddenquants))

  private def prenex(expr: Expr): Expr =
    expr match {
      case All(vl, fma) => new All(vl, prenex(fma))
      case Ex(vl, fma) => new Ex(vl, prenex(fma))
      case Neg(Neg(fma)) => prenex(fma)
      case Neg(All(vl, fma)) => new Ex(vl, prenex(Neg(fma)))
      case Neg(Ex(vl, fma)) => new All(vl, prenex(Neg(fma)))
      case Neg(fma) => Neg(prenex(fma))
      // Imp becomes Dis before recursion, so shift only ever sees Con and Dis.
      case Imp(lft, rgt) => prenex(Dis(Neg(lft), rgt))
      case Equiv(lft, rgt) => prenex(Con(Imp(lft, rgt), Imp(rgt, lft)))
      case Con(phi, psi) => shift(Con(prenex(phi), prenex(psi)))
      case Dis(phi, psi) => shift(Dis(prenex(phi), prenex(psi)))
      case Ap(f, t) => new Ap(f, t)
      case True() => True()
      case False() => False()
      case _ => throw Basicfuns.fail
    }

  private def cnf(expr: Expr): Expr =
    expr match {
      case Neg(Neg(fma)) => cnf(fma)
      case Neg(Con(x, y)) => cnf(Dis(Neg(x), Neg(y)))
      case Neg(Dis(x, y)) => cnf(Con(Neg(x), Neg(y)))
      case Neg(Imp(x, y)) => cnf(Con(x, Neg(y)))
      // Both directions of the equivalence are negated separately, and the resulting disjunction
      // is later distributed by dist.
      case Neg(Equiv(x, y)) => cnf(Dis(Neg(Imp(x, y)), Neg(Imp(y, x))))
      case Con(phi, psi) => Con(cnf(phi), cnf(psi))
      // Both sides are already in CNF, so the disjunction is spread over their conjuncts.
      case Dis(phi, psi) => dist(cnf(phi), cnf(psi))
      case Imp(x, y) => cnf(Dis(Neg(x), y))
      case Equiv(x, y) => cnf(Con(Imp(x, y), Imp(y, x)))
      case Ap(f, t) => new Ap(f, t)
      case True() => True()
      case False() => False()
      case _ => throw Basicfuns.fail
    }

  // distributes a disjunction over the conjuncts of both sides
  private def dist(e1: Expr, e2: Expr) =
    // Pairs every element of e1.split_conjunction with every element of e2.split_conjunction; for
    // example, 2 and 3 elements give 6 Dis terms joined under Con.
    Con((for (a <- e1.split_conjunction; b <- e2.split_conjunction) yield Dis(a, b)))

  private def dropquantifiers(expr: Expr, forbiddenquants: List[Xov]): Expr =
    expr match {
      case All(vl, fm) =>
        // Throws if any bound variable is in forbiddenquants; otherwise recurses into nested All
        // until the first non-quantifier.
        if (vl.intersect(forbiddenquants).nonEmpty) throw Basicfuns.fail
        dropquantifiers(fm, forbiddenquants)
      // cnf has no quantifier case, so an existential cannot be kept and throws here.
      case Ex(_, _) => throw Basicfuns.fail
      case _ => expr
    }

  // moves quantifiers of the operands of a conjunction or disjunction outwards
  private def shift(expr: Expr): Expr =
    expr match {
      // Both operands must have the same quantifier, and a variable bound on only one side must
      // not be free on the other, e.g. All x.p(x) and All x.q(x) merge under one All.
      case Con(All(vl, fm), All(vl2, fm2)) if !varsinfree(vl.diff(vl2), fm2) && !varsinfree(vl2.diff(vl), fm) =>
        new All(Primitive.distinct_eq(vl ::: vl2), shift(Con(fm, fm2)))
      case Con(e1, e2) => shift(e1, e2, Con)
      case Dis(Ex(vl, fm), Ex(vl2, fm2)) if !varsinfree(vl.diff(vl2), fm2) && !varsinfree(vl2.diff(vl), fm) =>
        new Ex(Primitive.distinct_eq(vl ::: vl2), shift(Dis(fm, fm2)))
      case Dis(e1, e2) => shift(e1, e2, Dis)
      case _ => expr
    }

  /**
   * Pulls quantifiers out one at a time, putting the left operand's quantifier outermost. Each
   * case throws if a bound variable is free in the other operand, because pulling it out would
   * capture that occurrence.
   */
  private def shift(e1: Expr, e2: Expr, ConOrDis: BinaryOperatorAp): Expr = {
    assert(ConOrDis == Con || ConOrDis == Dis)
    (e1, e2) match {
      case (All(vl, fm), All(vl2, fm2)) =>
        if (varsinfree(vl, fm2) || varsinfree(vl2, fm))
          throw Basicfuns.fail
        else
          new All(vl ::: vl2, shift(ConOrDis(fm, fm2)))
      case (All(vl, fm), Ex(vl2, fm2)) =>
        if (varsinfree(vl, fm2) || varsinfree(vl2, fm))
          throw Basicfuns.fail
        else
          new All(vl, new Ex(vl2, shift(ConOrDis(fm, fm2))))
      case (All(vl, fm), psi) =>
        if (varsinfree(vl, psi))
          throw Basicfuns.fail
        else
          new All(vl, shift(fm, psi, ConOrDis))
      case (Ex(vl, fm), Ex(vl2, fm2)) =>
        if (varsinfree(vl, fm2) || varsinfree(vl2, fm))
          throw Basicfuns.fail
        else
          new Ex(vl ::: vl2, shift(ConOrDis(fm, fm2)))
      case (Ex(vl, fm), All(vl2, fm2)) =>
        if (varsinfree(vl, fm2) || varsinfree(vl2, fm))
          throw Basicfuns.fail
        else
          new Ex(vl, new All(vl2, shift(ConOrDis(fm, fm2))))
      case (Ex(vl, fm), psi) =>
        if (varsinfree(vl, psi))
          throw Basicfuns.fail
        else
          new Ex(vl, shift(fm, psi, ConOrDis))
      case (phi, Ex(vl2, fm2)) =>
        if (varsinfree(vl2, phi))
          throw Basicfuns.fail
        else
          new Ex(vl2, shift(phi, fm2, ConOrDis))
      case (phi, All(vl2, fm2)) =>
        if (varsinfree(vl2, phi))
          throw Basicfuns.fail
        else
          new All(vl2, shift(phi, fm2, ConOrDis))
      // Neither operand starts with a quantifier, so the connective is rebuilt unchanged.
      case (phi, psi) => ConOrDis(phi, psi)
    }
  }

  private def varsinfree(vars: List[Expr], expr: Expr): Boolean = vars match {
    case Nil => false
    // Every entry must be an Xov, otherwise this throws; returns true as soon as one is free in
    // expr.
    case (v : Xov)::rest => expr.free.contains(v) || varsinfree(rest, expr)
    case _ => throw Basicfuns.fail
  }

}
