package kiv.expr

import kiv.prog._

trait BoundVdecl { this: Vdecl =>
  /**
   Binds every procedure call in the initial value of the declaration to the context cx.
   **/
  def bound_vdecl(cx: Expr): Vdecl = {
    this match {
      // Only a declaration with an initial term can contain a call; Rvardecl comes back unchanged.
      case Vardecl(_, term) =>
        val sterm = term.bound_pexpr(cx)
        if (term eq sterm) this else Vardecl(vari, sterm)

      case Rvardecl(_) => this
    }
  }
}
