package kiv.mvmatch

import kiv.expr.Type
import kiv.signature.GlobalSig
import kiv.util.KivType

/* [PL fma]: a formula as a step */
case class PatExprprog(override val patfma : PatExpr) extends KivType with PatProg {
  override def patexprprogp = true
  def typ : Type = GlobalSig.unit_type
}
