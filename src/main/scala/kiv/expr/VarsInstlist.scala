/*
 * Collects an instantiation's variables. vrs adds every substituted term's variables and joins
 * instvarlist with them, while vrs_insttermlist adds only the terms' variables.
 */
package kiv.expr

import kiv.instantiation.Instlist
import kiv.util.Primitive._

trait VarsInstlist {self : Instlist =>

  def vrs(vars: List[Xov]): List[Xov] =
    detunion_eq( copy_list(instvarlist) ,
                 adjoinmap( (x : Expr, l : List[Xov]) => x.vrs(l), subst.values.toList, vars) )

  def vrs_insttermlist(vars: List[Xov]): List[Xov]=
    adjoinmap( (x:Expr, l:List[Xov]) => x.vrs(l), subst.values.toList, vars)
    
} //VarsInstlist
