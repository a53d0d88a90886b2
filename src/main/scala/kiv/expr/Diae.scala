/*
 * Boolean-typed node pairing a program with a formula and exception specifications, flagged by
 * diap and printed through prep_dia. Its builders let a rewrite keep this, signal no change by
 * null, or force a new Diae. Prepending a program pairs it with the current one in a Comp.
 */
package kiv.expr

import kiv.prog._
import kiv.printer.Prepenv
import kiv.signature.GlobalSig

case class Diae(override val prog : PExpr, override val fma: Expr, override val exceptions : List[ExceptionSpecification]) extends WPFma
                                                                             with Serializable {
  // keeps this instance when all parts are the identical objects
  def WPFma(rprog: PExpr, rfma: Expr, rex : List[ExceptionSpecification]) : WPFma = if((prog eq rprog) && (fma eq rfma) && (exceptions eq rex)) this else Diae(rprog, rfma, rex)
  /**
   * Builds a new Diae every time, even when all three parts are the same objects.
   */
  def WPFma_noeqcheck(rprog: PExpr, rfma: Expr, rex : List[ExceptionSpecification]) : WPFma = Diae(rprog, rfma, rex)
  // null when all parts are the identical objects
  def WPFma_nullifeq(rprog: PExpr, rfma: Expr, rex : List[ExceptionSpecification]) : WPFma = if((prog eq rprog) && (fma eq rfma) && (exceptions eq rex)) null else Diae(rprog, rfma, rex)
  /**
   * The new program is the first Comp argument and the old one the second; formula and exceptions
   * stay as they are.
   */
  def add_leading_prog(new_leading_prog: PExpr) : WPFma = {val new_leading_stm = Comp(new_leading_prog, prog)
  Diae(new_leading_stm, fma, exceptions)}
  override def diap = true
  override def prep(container : Any, pos : Int, pe : Prepenv) = pe.prep_dia(container, pos, this)
  override def typ : Type = GlobalSig.bool_type
}
