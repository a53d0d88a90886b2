/*
 * Pattern expression holding two pattern formulas, always typed boolean, which reports true from
 * its own kind test.
 */
package kiv.mvmatch

import kiv.expr.Type
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig
import kiv.util.KivType

case class PatSustains(override val patfma1: PatExpr, override val patfma2: PatExpr) extends KivType with PatExpr {
  override def typ: Type = GlobalSig.bool_type

  /**
   * Printing is handed to the environment's dedicated routine for this node.
   */
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_patsustains(container, pos, this)

  override def patsustainsp: Boolean = true
}
