/*
 * A boolean-typed pattern expression that wraps one pattern formula and hands its printing to the
 * printer's patwnx preparation.
 */
package kiv.mvmatch

import kiv.expr.Type
import kiv.signature._
import kiv.printer
import kiv.util.KivType

case class PatWnx(override val patfma:PatExpr) extends KivType with PatExpr {
  /**
   * Always the boolean type, whatever type the wrapped pattern has.
   */
  override def typ:Type = GlobalSig.bool_type
  override def prep(container:Any, pos:Int, pe:printer.Prepenv):printer.Prepobj = pe.prep_patwnx(container, pos, this)
  override def patwnxp:Boolean = true
}
