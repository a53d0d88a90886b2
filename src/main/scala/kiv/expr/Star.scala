/*
 * Boolean unary temporal formula node; starp flags it, and prep_star prints it.
 */
package kiv.expr

import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig

case class Star(override val fma : Expr) extends UnaryTLFma {
  /**
   * Keeps this for an identical nfma reference and otherwise builds a new Star.
   */
  def UnaryTLFma(nfma : Expr) : UnaryTLFma = if (fma eq nfma) this else Star(nfma)
  override def starp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = 
    pe.prep_star(container, pos, this)
   override def typ : Type = GlobalSig.bool_type
}
