/*
 * A return statement with an optional label and value, reporting its value's type as the return
 * type.
 */
package kiv.prog

import kiv.expr.{PExpr, Type}
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig.{typevara, unit_type}

case class ReturnProg(override val returnlabel: Option[String], override val returnexpr : Option[PExpr]) extends Prog {
  override def returnp = true
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_returnprog(container, pos, this)
  def typ :Type = typevara
  /**
   * A bare return gives Some(unit_type), never None.
   */
  def optreturntype : Option[Type] = Some(if (returnexpr.isEmpty) unit_type else returnexpr.get.typ)
}
