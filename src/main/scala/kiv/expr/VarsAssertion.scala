/*
 * Collects the variables of each assertion kind into an accumulator list. The lazy vars caches the
 * result, built from an empty list and reversed once at the end.
 */
package kiv.expr

import kiv.prog.{AnyCutAssertion, AssumeInvariantAssertion, Assertion, CallAssertion, ContractAssertion, InvariantAssertion, SkipCallAssertion, StructAssertion, WfAssertion}
import kiv.util.Destrfuns.nreverse

trait VarsAssertion { this: Assertion =>
  def vrs(vars: List[Xov]): List[Xov] = {
    this match {
      // The optional well-founded bound is added first, then the exception formulas, then the
      // invariant. With no bound, vars passes through unchanged.
      case InvariantAssertion(_, fma, exceptions, optwfbound) => fma.vrs(Vars.exceptions_vrs(optwfbound.map(_.vrs(vars)).getOrElse(vars), exceptions))
      case a: AssumeInvariantAssertion => a.invariant.vrs(Vars.exceptions_vrs(a.optwfbound.map(_.vrs(vars)).getOrElse(vars), a.exceptions))
      case WfAssertion(_, e) => e.vrs(vars)
      case StructAssertion(_, v) => v.vrs(vars)
      case a: AnyCutAssertion => a.cutfma.vrs(vars)
      // Call and skip-call assertions add no variables of their own.
      case CallAssertion(_) => vars
      case SkipCallAssertion(_) => vars
      case ContractAssertion(_, _, _, _, inst, followupAssert) => inst.vrs_insttermlist(if(followupAssert.isEmpty) vars else followupAssert.get.vrs(vars))
    }
  }

  lazy val vars : List[Xov] = nreverse(vrs(Nil))

}
