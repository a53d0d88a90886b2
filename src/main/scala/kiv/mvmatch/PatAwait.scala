/*
 * Pattern for an await statement that wraps one simple boolean pattern expression, hands printing
 * to Prepenv, and is typed as unit.
 */
package kiv.mvmatch

import kiv.expr.Type
import kiv.printer.{Prepobj, Prepenv}
import kiv.signature.GlobalSig
import kiv.util.{KivType}

// Statements

case class PatAwait(override val patsimplebxp: PatExpr) extends KivType with PatProg {
  override def prep(container:Any, pos:Int, pe:Prepenv): Prepobj = pe.prep_patawait(container, pos, this)

  def typ: Type = GlobalSig.unit_type
  override def patawaitp: Boolean = true
}
