/*
 * Compiles a variable-list pattern: a fixed list matched per element when lengths agree, a Vlmv
 * bound to the whole list, or a fixed prefix and suffix around a Vlmv.
 */
package kiv.mvmatch

import kiv.expr.Xov
import kiv.util.Basicfuns._

trait CompPatMatchingPatVl {this:PatVl =>

  def comp_patmatch : (List[Xov], Mv.MVMatch) => Mv.MVMatch = {
    this match {
      case pat3:PatVl1 =>
        val len = pat3.patvarlist1.length
        val cmatchmv_fs = pat3.patvarlist1.map(_.comp_patmatch)
        (cobj, matcher) =>
          // A pattern of len variables calls fail on any list of another length.
          if (len==cobj.length) CompPatMatching.reduce_matchfs_list(cmatchmv_fs, cobj, matcher)
          else fail
      case vlmv:Vlmv =>
        (cobj, matcher) => Mv.add_vlmatch_to_patmatch(matcher,vlmv,cobj)
      case pat3:PatVl3 =>
        // The elements are PatExpr patterns matched against Xov objects, so comp_patmatch_var is
        // used instead of comp_patmatch.
        CompPatMatching.comp_patmatch_simplelist[PatExpr,Xov,Vlmv,List[Xov]](
          pat3.patvarlist1,pat3.vlmv,pat3.patvarlist2,
          _.comp_patmatch_var,x=>x,x=>x, (matcher,mv,obj) => Mv.add_vlmatch_to_patmatch(matcher,mv,obj))
    }
  }
}
