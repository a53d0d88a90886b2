package kiv.mvmatch

import kiv.mvmatch.Mv.MVMatch
import kiv.util.Basicfuns.fail

object CompPatMatching {
  /**
   * Applies the compiled matchers to the objects at the same positions, from left to right, each
   * on the bindings of the ones before. Lists of different length fail.
   */
  def reduce_matchfs_list[A](matchfs : List[(A, MVMatch) => MVMatch], objs : List[A], matcher : MVMatch) : MVMatch =
    if (matchfs.length != objs.length) fail
    else matchfs.zip(objs).foldLeft(matcher)((m, fo) => fo._1(fo._2, m))

  /**
   * Compiles the list pattern pats1, mv, pats2: the first and last elements of the list are
   * matched by the element patterns, the middle part (made ready by prepare, then turned into the
   * meta variable's object by tomv) is bound to the meta variable with addmv.
   */
  def comp_patmatch_simplelist[P, O, MV, MO](pats1 : List[P], mv : MV, pats2 : List[P],
                                             compf : P => ((O, MVMatch) => MVMatch),
                                             prepare : List[O] => List[O],
                                             tomv : List[O] => MO,
                                             addmv : (MVMatch, MV, MO) => MVMatch) : (List[O], MVMatch) => MVMatch = {
    val len1 = pats1.length
    val len2 = pats2.length
    val matchfs1 = pats1.map(compf)
    val matchfs2 = pats2.map(compf)
    (objs, matcher) =>
      if (objs.length < len1 + len2) fail
      else {
        val m1 = reduce_matchfs_list(matchfs1, objs.take(len1), matcher)
        val m2 = reduce_matchfs_list(matchfs2, objs.takeRight(len2), m1)
        addmv(m2, mv, tomv(prepare(objs.slice(len1, objs.length - len2))))
      }
  }
}
