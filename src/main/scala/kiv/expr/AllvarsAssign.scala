/*
 * Adjoins an assignment's target to the accumulator before walking any right-hand term.
 */
package kiv.expr

import kiv.util._
import kiv.prog._

trait AllvarsAssign  {
self: Assign =>

  def allvrs(vars: List[Xov]): List[Xov] = self match {
    case Asg(vari, term) => term.allvrs(Primitive.adjoin_eq(vari, vars))
    // Only the target counts.
    case Rasg(vari) => Primitive.adjoin_eq(vari, vars)
    // Choose terms are walked like the plain term of Asg.
    case Casg(vari, chooseterm) => chooseterm.allvrs(Primitive.adjoin_eq(vari, vars))
  }
}
