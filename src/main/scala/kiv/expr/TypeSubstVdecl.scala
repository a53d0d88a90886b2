/*
 * Substitutes types in the declared variable and, for Vardecl, in its initial term, always
 * building a new declaration.
 */
package kiv.expr

import kiv.prog._

trait TypeSubstVdecl { this: Vdecl =>

  def tysubst(tysub: Map[TyOv, Type]): Vdecl = this match {
    case Vardecl(vari, term) => Vardecl(vari.tysubst_xov(tysub), term.tysubst(tysub))
    case Rvardecl(vari) => Rvardecl(vari.tysubst_xov(tysub))
  }

}
