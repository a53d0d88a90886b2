/*
 * A boolean-typed pattern expression that holds an optional pattern operator.
 */
package kiv.mvmatch

import kiv.signature.GlobalSig
import kiv.util.KivType

case class PatLastExc(override val patoptop:Option[PatOp]) extends KivType with PatExpr {
  override def typ = GlobalSig.bool_type
  override def patlastexcp = true
}
