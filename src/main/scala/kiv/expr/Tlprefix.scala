/*
 * The binary temporal operator Tlprefix over fma1 and fma2, a boolean formula that the printer
 * prepares through prep_tlprefix.
 */
package kiv.expr

import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig

case class Tlprefix(override val fma1 : Expr, override val fma2 : Expr) extends BinaryTLFma {
  // keeps this node when both subformulas are the identical objects
  def BinaryTLFma(nfma1 : Expr, nfma2 : Expr) : BinaryTLFma =
    if ((fma1 eq nfma1) && (fma2 eq nfma2)) this else Tlprefix(nfma1, nfma2)
  /**
   * Answers true for this node, so tests through tlprefixp find it.
   */
  override def tlprefixp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj =
    pe.prep_tlprefix(container, pos, this)
  override def typ : Type = GlobalSig.bool_type
}
