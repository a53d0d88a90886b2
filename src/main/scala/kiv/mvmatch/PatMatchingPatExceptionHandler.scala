package kiv.mvmatch

import kiv.mvmatch.Mv.MVMatch

trait PatMatchingPatExceptionHandler { this: PatExceptionHandler =>
  /** Matches the exception handler against the pattern, adding the bindings to matcher (or fails). */
  def patmatch(obj : kiv.prog.ExceptionHandler, matcher : MVMatch) : MVMatch = comp_patmatch(obj, matcher)
}
