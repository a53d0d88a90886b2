/*
 * Compiles an exception-handler-list pattern. A fixed pattern list matches handler by handler,
 * while an Ehlmv metavariable is bound to the whole object list.
 */
package kiv.mvmatch

import kiv.prog.ExceptionHandler
import kiv.util.Basicfuns._

trait CompPatMatchingPatEhl {this:PatEhl =>

  def comp_patmatch : (List[ExceptionHandler], Mv.MVMatch) => Mv.MVMatch = {
    this match {
      case pat3:PatEhl1 =>
        val len = pat3.pathandlers.length
        val cmatchmv_excs = pat3.pathandlers.map(_.comp_patmatch)
        (cobj, matcher) =>
          // The length check comes first: two handler patterns against three handlers call fail.
          if (len==cobj.length) CompPatMatching.reduce_matchfs_list(cmatchmv_excs, cobj, matcher)
          else fail
      case ehlmv:Ehlmv =>
        (cobj, matcher) => Mv.add_ehlmatch_to_patmatch(matcher,ehlmv,cobj)
    }
  }
}
