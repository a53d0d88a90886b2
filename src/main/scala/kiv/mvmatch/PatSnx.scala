package kiv.mvmatch

import kiv.expr.Type
import kiv.signature._
import kiv.util.KivType

/* The strong next pattern: fma holds in the next state, which exists. */
case class PatSnx(override val patfma:PatExpr) extends KivType with PatExpr {
  override def typ:Type = GlobalSig.bool_type
  override def patsnxp:Boolean = true
}
