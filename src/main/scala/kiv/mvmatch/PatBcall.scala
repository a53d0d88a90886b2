/*
 * Pattern node that pairs a Proc with a PatApl and a PatExpr, and takes its type from the Proc.
 */
package kiv.mvmatch

import kiv.expr.Type
import kiv.printer.{Prepenv, Prepobj}
import kiv.prog.Proc
import kiv.util.KivType

case class PatBcall(proc: Proc, override val patapl: PatApl, override val patcxp: PatExpr) extends KivType with PatProg {
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_patbcall(container, pos: Int, this)

  override def patbcallp: Boolean = true

  /**
   * The type ignores patapl and patcxp and is always proc's resulttype.
   */
  def typ: Type = proc.resulttype

}
