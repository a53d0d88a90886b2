/*
 * Pattern of a counted loop; unit-typed, whatever the types of the body or count patterns.
 */
package kiv.mvmatch

import kiv.expr.Type
import kiv.signature.GlobalSig
import kiv.util.KivType

/* loop prog times cxp */
case class PatLoop(override val patprog : PatPExpr, override val patcxp : PatExpr) extends KivType with PatProg {
  override def patloopp = true
  def typ : Type = GlobalSig.unit_type
}
