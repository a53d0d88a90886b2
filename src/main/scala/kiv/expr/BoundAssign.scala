/*
 * Binds procedure calls in an assignment's right-hand side to the context cx, and returns the
 * assignment itself when nothing changed.
 */
package kiv.expr

import kiv.prog._

trait BoundAssign { this: Assign =>
  def bound_assign(cx: Expr): Assign = this match {
    case Asg(name, term) =>
      val sterm = term.bound_pexpr(cx)
      if (term eq sterm) this else Asg(name, sterm)

    case Rasg(_) => this

    case Casg(vari, term) =>
      val sterm = term.bound_expr(cx)
      if(term eq sterm) this else Casg(vari, sterm)
  }
}
