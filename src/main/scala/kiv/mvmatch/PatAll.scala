/*
 * Pattern expression pairing a variable-list pattern with a body pattern, and printed through
 * Prepenv's prep_patall.
 */
package kiv.mvmatch

import kiv.expr.Type
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig
import kiv.util.KivType

case class PatAll(override val patvl: PatVl, override val patfma: PatExpr) extends KivType with PatExpr {
  override def patallp = true
  override def prep(container:Any,pos:Int,pe:Prepenv): Prepobj = pe.prep_patall(container,pos,this)
  /**
   * The type is fixed to boolean, whatever the body pattern's type.
   */
  override def typ: Type = GlobalSig.bool_type
}
