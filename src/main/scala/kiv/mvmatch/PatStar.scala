// -------------------------------------------------------------------
// - PATTERN MATCHING: Pattern expressions and patterns               -
//-------------------------------------------------------------------

package kiv.mvmatch

import kiv.util._
import kiv.expr.Type
import kiv.printer.{Prepobj, Prepenv}
import kiv.signature.GlobalSig

/** Star pattern over a formula pattern; always of boolean type. */
case class PatStar(override val patfma: PatExpr) extends KivType with PatExpr {
  /**
   * The type is always boolean, whatever the wrapped pattern's type; patfma is never consulted
   * here.
   */
  override def typ = GlobalSig.bool_type
  override def prep(container:Any, pos:Int, pe:Prepenv): Prepobj = pe.prep_patstar(container, pos, this)
  /**
   * Identifies this node as a star pattern.
   */
  override def patstarp: Boolean = true
}
