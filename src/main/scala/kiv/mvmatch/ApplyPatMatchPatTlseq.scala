/*
 * Instantiates a pattern Tlseq by instantiating its environment part and its expression part
 * separately and pairing them in a new Tlseq.
 */
package kiv.mvmatch

import kiv.tl.Tlseq
import kiv.mvmatch.Mv.MVMatch

trait ApplyPatMatchPatTlseq {
  this: PatTlseq =>
  def apply_patmatch(subst: MVMatch): Tlseq = {
    val new_tlseq_env =  pattlseq_env.apply_patmatch(subst)
    val new_tlseq_expr = pattlseq_expr.apply_patmatch(subst)
    Tlseq(new_tlseq_env, new_tlseq_expr)
  }
}
