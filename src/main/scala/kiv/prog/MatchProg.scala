/*
 * A match over one variable, taking its type from the cases and unifying all cases' return types
 * into one.
 */
package kiv.prog

import kiv.expr.{Type, Xov}
import kiv.instantiation.Unify
import kiv.printer.{Prepenv, Prepobj}

case class MatchProg(override val matchVar : Xov, override val matchCases : List[MatchCase]) extends Prog {
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_matchprog(container, pos, this)
  override def matchprogp = true
  /**
   * Assumes at least one case and takes the first case's type.
   */
  def typ : Type = matchCases.head.typ
  def optreturntype : Option[Type] = Unify.unifyopttypes(matchCases.map(_.optreturntype), this)
}
