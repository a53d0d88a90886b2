/*
 * Wraps a pattern expression in a boolean-typed pattern node that has its own printing hook.
 */
package kiv.mvmatch

import kiv.printer.{Prepobj, Prepenv}
import kiv.signature.GlobalSig
import kiv.util.KivType

case class PatEv(override val patfma : PatExpr) extends KivType with PatExpr {

  override def typ = GlobalSig.bool_type
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_patev(container, pos, this)
  /**
   * Answers true for every PatEv instance.
   */
  override def patevp = true

}
