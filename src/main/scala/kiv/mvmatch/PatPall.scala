/*
 * Wraps one pattern formula as a pattern expression of boolean type and hands its printing to the
 * print environment.
 */
package kiv.mvmatch

import kiv.printer.Prepenv
import kiv.printer.Prepobj
import kiv.signature.GlobalSig.bool_type
import kiv.util.KivType

case class PatPall(override val patfma: PatExpr) extends KivType with PatExpr {
  /**
   * The result is boolean whatever type the wrapped patfma has.
   */
  override def typ = bool_type

	override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_patpall(container, pos, this)

}
