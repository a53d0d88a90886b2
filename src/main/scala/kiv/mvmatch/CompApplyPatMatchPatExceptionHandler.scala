/*
 * Instantiates one exception-handler pattern. The operation and handler program patterns are
 * compiled once, then each given match builds an OpHandler or DefaultHandler from their instances.
 */
package kiv.mvmatch

import kiv.prog._

import Mv._

trait CompApplyPatMatchPatExceptionHandler { self: PatExceptionHandler =>
  def comp_apply_patmatch : MVMatch => ExceptionHandler = {
    this match {
      case PatOpHandler(patop,patp) => {
        val subst_o = patop.comp_apply_patmatch
        val subst_p = patp.comp_apply_patmatch
        (subst:MVMatch) => OpHandler(subst_o(subst),subst_p(subst))
      }
      case PatDefaultHandler(patp) => {
        val subst_p = patp.comp_apply_patmatch
        (subst:MVMatch) => DefaultHandler(subst_p(subst))
      }
    }
  }
}
