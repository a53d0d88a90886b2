/*
 * Caches, for each equation, the congruence built from that equation alone and the rules
 * registered while building it, using one shared constants map and its ordering.
 */
package kiv.simplifier

import kiv.congruence._
import kiv.expr.Expr
import kiv.util.Primitive.adjoin_eq
import scala.collection.mutable

final case class CCUtils(private val cc_by_phi: mutable.Map[Expr, (Congruence, List[Csimprule])],
                         constantsMap: ConstantsMap) {
  def ccByPhi(ccEq : Expr) : (Congruence, List[Csimprule]) = {
    // The block runs only on the first request for an equation; later calls return the pair
    // already stored in the mutable map.
    cc_by_phi.getOrElseUpdate(ccEq, {
      var rules : List[Csimprule] = List()
      // Building starts from the empty congruence, so each cached entry reflects only its own
      // equation.
      val cc = Congruence.buildFromCCEqs (Iterator.single(ccEq), constantsMap, Congruence.empty,
        order = ConstOrder.get(constantsMap), registerRule = rule => rules = adjoin_eq(rule, rules))
      (cc, rules)
    })

  }

}
