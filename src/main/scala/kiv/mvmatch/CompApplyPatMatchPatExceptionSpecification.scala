/*
 * Instantiates one exception-specification pattern. Unlike the handler case, the operation and
 * expression patterns are compiled inside the returned function, so that compilation repeats on
 * every call.
 */
package kiv.mvmatch

import kiv.expr._

import Mv._

trait CompApplyPatMatchPatExceptionSpecification { self:PatExceptionSpecification =>
  def comp_apply_patmatch : MVMatch => ExceptionSpecification = {
    this match {
      case PatOpExceptionSpecification(patop,e) =>
        (subst:MVMatch) => OpExceptionSpecification(patop.comp_apply_patmatch(subst), e.comp_apply_patmatch(subst))
      case PatDefaultExceptionSpecification(e) =>
        (subst:MVMatch) => DefaultExceptionSpecification(e.comp_apply_patmatch(subst))
    }
  }
}
