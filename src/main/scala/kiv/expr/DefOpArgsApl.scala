/*
 * Collects the defined operations used in a procedure's actual parameters by threading dops
 * through the value parameters, then the var parameters, then the out parameters.
 */
package kiv.expr

import kiv.util.Primitive._
import kiv.prog._
import kiv.spec._

trait DefOpArgsApl {
   self : Apl =>

  def dfops(dops: List[AnyDefOp]): List[AnyDefOp] =
    adjoinmap(((x: Expr, y: List[AnyDefOp]) => x.dfops(y)),
              aoutparams, 
              adjoinmap(((x: Expr, y: List[AnyDefOp]) => x.dfops(y)), 
                        avarparams, 
                        adjoinmap(((x: PExpr, y: List[AnyDefOp]) => x.dfops(y)), 
                                  avalueparams, 
                                  dops ) ) ) 

}
