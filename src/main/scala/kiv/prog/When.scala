/*
 * Wraps one program expression as a When node whose type and optional return type are those of the
 * wrapped program.
 */
package kiv.prog

import kiv.expr.PExpr
import kiv.printer.Prepenv
import kiv.printer.Prepobj

case class When(override val prog: PExpr) extends UnaryProg {
  /**
   * Keeps this when nprog is the same object.
   */
  def UnaryProg(nprog: PExpr): UnaryProg = if (prog eq nprog) this else When(nprog)
  def UnaryProg_noeqcheck(nprog : PExpr): UnaryProg = When(nprog)
  override def whenp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_when(container, pos, this)
  def typ = prog.typ
  def optreturntype = prog.optreturntype
}
