/*
 * Substitutes terms and types into the formulas carried by a program assertion, and rebuilds the
 * assertion only when something changed. inst_assertion passes the caller's trace and equality
 * flags through. tlinst fixes them to trace mode without equality and handles contract follow-ups
 * with tlinst itself. Call and skip-call assertions have nothing to substitute and are returned
 * unchanged.
 */
package kiv.expr

import kiv.prog._

trait InstAssertion { this: Assertion =>

  def inst_assertion(subst: Map[Xov, Expr], tysubst:Map[TyOv, Type], trp:Boolean, substeqp:Boolean): Assertion = this match {
    case InvariantAssertion(scope, invariant, exceptions, wfbound) =>
      val sinv = invariant.inst_expr(subst, tysubst, trp, substeqp)
      val swfb = wfbound.map(_.inst_expr(subst, tysubst, trp, substeqp))
      val sexceptions = exceptions.map(_.inst_exc(subst, tysubst, trp, substeqp))
      // Single formulas are compared by reference and lists and options by ==, so an untouched
      // assertion keeps its identity.
      if ((invariant eq sinv) && (wfbound==swfb) && (sexceptions==exceptions)) this
      else ProgConstrs.mkinvariantassert(scope, sinv, sexceptions, swfb)
    case a : AssumeInvariantAssertion =>
      val (scope, invariant, exceptions, wfbound) = (a.scope, a.invariant, a.exceptions, a.optwfbound)
      val sinv = invariant.inst_expr(subst, tysubst, trp, substeqp)
      val swfb = wfbound.map(_.inst_expr(subst, tysubst, trp, substeqp))
      val sexceptions = exceptions.map(_.inst_exc(subst, tysubst, trp, substeqp))
      if ((invariant eq sinv) && (wfbound==swfb) && (sexceptions==exceptions)) this
      else ProgConstrs.mkassumeinvariantassert(scope, sinv, sexceptions, swfb)
    // Cut assertions are rebuilt through h.AnyCutAssertion whether or not the formula changed.
    case h : AnyCutAssertion =>
      val scfm = h.cutfma.inst_expr(subst, tysubst, trp, substeqp)
      h.AnyCutAssertion(h.scope, scfm)
    case WfAssertion(scope, wfbound) =>
      val swfb = wfbound.inst_expr(subst, tysubst, trp, substeqp)
      if (wfbound eq swfb) this
      else ProgConstrs.mkwfassert(scope, swfb)
    case StructAssertion(scope, structbound) =>
      val sstb = structbound.inst_expr(subst, tysubst, trp, substeqp)
      if (structbound eq sstb) this
      else ProgConstrs.mkstructassert(scope, sstb)
    case _ : CallAssertion =>
      this
    case _ : SkipCallAssertion =>
        this
    case ContractAssertion(scope, specname, instname, lemmaname, instli, followupAssert) =>
      // The contract's instantiation list has its terms and its types substituted through
      // inst_instlist.
      val sinstli = instli.inst_instlist(subst, tysubst, trp, substeqp)
      val sfollowupAssert = followupAssert.map(_.inst_assertion(subst, tysubst, trp, substeqp))
      if ((sinstli==instli) && (sfollowupAssert eq followupAssert)) this
      else ContractAssertion(scope, specname, instname, lemmaname, sinstli, sfollowupAssert)
  }

  def tlinst(subst: Map[Xov, Expr], tysubst: Map[TyOv, Type]): Assertion = this match {
    case InvariantAssertion(scope, invariant, exceptions, wfbound) =>
      val sinv = invariant.inst_expr(subst, tysubst, true, false)
      val swfb = wfbound.map(_.inst_expr(subst, tysubst, true, false))
      val sexceptions = exceptions.map(_.inst_exc(subst, tysubst, true, false))
      if ((invariant eq sinv) && (wfbound==swfb) && (exceptions==sexceptions)) this
      else ProgConstrs.mkinvariantassert(scope, sinv, sexceptions, swfb)
    case a : AssumeInvariantAssertion =>
      val (scope, invariant, exceptions, wfbound) = (a.scope, a.invariant, a.exceptions, a.optwfbound)
      val sinv = invariant.inst_expr(subst, tysubst, true, false)
      val swfb = wfbound.map(_.inst_expr(subst, tysubst, true, false))
      val sexceptions = exceptions.map(_.inst_exc(subst, tysubst, true, false))
      if ((invariant eq sinv) && (wfbound==swfb) && (exceptions==sexceptions)) this
      else ProgConstrs.mkassumeinvariantassert(scope, sinv, sexceptions, swfb)
    case ah : AnyCutAssertion =>
      val scfm = ah.cutfma.inst_expr(subst, tysubst, true, false)
      ah.AnyCutAssertion(ah.scope, scfm)
    case WfAssertion(scope, wfbound) =>
      val swfb = wfbound.inst_expr(subst, tysubst, true, false)
      if (wfbound eq swfb) this 
      else ProgConstrs.mkwfassert(scope, swfb)
    case StructAssertion(scope, structbound) =>
      val sstb = structbound.inst_expr(subst, tysubst, true, false)
      if (structbound eq sstb) this
      else ProgConstrs.mkstructassert(scope, sstb)
    case _ : CallAssertion =>
      this
    case _ : SkipCallAssertion =>
        this
    case ContractAssertion(scope, specname, instname, lemmaname, instli, followupAssert) =>
      val sinstli = instli.inst_instlist(subst, tysubst, true, false)
      // Follow-up assertions stay in the fixed trace mode.
      val sfollowupAssert = followupAssert.map(_.tlinst(subst, tysubst))
      if ((sinstli==instli) && (sfollowupAssert eq followupAssert)) this
      else ContractAssertion(scope, specname, instname, lemmaname, sinstli, sfollowupAssert)
  }
}
