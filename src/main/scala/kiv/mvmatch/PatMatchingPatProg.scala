package kiv.mvmatch

import kiv.mvmatch.Mv.MVMatch
import kiv.prog.Prog

trait PatMatchingPatProg { this: PatProg =>
  /** Matches the program against the pattern, adding the bindings to matcher (or fails). */
  def patmatch(obj : Prog, matcher : MVMatch) : MVMatch = comp_patmatch(obj, matcher)
}
