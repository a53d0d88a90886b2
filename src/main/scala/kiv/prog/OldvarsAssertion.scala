package kiv.prog

import kiv.expr.{Expr, Xov}
import kiv.util.Primitive.detunionmap_eq

trait OldvarsAssertion { self: Assertion =>
  /**
   * The old variables (values at the start) that the formulas of the assertion refer to.
   */
  def oldvars: List[Xov] = detunionmap_eq((fma: Expr) => fma.oldvars, self.assertionfmas)
}
