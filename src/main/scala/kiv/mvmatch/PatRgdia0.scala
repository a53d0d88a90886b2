/*
 * Defines a pattern expression of boolean type that holds eight pattern parts, reports true from
 * patrgdiap, and passes printing to the environment's prep_patrgdia.
 */
package kiv.mvmatch
import kiv.expr._
import kiv.util._
import kiv.printer.Prepenv
import kiv.printer.Prepobj
import kiv.signature.GlobalSig


case class PatRgdia0(override val patvl: PatVl, override val patrely: PatExpr, override val patguar: PatExpr, override val patinv: PatExpr, override val patrun: PatExpr, override val patprog: PatPExpr, override val patfma: PatExpr, override val patexceptions : PatEsl) extends KivType with PatExpr
{
  /**
   * The type is fixed to boolean whatever types the component patterns have.
   */
  override def typ: Type = GlobalSig.bool_type
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = 
    pe.prep_patrgdia(container, pos, this)

  override def patrgdiap : Boolean = true
}
