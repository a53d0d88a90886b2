package kiv.expr

import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig

/**
 * The temporal formula that the program prog runs over the variables vl.
 */
case class Varprogexpr(override val vl : List[Xov], override val prog : PExpr) extends Expr {
  override def varprogexprp = true
  override def typ : Type = GlobalSig.bool_type
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_varprogexpr(container, pos, this)
}
