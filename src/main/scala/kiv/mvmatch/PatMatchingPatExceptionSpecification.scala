package kiv.mvmatch

import kiv.mvmatch.Mv.MVMatch

trait PatMatchingPatExceptionSpecification { this: PatExceptionSpecification =>
  /** Matches the exception specification against the pattern, adding the bindings to matcher (or fails). */
  def patmatch(obj : kiv.expr.ExceptionSpecification, matcher : MVMatch) : MVMatch = comp_patmatch(obj, matcher)
}
