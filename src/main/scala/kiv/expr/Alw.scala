/*
 * Boolean temporal formula node over one subformula; alwp flags it, and prep_alw on the Prepenv
 * prints it.
 */
package kiv.expr

import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig

case class Alw(override val fma : Expr) extends UnaryLTLFma {
  def UnaryTLFma(nfma : Expr) : UnaryTLFma = UnaryLTLFma(nfma)
  /**
   * Returns this when nfma is the identical reference, so an unchanged rebuild allocates nothing.
   */
  def UnaryLTLFma(nfma : Expr) : UnaryLTLFma = if (fma eq nfma) this else Alw(nfma)
  override def alwp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = 
    pe.prep_alw(container, pos, this)
   override def typ : Type = GlobalSig.bool_type
}
