/*
 * Rewrites the term of an Asg or Casg with calls_to_choose, returning the same assignment when the
 * term is unchanged; Rasg is left alone.
 */
package kiv.prog

import kiv.expr.Xov

trait CallstoChooseAssign
{ self:Assign =>
  def calls_to_choose (ps: List[(Proc,Xov)]) : Assign =
    this match{
    case Asg(vari,term) =>
      val sterm=term.calls_to_choose(ps)
      if(term eq sterm) this else Asg(vari,sterm)
    case _:Rasg => this
    case Casg(vari,term) =>
      val sterm=term.calls_to_choose(ps)
      if(term eq sterm) this else Casg(vari,sterm)}
}
