package kiv.mvmatch

import kiv.mvmatch.Mv.MVMatch

trait PatMatchingPatVdl { this: PatVdl =>
  /** Matches the declaration list against the pattern, adding the bindings to matcher (or fails). */
  def patmatch(obj : List[kiv.prog.Vdecl], matcher : MVMatch) : MVMatch = comp_patmatch(obj, matcher)
}
