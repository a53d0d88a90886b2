/*
 * Removes numeric-expression wrappers from the right-hand side of an assignment. The same
 * assignment is returned when the rewritten term is the identical object.
 */
package kiv.expr

import kiv.prog._

trait RemnumexprAssign { this: Assign =>

  def remnumexpr : Assign = this match {
    case Asg(vr, term) =>
      val sterm = term.remnumexpr
      if(term eq sterm) this
      else Asg(vari,sterm)
    // An Rasg has no term to rewrite here, so it is returned untouched.
    case _: Rasg => this
    case Casg(vr, chooseterm) =>
      val sterm = chooseterm.remnumexpr
      if(chooseterm eq sterm) this
      else Casg(vari,sterm)
  }

}
