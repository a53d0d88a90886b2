/*
 * Collects the variables that assertions mention by matching on the assertion kind and threading
 * an accumulator list through its parts.
 */
package kiv.expr

import kiv.prog._

trait AllvarsAssertion  {
  self: Assertion  =>

  def allvrs(vars: List[Xov]): List[Xov] = self match {
    case InvariantAssertion(_, invariant, exceptions, optwfbound) =>
      // The optional well-founded bound is walked first, then the exception formulas, then the
      // invariant; a missing bound leaves vars unchanged.
      val vars0 = if (optwfbound.nonEmpty) optwfbound.get.allvrs(vars) else vars
      val vars1 = Allvars.exceptions_allvrs(vars0, exceptions)
      invariant.allvrs(vars1)

    case AssumeInvariantAssertion(cp, invariant, exceptions, optwfbound) =>
      val vars0 = if (optwfbound.nonEmpty) optwfbound.get.allvrs(vars) else vars
      val vars1 = Allvars.exceptions_allvrs(vars0, exceptions)
      invariant.allvrs(vars1)

    case WfAssertion(_, wfbound) =>
      wfbound.allvrs(vars)

    case StructAssertion(_, structbound) =>
      structbound.allvrs(vars)
    case cut: AnyCutAssertion =>
      cut.cutfma.allvrs(vars)
    // Call and skip-call assertions add nothing.
    case _ : CallAssertion | _ :SkipCallAssertion => vars
    case ContractAssertion(_, _, _, _, inst, followupAssert) =>
      val vars0 = if (followupAssert.nonEmpty) followupAssert.get.allvrs(vars) else vars
      inst.allvrs(vars0)

  }
}
