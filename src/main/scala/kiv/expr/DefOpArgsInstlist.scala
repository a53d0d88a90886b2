/*
 * Collects operations from the terms of the substitution map, visiting its values and not its
 * keys.
 */
package kiv.expr

import kiv.util.Primitive._
import kiv.instantiation._
import kiv.spec._

trait DefOpArgsInstlist {
   self : Instlist =>

  def dfops(dops: List[AnyDefOp]): List[AnyDefOp] = {
    val sutermlist = subst.values.toList
    adjoinmap (((x : Expr, y : List[AnyDefOp]) => x.dfops(y)), sutermlist, dops) 
  }

}
