/*
 * Boolean CTL formula node over one subformula; pallp flags it, and rebuilding goes through
 * CTLFma.
 */
package kiv.expr

import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig

case class Pall(override val fma : Expr) extends CTLFma {
  def UnaryTLFma(nfma : Expr) : UnaryTLFma = CTLFma(nfma)
  def CTLFma(nfma : Expr) : CTLFma =
    // Reference equality lets an unchanged subformula keep this node instead of allocating another
    // Pall.
    if (fma eq nfma) this else Pall(nfma)
      override def pallp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = 
    pe.prep_pall(container, pos, this)
   override def typ : Type = GlobalSig.bool_type
}
