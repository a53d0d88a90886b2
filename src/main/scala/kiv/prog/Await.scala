/*
 * A program node over one expression. It is always typed unit, has no return type, and is printed
 * through Prepenv.prep_await.
 */
package kiv.prog

import kiv.expr.{Expr,Type}
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig

case class Await(override val simplebxp : Expr) extends Prog {
  override def awaitp = true
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_await(container, pos, this)
  def typ: Type = GlobalSig.unit_type
  def optreturntype : Option[Type] = None
}
