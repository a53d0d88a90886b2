/*
 * Wraps a pattern expression as a boolean pattern, flagged by patpexp and printed via Prepenv's
 * prep_patpex.
 */
package kiv.mvmatch

import kiv.util.KivType
import kiv.printer.Prepenv
import kiv.signature.GlobalSig

case class PatPex(override val patfma : PatExpr) extends KivType with PatExpr {
  /**
   * Always boolean, whatever type the wrapped patfma has.
   */
  override def typ = GlobalSig.bool_type
  override def prep(container : Any, pos : Int, pe : Prepenv) = pe.prep_patpex(container, pos, this)
  override def patpexp = true
}
