package kiv.mvmatch

import kiv.expr.PExpr
import kiv.mvmatch.Mv.MVMatch

trait PatMatchingPatPExpr { this: PatPExpr =>
  /** Matches the program expression against the pattern, adding the bindings to matcher (or fails). */
  def patmatch(obj : PExpr, matcher : MVMatch) : MVMatch = comp_patmatch(obj, matcher)
}
