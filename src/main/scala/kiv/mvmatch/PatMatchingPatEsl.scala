package kiv.mvmatch

import kiv.mvmatch.Mv.MVMatch

trait PatMatchingPatEsl { this: PatEsl =>
  /** Matches the list of exception specifications against the pattern, adding the bindings to matcher (or fails). */
  def patmatch(obj : List[kiv.expr.ExceptionSpecification], matcher : MVMatch) : MVMatch = comp_patmatch(obj, matcher)
}
