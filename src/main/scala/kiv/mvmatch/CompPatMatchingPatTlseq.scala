/*
 * Compiles a temporal-logic sequent pattern: the environment is matched first, and the result is
 * passed into matching the expression.
 */
package kiv.mvmatch

import kiv.tl.Tlseq

trait CompPatMatchingPatTlseq {this:PatTlseq =>

  def comp_patmatch : (Tlseq, Mv.MVMatch) => Mv.MVMatch = {
    val cmatchmv_f1 = this.pattlseq_env.comp_patmatch
    val cmatchmv_f2 = this.pattlseq_expr.comp_patmatch
    (seq, mat) =>
      cmatchmv_f2(seq.tlseq_expr, cmatchmv_f1(seq.tlseq_env,mat))
  }

}
