/*
 * Adds the type constructors used in a type. Function and tuple types recurse into their parts, a
 * type application adds its arguments and then its constructor, and type variables add nothing.
 */
package kiv.signature

import kiv.expr._

trait CurrentsigType {
  self : Type =>

  def cursig(sht : Currentsig) : Currentsig = self match {
    case Funtype(tys, ty) => Currentsig.cursig_list((x : Type, cs : Currentsig) => x.cursig(cs), ty :: tys, sht)
    case Tupletype(tys) => Currentsig.cursig_list((x : Type, cs : Currentsig) => x.cursig(cs), tys, sht)
    case TyAp(tyco, typeargs) => Currentsig.cursig_adjoin(tyco.tycosym, tyco, Currentsig.cursig_list((x : Type, cs : Currentsig) => x.cursig(cs), typeargs, sht))
    case TyOv(tysym) => sht
  }
}
