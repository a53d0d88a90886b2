package kiv.tl

import kiv.proof.Seq

/**
 * Whether a sequent decides the next step: the first flag is set when it implies that a step
 * follows, the second when it implies that the current state is the last one.
 */
trait HasStepsSeq {
  this: Seq =>

  def seq_stepsp: (Boolean, Boolean) = {
    val decisions = ant.map(_.fma_steps_antp) ::: suc.map(_.fma_steps_sucp)
    (decisions.exists(_.trup), decisions.exists(_.falp))
  }
}
