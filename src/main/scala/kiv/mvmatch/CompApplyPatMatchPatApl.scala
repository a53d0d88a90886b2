/*
 * Compiles an actual-parameter-list pattern into a function that instantiates it under a
 * metavariable match. The three parameter lists are compiled once, before any match is given, and
 * each call rebuilds an Apl from their instances.
 */
package kiv.mvmatch

import kiv.prog._
import kiv.util.Basicfuns

import Mv._
import CompApplyPatmatch._

trait CompApplyPatMatchPatApl { self:PatApl =>
  def comp_apply_patmatch : MVMatch => Apl = {

    val subst_f_avalueparams = comp_apply_patmatch_pexprlist(patavalueparams)
    val subst_f_avarparams = comp_apply_patmatch_exprlist(patavarparams)
    val subst_f_aoutparams = comp_apply_patmatch_exprlist(pataoutparams)

    (subst:MVMatch) => {
      val new_avalueparams = subst_f_avalueparams(subst)
      val new_avarparams = subst_f_avarparams(subst)
      val new_aoutparams = subst_f_aoutparams(subst)
      // Instantiation aborts through Basicfuns.fail unless every instantiated output parameter
      // satisfies xovp; an empty output list passes.
      if(new_aoutparams.forall(_.xovp))
        Apl(new_avalueparams, new_avarparams, new_aoutparams)
      else Basicfuns.fail
    }
  }
}
