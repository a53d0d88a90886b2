package kiv.prog

import kiv.expr.Expr

trait SubstTermVdecl { this: Vdecl =>
  // Only the initial term is substituted; the declared variable is always kept.
  def subst_trm(cterm: Expr, sterm: Expr): Vdecl = this match {
    case Vardecl(vari, term) =>
      val strm = term.subst_trm(cterm, sterm)
      if (term eq strm) this else Vardecl(vari, strm)
    case _: Rvardecl => this
  }
}
