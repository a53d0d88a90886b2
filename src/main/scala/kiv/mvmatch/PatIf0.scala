package kiv.mvmatch

import kiv.expr.Type
import kiv.util.KivType

/* if bxp then prog1 [else prog2] */
case class PatIf0(override val patbxp : PatPExpr, override val patprog1 : PatPExpr, override val optpatprog2 : Option[PatPExpr]) extends KivType with PatProg {
  override def patifp = true
  def typ : Type = patprog1.typ
}
