/*
 * A labeled program node whose value type and return type come from its optional body program,
 * with printing delegated to the printer's labeled case.
 */
package kiv.prog

import kiv.expr.{Expr, PExpr, Type}
import kiv.instantiation.Substlist
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig.unit_type

case class Labeled3(label: String, override val proc: Proc, override val optaction: Option[Expr], override val substlist : Substlist, override val optProg : Option[PExpr]) extends Prog {
  override def labeledp = true
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_labeled(container, pos, this)
  /**
   * Without a body the node has unit type.
   */
  def typ :Type = if (optProg.isEmpty) unit_type else optProg.get.typ
  def optreturntype = if (optProg.isEmpty) None else optProg.get.optreturntype
}
