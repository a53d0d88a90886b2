/*
 * Marks a wrapped program as one atomic step with a mover type and a simplebxp expression; typing
 * comes from that program.
 */
package kiv.prog

import kiv.expr._
import kiv.printer.Prepenv
import kiv.printer.Prepobj

case class Atomic(override val movertype:AtomicMoverType,override val simplebxp:Expr,override val prog:PExpr) extends Prog {
  override def atomicp = true
  override def prep(container:Any,pos:Int,pe:Prepenv) : Prepobj = pe.prep_atom(container,pos,this)
  def typ = prog.typ
  def optreturntype = prog.optreturntype
}
