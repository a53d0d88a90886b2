/*
 * Por and Itlpor take their type from the first branch and unify the return types of both
 * branches.
 */
package kiv.prog

import kiv.expr.{PExpr, Type}
import kiv.instantiation.Unify

/**
 * The nondeterministic choices Por and Itlpor between two programs of the same type.
 */
abstract class AnyPor extends BinaryProg {
  def AnyPor(nprog1 : PExpr, nprog2 : PExpr) : AnyPor
  def AnyPor_noeqcheck(nprog1 : PExpr, nprog2 : PExpr) : AnyPor
  /**
   * Forwarding here keeps the or-program's kind when generic binary code rebuilds it.
   */
  def BinaryProg(nprog1 : PExpr, nprog2 : PExpr) : BinaryProg = AnyPor(nprog1, nprog2)
  def BinaryProg_noeqcheck(nprog1 : PExpr, nprog2 : PExpr) : BinaryProg = AnyPor_noeqcheck(nprog1, nprog2)
  def typ : Type = prog1.typ
  def optreturntype : Option[Type] = Unify.unifyopttype(prog1.optreturntype, prog2.optreturntype, this)
}

object AnyPor {
  def unapply(p : AnyPor) : Option[(PExpr, PExpr)] = Some((p.prog1, p.prog2))
}
