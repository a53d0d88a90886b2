/*
 * Rewrites a procedure declaration's body and copies the declaration only when the body changed.
 */
package kiv.expr

import kiv.prog.Procdecl

trait RemnumexprProcdecl{this : Procdecl =>

  def remnumexpr : Procdecl = {
    val sprog = prog.remnumexpr
    if(prog eq sprog) this
    else copy(prog = sprog)
  }

}
