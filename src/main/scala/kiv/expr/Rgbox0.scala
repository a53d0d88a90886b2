/*
 * Box form of a rely-guarantee formula: a boolean expression with variable list, rely, guarantee,
 * invariant, program, postcondition and exception specifications, but no run condition.
 */
package kiv.expr

import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig

case class Rgbox0(override val vl : List[Xov], override val rely : Expr, override val guar : Expr, override val inv : Expr,
                  override val prog : PExpr, override val fma : Expr, override val exceptions : List[ExceptionSpecification]) extends RGFma {
  override def optrun : Option[Expr] = None
  // keeps this node when all parts are the identical objects
  def RGFma(rvl : List[Xov], rrely : Expr, rguar : Expr, rinv : Expr, roptrun : Option[Expr],
            rprog : PExpr, rfma : Expr, rex : List[ExceptionSpecification]) : RGFma =
    // roptrun is never compared or stored, so a call whose other parts are all identical returns
    // this even when roptrun is Some; any changed part builds a fresh Rgbox0.
    if ((vl eq rvl) && (rely eq rrely) && (guar eq rguar) && (inv eq rinv) && (prog eq rprog) && (fma eq rfma) && (exceptions eq rex)) this
    else Rgbox0(rvl, rrely, rguar, rinv, rprog, rfma, rex)
  override def rgboxp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_rgbox(container, pos, this)
  override def typ : Type = GlobalSig.bool_type
}
