/*
 * Collects a call's variables. Value parameters go onto vars first, then var parameters, then out
 * parameters, and each element's vrs extends the list.
 */
package kiv.expr

import kiv.prog._
import kiv.util.Primitive._

trait VarsApl {self : Apl => 
  def vrs(vars : List[Xov]): List[Xov] =
    adjoinmap ((x : Expr, l:List[Xov]) => x.vrs(l), self.aoutparams, 
               adjoinmap ((y : Expr, lst : List[Xov]) => y.vrs(lst), self.avarparams, 
                    adjoinmap ((z : PExpr, lstp : List[Xov]) => z.vrs(lstp), self.avalueparams, vars)))
}//VarsApl
