/*
 * Diamond form of a rely-guarantee formula: a boolean expression that, unlike the box, also
 * carries the run condition run, which optrun hands out as Some(run).
 */
package kiv.expr

import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig

case class Rgdia0(override val vl : List[Xov], override val rely : Expr, override val guar : Expr, override val inv : Expr, override val run : Expr,
                  override val prog : PExpr, override val fma : Expr, override val exceptions : List[ExceptionSpecification]) extends RGFma {
  override def optrun : Option[Expr] = Some(run)
  /**
   * Keeps this node when all parts are the identical objects; without a run condition the old one
   * stays.
   */
  def RGFma(rvl : List[Xov], rrely : Expr, rguar : Expr, rinv : Expr, roptrun : Option[Expr],
            rprog : PExpr, rfma : Expr, rex : List[ExceptionSpecification]) : RGFma = {
    // With roptrun None, rrun is run itself, so the run check passes and only the other parts
    // decide between this and a new node; Some(r) must be the identical object r eq run to keep
    // it.
    val rrun = roptrun.getOrElse(run)
    if ((vl eq rvl) && (rely eq rrely) && (guar eq rguar) && (inv eq rinv) && (run eq rrun) && (prog eq rprog) && (fma eq rfma) && (exceptions eq rex)) this
    else Rgdia0(rvl, rrely, rguar, rinv, rrun, rprog, rfma, rex)
  }
  override def rgdiap = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_rgdia(container, pos, this)
  override def typ : Type = GlobalSig.bool_type
}
