/*
 * Pattern node for two subpattern formulas whose type is fixed to boolean, whose printing is
 * handed to the printer environment, and which answers true to pattlprefixp.
 */
package kiv.mvmatch

import kiv.expr.Type
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig.bool_type
import kiv.util.KivType

case class PatTlprefix(override val patfma1: PatExpr, override val patfma2: PatExpr) extends KivType with PatExpr {
  override def typ: Type = bool_type
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = {
    pe.prep_pattlprefix(container, pos, this)
  }
  override def pattlprefixp: Boolean = true
}
