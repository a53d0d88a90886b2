/*
 * Pattern of the ||s composition of two programs; unit-typed, not taking either program's type.
 */
package kiv.mvmatch

import kiv.expr.Type
import kiv.signature.GlobalSig
import kiv.util.KivType

/* prog1 ||s prog2 */
case class PatSpar(override val patprog1 : PatPExpr, override val patprog2 : PatPExpr) extends KivType with PatProg {
  override def patsparp = true
  def typ : Type = GlobalSig.unit_type
}
