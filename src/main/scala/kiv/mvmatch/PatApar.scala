/*
 * Pattern for the a-parallel composition; it answers true to pataparp and always has the unit
 * type.
 */
package kiv.mvmatch

import kiv.expr.Type
import kiv.signature.GlobalSig
import kiv.util.KivType

/* prog1 ||a prog2 */
case class PatApar(override val patprog1 : PatPExpr, override val patprog2 : PatPExpr) extends KivType with PatProg {
  override def pataparp = true
  def typ : Type = GlobalSig.unit_type
}
