/*
 * Runs a program under a list of exception handlers; type and return type come only from the
 * protected program.
 */
package kiv.prog

import kiv.expr._
import kiv.printer.Prepenv

case class TryCatch(override val prog:PExpr, override val handlers:List[ExceptionHandler]) extends Prog {
  override def prep(container:Any,pos:Int,pe:Prepenv) = pe.prep_trycatch(container,pos,this)
  override def trycatchp = true
  def typ = prog.typ
  def optreturntype = prog.optreturntype
}
