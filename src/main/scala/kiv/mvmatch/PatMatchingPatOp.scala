package kiv.mvmatch

import kiv.mvmatch.Mv.MVMatch

trait PatMatchingPatOp { this: PatOp =>
  /** Matches the operation against the pattern, adding the bindings to matcher (or fails). */
  def patmatch(obj : kiv.expr.Op, matcher : MVMatch) : MVMatch = comp_patmatch(obj, matcher)
}
