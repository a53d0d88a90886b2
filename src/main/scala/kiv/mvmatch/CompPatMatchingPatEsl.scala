/*
 * Compiles an exception-specification-list pattern. A fixed list is matched element by element,
 * while an Eslmv metavariable is bound to the whole list.
 */
package kiv.mvmatch

import kiv.expr.ExceptionSpecification
import kiv.util.Basicfuns._

trait CompPatMatchingPatEsl {this:PatEsl =>

  def comp_patmatch : (List[ExceptionSpecification], Mv.MVMatch) => Mv.MVMatch = {
    this match {
      case pat3:PatEsl1 =>
        val len = pat3.patexcspecs.length
        val cmatchmv_excs = pat3.patexcspecs.map(_.comp_patmatch)
        (cobj, matcher) =>
          // Only lists of exactly len specifications are matched, e.g. one pattern against an
          // empty list calls fail.
          if (len==cobj.length) CompPatMatching.reduce_matchfs_list(cmatchmv_excs, cobj, matcher)
          else fail
      case eslmv:Eslmv =>
        (cobj, matcher) => Mv.add_eslmatch_to_patmatch(matcher,eslmv,cobj)
    }
  }

}
