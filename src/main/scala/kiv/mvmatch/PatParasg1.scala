/*
 * Parallel assignment pattern with only fixed assignment patterns and no meta variable; always
 * unit-typed.
 */
package kiv.mvmatch

import kiv.expr.Type
import kiv.signature.GlobalSig
import kiv.util.KivType

/* x1 := t1, ..., xn := tn */
case class PatParasg1(override val patassignlist1 : List[PatAssign]) extends KivType with PatProg {
  override def patparasg1p = true
  def typ : Type = GlobalSig.unit_type
}
