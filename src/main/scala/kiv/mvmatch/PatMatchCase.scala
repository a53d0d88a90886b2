package kiv.mvmatch

import kiv.expr.Type
import kiv.prog.MatchCase
import kiv.util.KivType

/* A pattern for one case of a match program: the pattern of the case and the program run for it. */
case class PatMatchCase(patmatchPat : PatExpr, patprog : PatPExpr) extends KivType {
  def typ : Type = patprog.typ
  def apply_patmatch(subst : Mv.MVMatch) : MatchCase = MatchCase(patmatchPat.apply_patmatch(subst), patprog.apply_patmatch(subst))
  def comp_patmatch : (MatchCase, Mv.MVMatch) => Mv.MVMatch = {
    val matchf1 = patmatchPat.comp_patmatch
    val matchf2 = patprog.comp_patmatch
    (mc, matcher) => matchf2(mc.prog, matchf1(mc.matchPat, matcher))
  }
}
