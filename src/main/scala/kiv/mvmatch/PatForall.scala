/*
 * Pattern program node holding a variable-list pattern, an expression pattern, a body program
 * pattern and an optional flag; printing delegates to the environment.
 */
package kiv.mvmatch

import kiv.expr.Type
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig
import kiv.util.KivType

case class PatForall(override val patforallvl: PatVl,
                     override val patsimplebxp: PatExpr,
                     override val patprog: PatPExpr,
                     override val patoptrgfair: Option[Boolean]) extends KivType with PatProg {
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_patforall(container, pos, this)
  override def patforallp = true
  /**
   * Always the global unit type, whatever the parts hold.
   */
  def typ: Type = GlobalSig.unit_type
}
