package kiv.prog

import kiv.expr.{Expr, Xov}

trait SubstReplAssertion { self: Assertion =>
  /**
   * Substitutes the terms tl for the variables vl in the assertion (see InstAssertion).
   */
  def subst_assertion(vl: List[Xov], tl: List[Expr], trp: Boolean, substeqp: Boolean): Assertion =
    if (vl.isEmpty) self else self.inst_assertion(vl.zip(tl).toMap, Map(), trp, substeqp)

  /** renames the variables vl to nvl in the assertion */
  def repl(vl: List[Xov], nvl: List[Xov], trp: Boolean): Assertion = subst_assertion(vl, nvl, trp, false)
}
