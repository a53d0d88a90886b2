/*
 * Applies a type substitution to each kind of program assertion, substituting inside its formulas,
 * bounds, exception specifications and contract instantiation. Most cases return the same
 * assertion object when nothing changed and build a new one through the matching constructor
 * otherwise.
 */
package kiv.expr

import kiv.prog._

trait TypeSubstAssertion { this : Assertion =>
  def tysubst(tysub : Map[TyOv,Type]) : Assertion =
    this match {
      case InvariantAssertion(scope,invariant,exceptions,optwfbound) =>
        val sinv = invariant tysubst tysub
        val swfb = optwfbound map (_ tysubst tysub)
        val sexceptions = exceptions map (_ tysubst tysub)
        // The invariant is checked by reference and the optional bound and exception list by
        // equality; only a difference leads to a new assertion.
        if ((invariant eq sinv) && optwfbound == swfb && exceptions == sexceptions) this
        else ProgConstrs.mkinvariantassert(scope,sinv,sexceptions,swfb)
      case aia : AssumeInvariantAssertion =>
        val scope = aia.scope
        val invariant = aia.invariant
        val exceptions = aia.exceptions
        val optwfbound = aia.optwfbound
        val sinv = invariant tysubst tysub
        val swfb = optwfbound map (_ tysubst tysub)
        val sexceptions = exceptions map (_ tysubst tysub)
        if ((invariant eq sinv) && optwfbound == swfb && exceptions == sexceptions) this
        else ProgConstrs.mkassumeinvariantassert(scope,sinv,sexceptions,swfb)
      // Substitutes in cutfma of this assertion and always builds a new one, even when nothing
      // changed.
      case aca : AnyCutAssertion =>
        val scfm = cutfma tysubst tysub
        aca.AnyCutAssertion(aca.scope,scfm)
      case WfAssertion(scope,wfbound) =>
        val swfb = wfbound tysubst tysub
        if (wfbound eq swfb) this
        else ProgConstrs.mkwfassert(scope,swfb)
      case StructAssertion(scope,structbound) =>
        val sstb = structbound tysubst tysub
        if (structbound eq sstb) this
        else ProgConstrs.mkstructassert(scope,sstb)
      // Call and skip-call assertions come back unchanged.
      case CallAssertion(_) => this
      case SkipCallAssertion(_) => this
      case ContractAssertion(scope,specname,instname,lemmaname,inst,followupAssert) =>
        val sinst = inst tysubst tysub
        val sfollowupAssert = followupAssert map (_.tysubst(tysub))
        if (sinst == inst && (sfollowupAssert eq followupAssert)) this
        else ContractAssertion(scope,specname,instname,lemmaname,sinst,sfollowupAssert)
    }
}
