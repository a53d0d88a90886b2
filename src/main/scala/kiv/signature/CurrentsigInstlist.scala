/*
 * Adds an instantiation's symbols to a signature: the types of the type substitution first, then
 * the substituted terms, then the substituted variables, each folded in list order.
 */
package kiv.signature

import kiv.expr._
import kiv.util._
import kiv.instantiation._
import Primitive._

trait CurrentsigInstlist {
  self : Instlist =>

  def cursig(sht : Currentsig) : Currentsig = {
    val (suvarlist, sutermlist) = unzipMap(self.subst)
    val tys = self.tysubst.values.toList
    Currentsig.cursig_list((x : Expr, cs : Currentsig) => x.cursig(cs), suvarlist, Currentsig.cursig_list((x : Expr, cs : Currentsig) => x.cursig(cs),sutermlist,
      Currentsig.cursig_list((x : Type, cs : Currentsig) => x.cursig(cs), tys, sht)))
  }
}
