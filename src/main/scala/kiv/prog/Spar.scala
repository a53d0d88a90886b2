/*
 * Builds an Spar node, which differs from Rpar only in its flag, error messages and printer hook.
 * Both parts must have the unit type or tyovp unless convert2526.convert2526 is set.
 */
package kiv.prog

import kiv.expr.PExpr
import kiv.util.Typeerror
import kiv.fileio.convert2526
import kiv.signature.GlobalSig
import kiv.printer.Prepenv
import kiv.printer.Prepobj

case class Spar(override val prog1: PExpr, override val prog2: PExpr) extends AnyPar {
  if (!convert2526.convert2526 && !(prog1.typ == GlobalSig.unit_type || prog1.typ.tyovp))
    throw Typeerror("First program in a SPar must have unit type")
  if (!convert2526.convert2526 && !(prog2.typ == GlobalSig.unit_type || prog2.typ.tyovp))
    throw Typeerror("Second program in a SPar must have unit type")
  /**
   * Yields this when both arguments are the same objects as the current parts; otherwise it builds
   * a fresh Spar.
   */
  def AnyPar(nprog1: PExpr, nprog2: PExpr): AnyPar = if ((nprog1 eq prog1) && (nprog2 eq prog2)) this else Spar(nprog1, nprog2)
  def AnyPar_noeqcheck(nprog1: PExpr, nprog2: PExpr): AnyPar = Spar(nprog1, nprog2)
  override def sparp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_spar(container, pos, this)
}
