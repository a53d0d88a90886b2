package kiv.prog

import kiv.expr.{Expr, PExpr, Type}
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig.unit_type

/**
 * A program with an optional label, an optional action, assertions and an optional body. Without a
 * body it stands alone as a statement of unit type.
 */
case class Annotated(override val optlabel : Option[String], override val optaction : Option[Expr],
                     override val assertionlist : List[Assertion], override val optProg : Option[PExpr]) extends Prog {
  override def annotatedp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_annotated(container, pos, this)
  def typ : Type = if (optProg.isEmpty) unit_type else optProg.get.typ
  def optreturntype : Option[Type] = if (optProg.isEmpty) None else optProg.get.optreturntype
}
