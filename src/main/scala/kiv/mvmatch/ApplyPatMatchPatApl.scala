/*
 * Turns a PatApl into a concrete Apl by instantiating its value, var and out parameter lists under
 * the match. Every out parameter must end up a variable (xovp), or Basicfuns.fail is called.
 */
package kiv.mvmatch

import kiv.mvmatch.Mv.MVMatch
import kiv.prog.Apl
import kiv.util.Basicfuns

trait ApplyPatMatchPatApl {
  this: PatApl =>
  def apply_patmatch(subst: MVMatch): Apl = {
    val savalueparams =  patavalueparams.map(_.apply_patmatch(subst))
    val savarparams = patavarparams.map(_.apply_patmatch(subst))
    val saoutparams = pataoutparams.map(_.apply_patmatch(subst))
    if (saoutparams.forall(_.xovp)) Apl(savalueparams, savarparams, saoutparams)
    else Basicfuns.fail
  }
}
