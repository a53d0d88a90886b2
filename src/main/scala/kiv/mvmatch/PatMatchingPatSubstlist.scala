package kiv.mvmatch

import kiv.instantiation.Substlist
import kiv.mvmatch.Mv.MVMatch
import kiv.util.Basicfuns.fail

trait PatMatchingPatSubstlist { this: PatSubstlist =>
  /**
   * Matches the variables and then the terms of the substitution against the patterns at the same
   * positions (or fails).
   */
  def patmatch(obj : Substlist, matcher : MVMatch) : MVMatch =
    if (patsuvarlist.length != obj.suvarlist.length || patsutermlist.length != obj.sutermlist.length) fail
    else {
      val m1 = patsuvarlist.zip(obj.suvarlist).foldLeft(matcher)((m, pv) => pv._1.patmatch_var(pv._2, m))
      patsutermlist.zip(obj.sutermlist).foldLeft(m1)((m, pt) => pt._1.patmatch(pt._2, m))
    }
}
