/*
 * Rewrites the initialising term of a Vardecl and returns the declaration itself when the term is
 * unchanged; an Rvardecl is always returned untouched.
 */
package kiv.expr

import kiv.prog.{Vardecl, Vdecl, Rvardecl}

trait RemnumexprVdecl { this : Vdecl =>

  def remnumexpr : Vdecl = {
    this match {
      case Vardecl(_, term) => {
        val sterm = term.remnumexpr
        if(term eq sterm) this else Vardecl(vari,sterm)
      }
      case _: Rvardecl => this
    }
  }
}
