/*
 * Boolean temporal formula node over one subformula; evp flags it, and prep_ev on the Prepenv
 * prints it.
 */
package kiv.expr

import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig

case class Ev(override val fma : Expr) extends UnaryLTLFma {
  def UnaryTLFma(nfma : Expr) : UnaryTLFma = UnaryLTLFma(nfma)
  /**
   * Reuses this when nfma is the same reference; otherwise it wraps nfma in a fresh Ev.
   */
  def UnaryLTLFma(nfma : Expr) : UnaryLTLFma = if (fma eq nfma) this else Ev(nfma)
  override def evp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = 
    pe.prep_ev(container, pos, this)
   override def typ : Type = GlobalSig.bool_type
}
