/*
 * Wraps a pattern expression as a numeric-expression pattern, taking its type from the wrapped
 * pattern.
 */
package kiv.mvmatch

import kiv.util._
import kiv.printer.Prepobj
import kiv.printer.Prepenv
import kiv.expr.Type

case class PatNumexpr(override val patnumexpr: PatExpr) extends KivType with PatExpr {
  override def patnumexprp: Boolean = true
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_patnumexpr(container, pos, this)
  /**
   * Adds no type of its own; reports the inner pattern's type.
   */
  override def typ : Type = patnumexpr.typ;
}
