package kiv.mvmatch

import kiv.prog.Vdecl
import kiv.mvmatch.Mv.MVMatch

trait PatMatchingPatVdecl { this: PatVdecl =>
  /** Matches the declaration against the pattern, adding the bindings to matcher (or fails). */
  def patmatch(obj : Vdecl, matcher : MVMatch) : MVMatch = comp_patmatch(obj, matcher)
}
