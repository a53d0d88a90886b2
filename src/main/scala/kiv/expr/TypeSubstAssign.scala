/*
 * Substitutes types in the assigned variable and, for Asg and Casg, in the right-hand term, always
 * building a new assignment.
 */
package kiv.expr

import kiv.prog._

trait TypeSubstAssign { this: Assign =>

  def tysubst(tysub: Map[TyOv, Type]): Assign = this match {
    case Asg(vari, term) => Asg(vari.tysubst_xov(tysub), term.tysubst(tysub))
    case Rasg(vari) => Rasg(vari.tysubst_xov(tysub))
    case Casg(vari, chooseterm) => Casg(vari.tysubst_xov(tysub), chooseterm.tysubst(tysub))
  }

}
