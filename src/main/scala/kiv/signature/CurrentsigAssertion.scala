/*
 * Adds the symbols an assertion mentions to a signature, depending on its kind. Invariant
 * assertions fold the optional bound, then the exception specifications, then the invariant. Cut,
 * well-founded and structural assertions visit their single formula, and call and skip-call
 * assertions add nothing.
 */
package kiv.signature

import kiv.expr._
import kiv.prog._

trait CurrentsigAssertion {
  self: Assertion =>

  def cursig(sht : Currentsig) : Currentsig = self match {
    case InvariantAssertion(_, invariant, exceptions, wfbound) =>
      invariant.cursig(Currentsig.cursig_list((x:ExceptionSpecification, cs:Currentsig) => x.cursig (cs), exceptions, (wfbound.map(_.cursig(sht))).getOrElse(sht)))
    case assertion: AssumeInvariantAssertion =>
      assertion.invariant.cursig(Currentsig.cursig_list((x:ExceptionSpecification, cs:Currentsig) => x.cursig (cs), assertion.exceptions, (assertion.optwfbound.map(_.cursig(sht))).getOrElse(sht)))
    case cut: AnyCutAssertion => cut.cutfma.cursig(sht)
    case WfAssertion(_, wfbound) => wfbound.cursig(sht)
    case StructAssertion(_, structbound) => structbound.cursig(sht)
    case CallAssertion(_)
       | SkipCallAssertion(_) => sht
    // The follow-up assertion, when present, is visited before the instance list.
    case ContractAssertion(_, _, _, _, inst, followupAssert) =>
      val sht0 = followupAssert match {
        case Some(assertion2) => assertion2.cursig(sht)
        case None => sht
      }
      inst.cursig(sht0)
  }
}
