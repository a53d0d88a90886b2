/*
 * Turns an expression into a program statement whose type is always unit and which never has a
 * return type.
 */
package kiv.prog

import kiv.expr._
import kiv.signature._
import kiv.printer.Prepenv

case class Exprprog(override val fma:Expr) extends Prog {
  override def exprprogp = true
  override def prep(container:Any,pos:Int,pe:Prepenv) = pe.prep_exprprog(container,pos,this)

  def typ = GlobalSig.unit_type
  def optreturntype : Option[Type] = None
}
