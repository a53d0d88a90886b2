/*
 * Program throwing exception op; loaded throws get unit as typ, and there is never a return type.
 */
package kiv.prog

import kiv.expr._
import kiv.printer.Prepenv

case class Throw0(override val op:Op,override val typ:Type) extends Prog {
  override def prep(container:Any,pos:Int,pe:Prepenv) = pe.prep_throw(container,pos,this)
  override def throwp = true
  def optreturntype : Option[Type] = None
}
