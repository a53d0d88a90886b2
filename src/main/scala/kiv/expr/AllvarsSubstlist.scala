/*
 * Walks substitution terms into the accumulator, then joins a copy of suvarlist via detunion_eq.
 */
package kiv.expr

import kiv.util._
import kiv.instantiation._

trait AllvarsSubstlist  {
  self: Substlist =>

  def allvrs(vars: List[Xov]): List[Xov] =
    Primitive.detunion_eq( Primitive.copy_list(self.suvarlist),  Primitive.adjoinmap((t:Expr, vl:List[Xov]) => t.allvrs(vl), self.sutermlist, vars))
}
