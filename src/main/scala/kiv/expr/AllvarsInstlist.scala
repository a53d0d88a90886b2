/*
 * Splits subst into variable and term lists, walks the terms, then joins a copied variable list
 * via detunion_eq.
 */
package kiv.expr

import kiv.util._
import kiv.instantiation._

trait AllvarsInstlist  {
  self: Instlist =>

  def allvrs(vars: List[Xov]): List[Xov] = {
    val (suvarlist, sutermlist) = Primitive.unzipMap(self.subst)
    Primitive.detunion_eq(Primitive.copy_list(suvarlist),  Primitive.adjoinmap((t:Expr, vl:List[Xov]) => t.allvrs(vl), sutermlist, vars))
  }
}
