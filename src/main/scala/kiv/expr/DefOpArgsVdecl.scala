/*
 * Initialized declarations add the operations of their term; random declarations add nothing.
 */
package kiv.expr

import kiv.prog._
import kiv.spec._

trait DefOpArgsVdecl {
   self : Vdecl =>

  def dfops(dops: List[AnyDefOp]) = this match {
    case Vardecl(_, t) =>
      t.dfops(dops)

    case Rvardecl(_) =>
      dops
  }

}
