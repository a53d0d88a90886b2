/*
 * Compiles a program pattern into a function from a meta-variable match to a concrete program.
 * Sequences and parallel assignments compile their subpatterns once, so each call only looks up
 * bindings and rebuilds the tree. The constructs that fall to the last case redo apply_patmatch on
 * every call.
 */
package kiv.mvmatch

import kiv.mvmatch.Mv._
import kiv.prog._

trait CompApplyPatMatchPatProg { this: PatProg =>

  /**
   * Compiles the instantiation of the program pattern: meta variables look up their binding,
   * sequences and parallel assignments are built from their compiled parts; the other constructs
   * instantiate through apply_patmatch.
   */
  def comp_apply_patmatch : MVMatch => Prog = this match {
    case mv: Progmv => (subst: MVMatch) => getMatchingProg(subst, mv)
    case mv: Parasgmv => (subst: MVMatch) => getMatchingParasg(subst, mv)
    case Skip => (_: MVMatch) => Skip
    case Abort => (_: MVMatch) => Abort
    case Pblocked => (_: MVMatch) => Pblocked
    // A concrete program is returned as it stands, whatever the match holds.
    case PatCP(prog) => (_: MVMatch) => prog
    case PatComp(p1, p2) =>
      val (subst_f1, subst_f2) = (p1.comp_apply_patmatch, p2.comp_apply_patmatch)
      (subst: MVMatch) => Comp(subst_f1(subst), subst_f2(subst))
    case PatParasg1(patassignlist1) =>
      val subst_f = CompApplyPatmatch.comp_apply_patmatch_list[PatAssign, Assign](patassignlist1, _.comp_apply_patmatch)
      (subst: MVMatch) => Parasg1(subst_f(subst))
    // Only the match variable is compiled; the cases go through apply_patmatch again on each call.
    case PatMatchProg(matchvar, matchcases) =>
      val subst_f = matchvar.comp_apply_patmatch_var
      (subst: MVMatch) => MatchProg(subst_f(subst), matchcases.map(_.apply_patmatch(subst)))
    case PatReturnAsg(optxov, body) =>
      val subst_f = body.comp_apply_patmatch
      (subst: MVMatch) => ReturnAsg(optxov.map(_.toPatExpr.apply_patmatch_var(subst)), subst_f(subst))
    case PatReturnProg(label, optexpr) =>
      (subst: MVMatch) => ReturnProg(label, optexpr.map(_.apply_patmatch(subst)))
    case _ => (subst: MVMatch) => apply_patmatch(subst)
  }
}
