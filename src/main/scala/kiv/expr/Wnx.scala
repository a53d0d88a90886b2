/*
 * Boolean temporal formula node over one subformula; wnxp flags it, and prep_wnx on the Prepenv
 * prints it.
 */
package kiv.expr

import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig

case class Wnx(override val fma : Expr) extends UnaryLTLFma {
  def UnaryTLFma(nfma : Expr) : UnaryTLFma = UnaryLTLFma(nfma)
  /**
   * Reuses this when nfma is the same reference; otherwise it wraps nfma in a fresh Wnx.
   */
  def UnaryLTLFma(nfma : Expr) : UnaryLTLFma = if (fma eq nfma) this else Wnx(nfma)
  override def wnxp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = 
    pe.prep_wnx(container, pos, this)
   override def typ : Type = GlobalSig.bool_type
}
