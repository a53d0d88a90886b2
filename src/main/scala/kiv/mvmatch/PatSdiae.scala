/*
 * Pattern expression made of program, formula and exception-list patterns, always typed boolean,
 * with printing preparation left to the given Prepenv.
 */
package kiv.mvmatch

import kiv.printer.Prepenv
import kiv.printer.Prepobj
import kiv.expr.Type
import kiv.signature.GlobalSig
import kiv.util.KivType

case class PatSdiae(override val patprog: PatPExpr, override val patfma: PatExpr, override val patexceptions: PatEsl) extends KivType with PatExpr {
  /**
   * Fixed to the global boolean type, whatever its three parts hold.
   */
  override def typ: Type = GlobalSig.bool_type
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_patsdia(container, pos, this)
}
