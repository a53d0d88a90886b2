/*
 * A pattern expression built from a program pattern, a formula pattern and an exception-list
 * pattern, always typed boolean.
 */
package kiv.mvmatch

import kiv.expr.Type
import kiv.printer.Prepenv
import kiv.printer.Prepobj
import kiv.signature.GlobalSig
import kiv.util._



case class PatBoxe(override val patprog: PatPExpr, override val patfma: PatExpr,
                   override val patexceptions: PatEsl) extends KivType with PatExpr {
  /**
   * The type is fixed and ignores the types of all three component patterns.
   */
  override def typ: Type = GlobalSig.bool_type
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_patbox(container, pos, this)
  /**
   * Always returns true, so callers can tell this pattern node from other PatExpr kinds.
   */
  override def patboxp: Boolean = true
}
