/*
 * Instantiates a pattern sequent by instantiating patant and patsuc and passing both results to
 * mkseq.
 */
package kiv.mvmatch

import kiv.mvmatch.Mv.MVMatch
import kiv.proof.Seq
import kiv.proof.TreeConstrs.mkseq

trait ApplyPatMatchPatSeq {
  this: PatSeq =>
  def apply_patmatch(subst: MVMatch): Seq = {
    val sant =
      patant.apply_patmatch(subst)
    val ssuc =
      patsuc.apply_patmatch(subst)
    mkseq(sant, ssuc)
  }
}
