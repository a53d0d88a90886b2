package kiv.proof

import kiv.proofreuse.Fmaidentifier

object Fmainfo {
  /**
   * The info of a formula that is new in the antecedent (antfma) or succedent: no identifier yet,
   * considered by the heuristics, no calls.
   */
  def default_fmainfo(antfma : Boolean) : Fmainfo0 = Fmainfo0(Fmaidentifier.null_fmaid, false, Nil, antfma)
}
