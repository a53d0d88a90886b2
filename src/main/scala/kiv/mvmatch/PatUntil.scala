/*
 * Pattern expression holding two sub-patterns; its type is always the global boolean type, and
 * printing is passed to the environment's prep_patuntil with this node.
 */
package kiv.mvmatch

import kiv.expr.Type
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig
import kiv.util.KivType

case class PatUntil(override val patfma1 : PatExpr, override val patfma2 : PatExpr) extends KivType with PatExpr {
  override def typ: Type = GlobalSig.bool_type
  override def prep(container : Any, pos : Int, pe : Prepenv): Prepobj = pe.prep_patuntil(container, pos, this)
  /**
   * Answers true here, so code holding a plain PatExpr can recognise this node kind through the
   * flag.
   */
  override def patuntilp = true
}
