package kiv.mvmatch

import kiv.expr.Expr
import kiv.mvmatch.Mv.MVMatch

trait PatMatchingPatFl { this: PatFl =>
  /** Matches the formula list against the pattern, adding the bindings to matcher (or fails). */
  def patmatch(obj : List[Expr], matcher : MVMatch) : MVMatch = comp_patmatch(obj, matcher)
}
