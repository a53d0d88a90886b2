/*
 * Collects a substitution's variables. vrs adds the variables of every term in sutermlist and
 * joins suvarlist with them, while vrs_sutermlist adds only the terms' variables.
 */
package kiv.expr

import kiv.instantiation.Substlist
import kiv.util.Primitive._

trait VarsSubstlist {self : Substlist =>

  def vrs(vars: List[Xov]): List[Xov] =
    detunion_eq( copy_list(suvarlist) ,
                 adjoinmap( (x : Expr, l : List[Xov]) => x.vrs(l), sutermlist, vars) )

    def vrs_sutermlist(vars: List[Xov]): List[Xov] =
      adjoinmap( (x:Expr, l:List[Xov]) => x.vrs(l), sutermlist, vars)

} //VarsSubstlist
