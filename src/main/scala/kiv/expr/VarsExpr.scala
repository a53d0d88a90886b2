/*
 * Collects an expression's variables by passing an accumulator list through each subterm's vrs,
 * leaving out those bound by All, Ex and Lambda. varsSet turns the result into a set of symbols.
 */
package kiv.expr

import kiv.util.Destrfuns._
import kiv.util.Primitive._

import scala.collection.mutable.HashSet

trait VarsExpr {self : Expr =>

  def vrs(vars : List[Xov]) : List[Xov]=
    this match {
      // Instantiation operators contribute no variables.
      case iop : InstOp => vars
      // An old-value variable records its underlying variable vari, not the OldXov itself.
      case oxov : OldXov => adjoin_eq(oxov.vari,vars)
      case x : Xov => adjoin_eq(x, vars)
      case Ap(f, tl) =>
        adjoinmap ((x : Expr, l : List[Xov]) => x.vrs(l), tl, f.vrs(vars))
      case All(vl, f) =>
        // The body is collected from an empty list, so removing the bound vl cannot also remove
        // occurrences already in vars. The rest is then unioned into vars.
        det_nrunion_eq(destrdifference_eq(f.vrs(List()), vl), vars)
      case Ex(vl, f) =>
        det_nrunion_eq(destrdifference_eq(f.vrs(List()), vl), vars)
      case Lambda(vl, le) =>
        det_nrunion_eq(destrdifference_eq(le.vrs(List()), vl), vars)
      // For modal program formulas, the program is collected before the formula, and the exception
      // formulas come last.
      case Boxe(p, f, exceptions) =>
        val expr_vars = f.vrs(p.vrs(vars))
        Vars.exceptions_vrs(expr_vars, exceptions)
      case Diae(p, f, exceptions) =>
        val expr_vars = f.vrs(p.vrs(vars))
        Vars.exceptions_vrs(expr_vars, exceptions)
      case Sdiae(p, f, exceptions) =>
        val expr_vars = f.vrs(p.vrs(vars))
        Vars.exceptions_vrs(expr_vars, exceptions)
      case Rgbox0(vl, rely, guar, inv, p, f, exceptions) =>
        // The order is the variable list vl, then rely, guarantee, invariant, program and formula.
        val expr_vars = f.vrs(p.vrs(inv.vrs(guar.vrs(rely.vrs(adjoinmap ((x : Expr, l : List[Xov]) => x.vrs(l), vl, vars))))))
        Vars.exceptions_vrs(expr_vars, exceptions)
      case Rgdia0(vl, rely, guar, inv, run, p, f, exceptions) =>
        val expr_vars = f.vrs(p.vrs(run.vrs(inv.vrs(guar.vrs(rely.vrs(adjoinmap ((x : Expr, l : List[Xov]) => x.vrs(l), vl, vars)))))))
        Vars.exceptions_vrs(expr_vars, exceptions)
      case Laststep => vars
      case LastExc(_) => vars
      case Prime(v) => v.vrs(vars)
      case Dprime(v) => v.vrs(vars)
      case Alw(f) => f.vrs(vars)
      case Star(f) => f.vrs(vars)
      case Ev(f) => f.vrs(vars)
      case Until(f1, f2) => f2.vrs(f1.vrs(vars))
      // Unlike Until, the second operand is collected before the first, which changes the order of
      // the resulting list.
      case Unless(f1, f2) => f1.vrs(f2.vrs(vars))
      case Sustains(f1, f2) => f1.vrs(f2.vrs(vars))
      case Snx(f) => f.vrs(vars)
      case Wnx(f) => f.vrs(vars)
      case Tlprefix(f, g) => g.vrs(f.vrs(vars))
      case Pall(f) => f.vrs(vars)
      case Pex(f) => f.vrs(vars)
      case Numexpr(f) => f.vrs(vars)
      case Blocked => vars
      case Varprogexpr(vl, p) => p.vrs(adjoinmap ((x : Expr, l : List[Xov]) => x.vrs(l), vl, vars))
    }//match

  def varsSet : HashSet[Symbol] = {
      val hs = new HashSet[Symbol]()
      this.vrs(List()).foreach(x => hs += x.xovsym)
      hs
  }

}//class
