/*
 * Por and Itlpor get their rebuilding and typing from here. The generic BinaryProg constructors
 * forward to the kind's own AnyPar ones, and the type is unit.
 */
package kiv.prog

import kiv.expr.{PExpr, Type}
import kiv.instantiation.Unify
import kiv.signature.GlobalSig

/**
 * The parallel programs Spar, Apar and Rpar; both branches have unit type.
 */
abstract class AnyPar extends BinaryProg {
  def AnyPar(nprog1 : PExpr, nprog2 : PExpr) : AnyPar
  def AnyPar_noeqcheck(nprog1 : PExpr, nprog2 : PExpr) : AnyPar
  /**
   * Generic code that rebuilds any BinaryProg therefore gets the same parallel kind back.
   */
  def BinaryProg(nprog1 : PExpr, nprog2 : PExpr) : BinaryProg = AnyPar(nprog1, nprog2)
  def BinaryProg_noeqcheck(nprog1 : PExpr, nprog2 : PExpr) : BinaryProg = AnyPar_noeqcheck(nprog1, nprog2)
  def typ : Type = GlobalSig.unit_type
  def optreturntype : Option[Type] = Unify.unifyopttype(prog1.optreturntype, prog2.optreturntype, this)
}

object AnyPar {
  def unapply(p : AnyPar) : Option[(PExpr, PExpr)] = Some((p.prog1, p.prog2))
}
