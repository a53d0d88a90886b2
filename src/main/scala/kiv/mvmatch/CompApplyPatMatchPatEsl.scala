/*
 * Instantiates an exception-specification-list pattern. A list metavariable is looked up in the
 * match directly, while an explicit list is instantiated entry by entry with each specification's
 * compiled function.
 */
package kiv.mvmatch

import kiv.expr._

import Mv._
import CompApplyPatmatch._

trait CompApplyPatMatchPatEsl { self: PatEsl =>
  def comp_apply_patmatch : MVMatch => List[ExceptionSpecification] = {
    this match {
      case eslmv: Eslmv => (subst:MVMatch) => getMatchingEsl(subst, eslmv)
      case PatEsl1(handlers) => {
        val subst_f = comp_apply_patmatch_list[PatExceptionSpecification,ExceptionSpecification](handlers, _.comp_apply_patmatch)
        (subst:MVMatch) => subst_f(subst)
      }
    }
  }
}
