package kiv.tlrule

import kiv.expr.Expr
import kiv.proof.Seq
import kiv.proof.TreeConstrs.mkseq

/**
 * Premises of the rules that split a compound program: one succedent formula is replaced, the
 * induction hypothesis is kept, and every other formula is restricted to what still holds for
 * the part of the trace that the premise is about.
 */
object CompoundSplit {

  /**
   * The sequent with newfma as succedent formula pos (counted from 1) and the antecedent formula at
   * indhyppos (counted from 1; 0 for none) unchanged; every other formula goes through
   * restrict_fma_fun with true for the antecedent and false for the succedent.
   */
  def restrict_sucpos_seq(pos: Int, newfma: Expr, seq: Seq, indhyppos: Int,
                          restrict_fma_fun: (Expr, Boolean) => Expr): Seq =
    mkseq(seq.ant.zipWithIndex.map { case (phi, i) =>
            if (i + 1 == indhyppos) phi else restrict_fma_fun(phi, true) },
          seq.suc.zipWithIndex.map { case (phi, i) =>
            if (i + 1 == pos) newfma else restrict_fma_fun(phi, false) })
}
