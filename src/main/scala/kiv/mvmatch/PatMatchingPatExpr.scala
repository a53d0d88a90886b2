package kiv.mvmatch

import kiv.expr.{Expr, Xov}
import kiv.mvmatch.Mv.MVMatch

trait PatMatchingPatExpr { this: PatExpr =>
  /** Matches the expression against the pattern, adding the bindings to matcher (or fails). */
  def patmatch(obj : Expr, matcher : MVMatch) : MVMatch = comp_patmatch(obj, matcher)

  /** Matches a variable against a pattern that stands for a variable. */
  def patmatch_var(obj : Xov, matcher : MVMatch) : MVMatch = comp_patmatch_var(obj, matcher)
}
