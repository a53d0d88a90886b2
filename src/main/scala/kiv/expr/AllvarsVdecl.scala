/*
 * Adjoins the declared variable, then walks its initializing term if the declaration has one.
 */
package kiv.expr

import kiv.util._
import kiv.prog._

trait AllvarsVdecl  {
self: Vdecl =>

  def allvrs(vars: List[Xov]): List[Xov] = self match {
    case Vardecl(vari, term) => term.allvrs(Primitive.adjoin_eq(vari, vars))
    case Rvardecl(vari) => Primitive.adjoin_eq(vari, vars)
  }
}
