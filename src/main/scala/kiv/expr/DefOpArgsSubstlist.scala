/*
 * Collects operations from the substituted terms only; the replaced variables add nothing.
 */
package kiv.expr

import kiv.util.Primitive._
import kiv.instantiation._
import kiv.spec._

trait DefOpArgsSubstlist {
   self : Substlist =>

  def dfops(dops: List[AnyDefOp]): List[AnyDefOp] =
    adjoinmap(((x : Expr, y : List[AnyDefOp]) => x.dfops(y)), sutermlist, dops) 

}
