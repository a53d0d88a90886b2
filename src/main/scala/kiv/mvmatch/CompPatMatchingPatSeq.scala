/*
 * Compiles a sequent pattern: the antecedent is matched first, and its bindings flow into matching
 * the succedent.
 */
package kiv.mvmatch

import kiv.proof.Seq

trait CompPatMatchingPatSeq {this:PatSeq =>

  def comp_patmatch : (Seq, Mv.MVMatch) => Mv.MVMatch = {
    val cmatchmv_f1 = this.patant.comp_patmatch
    val cmatchmv_f2 = this.patsuc.comp_patmatch
    (seq, mat) =>
      cmatchmv_f2(seq.suc, cmatchmv_f1(seq.ant,mat))
  }

}
