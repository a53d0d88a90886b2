/*
 * Boolean temporal formula node over one subformula; snxp flags it, and prep_snx on the Prepenv
 * prints it.
 */
package kiv.expr

import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig

case class Snx(override val fma : Expr) extends UnaryLTLFma {
  def UnaryTLFma(nfma : Expr) : UnaryTLFma = UnaryLTLFma(nfma)
  /**
   * Returns this when nfma is the identical reference, so an unchanged rebuild allocates nothing.
   */
  def UnaryLTLFma(nfma : Expr) : UnaryLTLFma = if (fma eq nfma) this else Snx(nfma)
  override def snxp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = 
    pe.prep_snx(container, pos, this)
   override def typ : Type = GlobalSig.bool_type
}
