package kiv.tl

/**
 * The normal form of a formula in the last state: the environment of the state holds last, so the
 * rules for the last state (last wnx, last alw ...) apply.
 */
object PrepareLastfma {

  def prepare_last(state: Tlstate[Tlseq]): Tlstate[Tlseq] = PrepareFma.prepare(state)
}
