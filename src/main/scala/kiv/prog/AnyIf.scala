package kiv.prog

import kiv.expr.{PExpr, Type}
import kiv.instantiation.Unify

/**
 * The conditionals If0 and Itlif0. A missing else branch (optprog2 None) behaves as Skip, which
 * prog2 returns in that case.
 */
abstract class AnyIf extends Prog {
  def AnyIf(nbxp : PExpr, nprog1 : PExpr, noptprog2 : Option[PExpr]) : AnyIf
  def AnyIf_noeqcheck(nbxp : PExpr, nprog1 : PExpr, noptprog2 : Option[PExpr]) : AnyIf
  override def prog2 : PExpr = optprog2.getOrElse(Skip)
  def typ : Type = prog1.typ
  def optreturntype : Option[Type] = Unify.unifyopttype(prog1.optreturntype, prog2.optreturntype, this)
  /**
   * The unchanged check of the subclasses: same test and branches (eq), None equal to None.
   */
  def sameparts(nbxp : PExpr, nprog1 : PExpr, noptprog2 : Option[PExpr]) : Boolean =
    (nbxp eq bxp) && (nprog1 eq prog1) && (noptprog2.orNull eq optprog2.orNull)
}

/**
 * Matches both conditionals as (test, then branch, else branch).
 */
object AnyIf {
  def unapply(p : AnyIf) : Option[(PExpr, PExpr, PExpr)] = Some((p.bxp, p.prog1, p.prog2))
}
