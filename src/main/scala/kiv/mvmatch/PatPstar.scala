/*
 * Pattern of program iteration; unit-typed regardless of the iterated program's type.
 */
package kiv.mvmatch

import kiv.expr.Type
import kiv.signature.GlobalSig
import kiv.util.KivType

/* prog* */
case class PatPstar(override val patprog : PatPExpr) extends KivType with PatProg {
  override def patpstarp = true
  def typ : Type = GlobalSig.unit_type
}
