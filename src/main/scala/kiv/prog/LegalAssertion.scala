package kiv.prog

import kiv.expr.Expr

trait LegalAssertion { self: Assertion =>
  /**
   * An assertion is legal if all its formulas and bounds are legal, i.e. unprimed predicate logic
   * expressions (see LegalpProg); the failing one is named in Legalp.reason.
   */
  def leglp: Boolean = self.assertionfmas.forall((fma: Expr) =>
    fma.unprimedplfmap || { Legalp.reason = "assertion " + fma + " is not an unprimed PL expression"; false })
}
