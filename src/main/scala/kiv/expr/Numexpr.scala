/*
 * Wraps an expression as a number expression that keeps the inner expression's type and prints
 * through prep_numexpr.
 */
package kiv.expr
import kiv.printer.{Prepenv,Prepobj}

case class Numexpr(override val numexpr : Expr) extends Expr {
  override def numexprp = true
  override def prep(container:Any,pos:Int,pe:Prepenv): Prepobj = pe.prep_numexpr(container,pos,this)
  override def typ: Type = numexpr.typ
}
