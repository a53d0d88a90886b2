/*
 * Pattern node with seven sub-patterns that flags itself as an rgbox pattern, has boolean type and
 * hands printing to the environment's prep_patrgbox.
 */
package kiv.mvmatch

import kiv.util.KivType
import kiv.expr.Type
import kiv.signature.GlobalSig
import kiv.printer.{Prepobj, Prepenv}

case class PatRgbox0(override val patvl: PatVl, override val patrely: PatExpr, override val patguar: PatExpr, override val patinv: PatExpr,
                    override val patprog: PatPExpr, override val patfma: PatExpr, override val patexceptions:PatEsl) extends KivType with PatExpr {
  override def patrgboxp = true
  /**
   * Fixed as boolean whatever types the sub-patterns have.
   */
  override def typ: Type = GlobalSig.bool_type
  override def prep(container: Any, pos:Int, pe: Prepenv) : Prepobj = pe.prep_patrgbox(container,pos,this)

}
