/*
 * Pex holds one formula as a boolean CTL formula; rebuilding with the identical formula returns
 * this, any other formula yields a new Pex.
 */
package kiv.expr

import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig

case class Pex(override val fma : Expr) extends CTLFma {
  def UnaryTLFma(nfma : Expr) : UnaryTLFma = CTLFma(nfma)
  def CTLFma(nfma : Expr) : CTLFma =
    if (fma eq nfma) this else Pex(nfma)
  override def pexp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj =
    pe.prep_pex(container, pos, this)
  override def typ : Type = GlobalSig.bool_type
}
