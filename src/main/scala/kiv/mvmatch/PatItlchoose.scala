package kiv.mvmatch

import kiv.expr.Type
import kiv.util.KivType

/* choose* vl with bxp in prog ifnone prog2 */
case class PatItlchoose(override val patchoosevl : PatVl, override val patsimplebxp : PatExpr, override val patprog : PatPExpr, override val patprog2 : PatPExpr) extends KivType with PatProg {
  override def patitlchoosep = true
  def typ : Type = patprog.typ
}
