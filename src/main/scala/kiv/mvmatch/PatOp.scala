/*
 * Pattern form of an operator: either a concrete Op (PatOp1) or a symbol-named metavariable
 * (Opmv), told apart by patop1p and opmvp.
 */
package kiv.mvmatch

import kiv.expr.Op
import kiv.signature.MVentry
import kiv.util.KivType

sealed abstract class PatOp  extends KivType with ApplyPatMatchPatOp with CompApplyPatMatchPatOp with PatMatchingPatOp with CompPatMatchingPatOp with Pat[Op] {
  def patop1p = false
  def opmvp = false
}
case class PatOp1(rop: Op) extends PatOp {
  override def patop1p = true
  def entrysym = rop.opsym
}

case class Opmv(opmvsym : Symbol) extends PatOp with MVentry
{
  override def opmvp = true
  def entrysym = opmvsym
}
