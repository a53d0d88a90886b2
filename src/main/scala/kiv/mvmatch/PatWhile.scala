/*
 * Pattern of a while loop; unit-typed, independent of the condition and body types.
 */
package kiv.mvmatch

import kiv.expr.Type
import kiv.signature.GlobalSig
import kiv.util.KivType

/* while bxp do prog */
case class PatWhile(override val patbxp : PatPExpr, override val patprog : PatPExpr) extends KivType with PatProg {
  override def patwhilep = true
  def typ : Type = GlobalSig.unit_type
}
