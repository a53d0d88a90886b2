package kiv.mvmatch

import kiv.expr.Type
import kiv.signature.GlobalSig
import kiv.util.KivType

/* [x =] return-body: the result of body, assigned to x if given */
case class PatReturnAsg(override val patoptXov : Option[PatPExpr], override val patbody : PatPExpr) extends KivType with PatProg {
  def typ : Type = GlobalSig.unit_type
}
