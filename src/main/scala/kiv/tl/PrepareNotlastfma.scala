package kiv.tl

/**
 * The normal form of a formula in a state that has a successor: the environment of the state
 * holds not last, so the rules that need a next state (alw ev not last ...) apply.
 */
object PrepareNotlastfma {

  def prepare_notlast(state: Tlstate[Tlseq]): Tlstate[Tlseq] = PrepareFma.prepare(state)
}
