/*
 * Models sequential composition of two program expressions, whose type is taken from the second.
 * Unless convert2526.convert2526 is set, construction throws a Typeerror when the first program's
 * type is neither the unit type nor tyovp.
 */
package kiv.prog

import kiv.expr.PExpr
import kiv.util.Typeerror
import kiv.fileio.convert2526
import kiv.instantiation.Unify
import kiv.signature.GlobalSig
import kiv.printer.Prepenv
import kiv.printer.Prepobj

case class Comp(override val prog1: PExpr, override val prog2: PExpr) extends BinaryProg {
  if (!convert2526.convert2526 && !(prog1.typ == GlobalSig.unit_type || prog1.typ.tyovp))
    throw Typeerror("First program in a compound must have unit type")
  /**
   * Returns this when both new parts are the very same objects, so rebuilding an unchanged tree
   * allocates nothing.
   */
  def BinaryProg(nprog1: PExpr, nprog2: PExpr): BinaryProg = if ((nprog1 eq prog1) && (nprog2 eq prog2)) this else Comp(nprog1, nprog2)
  def BinaryProg_noeqcheck(nprog1: PExpr, nprog2: PExpr): BinaryProg = Comp(nprog1, nprog2)
  override def compp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_comp(container, pos, this)
  def typ = prog2.typ

  /**
   * Merges both parts' optional return types through Unify.unifyopttype.
   */
  def optreturntype = Unify.unifyopttype(prog1.optreturntype, prog2.optreturntype, this)
}
