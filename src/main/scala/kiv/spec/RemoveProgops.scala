/*
 * Entry points: with no operations the sequent or formula comes back unchanged, else one fresh
 * RemoveProgopsEnv rewrites it, forbidding its variables plus patvars.
 */
package kiv.spec

import kiv.expr._
import kiv.proof.Seq

object RemoveProgops {
  def removeProgopsSeq(seq: Seq, patvars: List[Xov], progops: List[NumOp]): Seq =
    if (progops.isEmpty) seq else new RemoveProgopsEnv(progops, seq.vars ::: patvars, seq.allvars).removeSeq(seq)

  def removeProgopsFma(phi: Expr, patvars: List[Xov], progops: List[NumOp]): Expr =
    if (progops.isEmpty) phi else new RemoveProgopsEnv(progops, phi.vars ::: patvars, phi.allvars).removeFma(phi)
}
