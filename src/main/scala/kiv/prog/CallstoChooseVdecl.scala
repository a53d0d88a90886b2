/*
 * Rewrites the initial term of a Vardecl, reusing the declaration if unchanged; Rvardecl passes
 * through.
 */
package kiv.prog

import kiv.expr.Xov

trait CallstoChooseVdecl
{ self:Vdecl =>
  def calls_to_choose (ps: List[(Proc,Xov)]) : Vdecl =
    this match{
    case Vardecl(vari,term) =>
      val sterm=term.calls_to_choose(ps)
      if(term eq sterm) this else Vardecl(vari,sterm)
    case _:Rvardecl => this}
}
