/*
 * Wraps a formula pattern as a boolean-typed pattern expression that the printing environment
 * handles through prep_patalw and that patalwp identifies.
 */
package kiv.mvmatch

import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig
import kiv.util.KivType

case class PatAlw(override val patfma: PatExpr) extends KivType with PatExpr {

    /**
     * The type is boolean whatever the type of patfma.
     */
    override def typ: Type = GlobalSig.bool_type

    override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj =
      pe.prep_patalw(container, pos, this)
    override def patalwp: Boolean = true
  }
