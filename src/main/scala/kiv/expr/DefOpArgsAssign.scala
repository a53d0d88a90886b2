/*
 * Collects operations from an assignment's right-hand side; random assignments (Rasg) contribute
 * nothing.
 */
package kiv.expr

import kiv.prog._
import kiv.spec._

trait DefOpArgsAssign {
   self : Assign =>

  def dfops(dops: List[AnyDefOp]) = this match {
    case Asg(_, t) =>
      t.dfops(dops)

    case Rasg(_) =>
      dops

    case Casg(_, chooseterm) =>
      chooseterm.dfops(dops)
  }

}
