package kiv.mvmatch

import kiv.expr.Xov
import kiv.instantiation.Substlist
import kiv.mvmatch.Mv.MVMatch
import kiv.util.Basicfuns

trait ApplyPatMatchPatSubstlist {
  this: PatSubstlist =>
  def apply_patmatch(subst: MVMatch): Substlist = {
    // Variables and terms are instantiated independently, with no length check between the two
    // lists.
    val new_suvarlist = ApplyPatMatch.apply_patmatch_exprlist(patsuvarlist, subst)
    val new_sutermlist = ApplyPatMatch.apply_patmatch_exprlist(patsutermlist, subst)

    // every instantiated variable must be an Xov, so the cast below is safe
    if (new_suvarlist.forall(_.xovp)) Substlist(new_suvarlist.asInstanceOf[List[Xov]], new_sutermlist) else Basicfuns.fail
  }
}
