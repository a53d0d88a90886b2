package kiv.prog

import kiv.expr.{Expr, Exprfuns}

trait TLLetVdecl { this: Vdecl =>
  /**
   * The equation vari = term that a declaration with an initial term establishes (see TLLet).
   */
  def tl_vardecl2eq: Expr = Exprfuns.mkeq(vari, termAsExpr)
}
