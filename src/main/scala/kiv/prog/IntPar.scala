package kiv.prog

import kiv.expr.{Expr, PExpr, Type}
import kiv.instantiation.Unify
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig

/**
 * Interleaving of prog1 and prog2 with their labels lbl1 and lbl2; fair and precedence select the
 * scheduling.
 */
case class IntPar(override val lbl1 : Expr, override val prog1 : PExpr, override val lbl2 : Expr, override val prog2 : PExpr,
                  override val fair : Boolean, override val precedence : IntParPrecedence) extends Prog {
  override def intparp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_intpar(container, pos, this)
  def typ : Type = GlobalSig.unit_type
  def optreturntype : Option[Type] = Unify.unifyopttype(prog1.optreturntype, prog2.optreturntype, this)
}
