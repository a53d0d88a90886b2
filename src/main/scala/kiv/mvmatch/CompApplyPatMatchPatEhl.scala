/*
 * Instantiates an exception-handler-list pattern. A list metavariable is looked up in the match as
 * a whole, while an explicit list is instantiated element by element through each handler's
 * compiled function.
 */
package kiv.mvmatch

import kiv.prog._

import Mv._
import CompApplyPatmatch._

trait CompApplyPatMatchPatEhl { self: PatEhl =>
  def comp_apply_patmatch : MVMatch => List[ExceptionHandler] = {
    this match {
      case ehlmv: Ehlmv => (subst:MVMatch) => getMatchingEhl(subst, ehlmv)
      case PatEhl1(handlers) => {
        val subst_f = comp_apply_patmatch_list[PatExceptionHandler,ExceptionHandler](handlers, _.comp_apply_patmatch)
        (subst:MVMatch) => subst_f(subst)
      }
    }
  }
}
