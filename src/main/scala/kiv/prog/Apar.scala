/*
 * Apar is the AnyPar node joining two subprograms. Its constructor throws Typeerror when either
 * branch's type is neither unit nor satisfies tyovp, unless convert2526 is set. Printing is handed
 * to Prepenv.prep_apar.
 */
package kiv.prog

import kiv.expr.PExpr
import kiv.printer.{Prepenv, Prepobj}
import kiv.fileio.convert2526
import kiv.signature.GlobalSig
import kiv.util.Typeerror

case class Apar (override val prog1: PExpr, override val prog2: PExpr) extends AnyPar {
  def AnyPar(nprog1 : PExpr, nprog2 : PExpr): AnyPar = {
    // When both arguments are the very same objects (reference equality), this node is returned,
    // so no allocation happens and the type checks do not run again.
    if ((prog1 eq nprog1) && (prog2 eq nprog2)) this else new Apar(nprog1, nprog2)
  }
  /**
   * Always builds a new node, so the constructor's type checks run again.
   */
  def AnyPar_noeqcheck(nprog1 : PExpr, nprog2 : PExpr): AnyPar = new Apar(nprog1, nprog2)

  override def aparp = true
  // both branches must be unit-typed (or still polymorphic), except while converting old files
  if (!convert2526.convert2526 && prog1.typ != GlobalSig.unit_type && !prog1.typ.tyovp)
    throw Typeerror("First program in a APar must have unit type")
  if (!convert2526.convert2526 && prog2.typ != GlobalSig.unit_type && !prog2.typ.tyovp)
    throw Typeerror("Second program in a APar must have unit type")
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_apar(container, pos, this)
}
