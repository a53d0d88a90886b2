package kiv.tl

import kiv.expr.{Blocked, Expr, Laststep, Snx, Wnx}
import kiv.tl.Boolbot.{falsebot, truebot, unknownbot}

/**
 * Whether a formula decides that a step follows (truebot), that the current state is the last one
 * (falsebot) or neither (unknownbot), where it holds (in the antecedent) or where it fails (in the
 * succedent); and likewise whether the step is blocked.
 */
trait HasStepsExpr {
  this: Expr =>

  // both parts hold: a decided part decides, contradicting parts decide nothing
  private def both(b1: Boolbot, b2: Boolbot): Boolbot =
    if (b1.unkp) b2 else if (b2.unkp) b1 else b1.chsbot(b2)

  def fma_steps_antp: Boolbot =
    if (this == Laststep) falsebot
    else if (negp && fma == Laststep) truebot
    else if (this.isInstanceOf[Snx]) truebot
    else if (conp) both(fma1.fma_steps_antp, fma2.fma_steps_antp)
    else if (disp) fma1.fma_steps_antp.chsbot(fma2.fma_steps_antp)
    else if (tl_dnfp) both(tl_nf_tau.fma_steps_antp, both(tl_nf_blck.fma_steps_antp, tl_nf_phi.fma_steps_antp))
    else unknownbot

  def fma_steps_sucp: Boolbot =
    if (this == Laststep) truebot
    else if (negp && fma == Laststep) falsebot
    else if (this.isInstanceOf[Wnx]) truebot
    else if (disp) both(fma1.fma_steps_sucp, fma2.fma_steps_sucp)
    else if (conp) fma1.fma_steps_sucp.chsbot(fma2.fma_steps_sucp)
    else if (tl_cnfp) both(tl_nf_tau.fma_steps_sucp, both(tl_nf_blck.fma_steps_sucp, tl_nf_phi.fma_steps_sucp))
    else unknownbot

  def fma_blocks_antp: Boolbot =
    if (this == Blocked) truebot
    else if (negp && fma == Blocked) falsebot
    else if (conp) both(fma1.fma_blocks_antp, fma2.fma_blocks_antp)
    else if (disp) fma1.fma_blocks_antp.chsbot(fma2.fma_blocks_antp)
    else unknownbot
}
