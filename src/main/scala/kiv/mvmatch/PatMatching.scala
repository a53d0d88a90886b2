package kiv.mvmatch

import kiv.mvmatch.Mv.MVMatch
import kiv.proof.Seq
import kiv.util.Basicfuns.fail

object PatMatching {
  /**
   * Matches the patterns against the objects at the same positions, from left to right, each on
   * the bindings of the ones before. Lists of different length fail.
   */
  def patmatch_list(pats : List[PatSeq], objs : List[Seq], matcher : MVMatch,
                    f : (PatSeq, Seq, MVMatch) => MVMatch) : MVMatch =
    if (pats.length != objs.length) fail
    else pats.zip(objs).foldLeft(matcher)((m, po) => f(po._1, po._2, m))
}
