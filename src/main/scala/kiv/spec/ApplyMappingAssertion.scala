/*
 * Maps the formulas, bounds and exception specifications inside program assertions in two forms.
 * In ap_simplehmap every term maps to a list of terms; in ap_hmap a term may also yield a program.
 * Where nothing changed, the same assertion object comes back. Call and skip-call assertions stay
 * unchanged, and contract assertions get their instantiation and follow-up assertion mapped.
 */
package kiv.spec

import kiv.instantiation.Instlist
import kiv.prog.{AnyCutAssertion, Assertion, AssumeInvariantAssertion, CallAssertion, ContractAssertion,
	InvariantAssertion, SkipCallAssertion, StructAssertion, WfAssertion}
import kiv.prog.ProgConstrs.{mkstructassert, mkwfassert}

trait ApplyMappingAssertion {
	this: Assertion =>

	def ap_simplehmap(hmap: Sigmap): Assertion = this match {
		case InvariantAssertion(scope,invariant,exceptions,wfbound) => {
			val sinv = invariant.ap_simplehmap_fma(hmap)
			val swfb = wfbound.map(_.ap_simplehmap(hmap))
			val sexceptions = exceptions.map(_.ap_simplehmap(hmap))
			// The assertion is kept when the invariant is the same object, the bound maps to
			// itself alone and the exceptions are equal; otherwise only the first component of the
			// mapped bound is used.
			if (invariant.eq(sinv) && wfbound.map(List(_)) == swfb && exceptions == sexceptions) this
			else InvariantAssertion(scope, sinv, sexceptions, swfb.map(_.head))
		}
		case AssumeInvariantAssertion(scope,invariant,exceptions,wfbound) => {
			val sinv = invariant.ap_simplehmap_fma(hmap)
			val swfb = wfbound.map(_.ap_simplehmap(hmap))
			val sexceptions = exceptions.map(_.ap_simplehmap(hmap))
			if (invariant.eq(sinv) && wfbound.map(List(_)) == swfb && exceptions == sexceptions) this
			else AssumeInvariantAssertion(scope, sinv, sexceptions, swfb.map(_.head))
		}
		case ac:AnyCutAssertion => {
			val scfm = cutfma.ap_simplehmap_fma(hmap)
			ac.AnyCutAssertion(scope, scfm)
		}
		case WfAssertion(scope,wfbound) => {
			val swfb = wfbound.ap_simplehmap(hmap)
			if (List(wfbound) == swfb) this
			else mkwfassert(scope, swfb.head)
		}
		case StructAssertion(scope,structbound) => {
			val sstb = structbound.ap_simplehmap(hmap)
			if (List(structbound) == sstb) this
			else mkstructassert(scope, sstb.head)
		}
		case _:CallAssertion =>
			this
		case _:SkipCallAssertion =>
			this
		case ContractAssertion(scope, specname, instname, lemmaname, inst, followupAssert) =>
		{
			// Each substituted variable is zipped with the components of its mapped term, so a
			// variable mapped to two variables gets two entries; zip drops any components beyond
			// the shorter list. The type substitution is kept as it is.
			val mapsubst = inst.subst.flatMap(vt => (vt._1.ap_hmap_xov(hmap) zip vt._2.ap_simplehmap(hmap)).toMap)
			val mapFollowupAssert = followupAssert.map(_.ap_simplehmap(hmap))
			ContractAssertion(scope, specname, instname, lemmaname, Instlist(mapsubst, inst.tysubst), mapFollowupAssert)
		}
	}

	/**
	 * Follows ap_simplehmap, but bounds go through ap_hmap, so an unchanged bound is recognised
	 * only as (None, List(bound)). Any program that mapping a bound yields is not used, and
	 * exceptions still use the simple mapping.
	 */
	def ap_hmap(hmap: Sigmap): Assertion = this match {
		case InvariantAssertion(scope,invariant,exceptions,wfbound) => {
			val sinv = invariant.ap_hmap_fma(hmap)
			val swfb = wfbound.map(_.ap_hmap(hmap))
			val sexceptions = exceptions.map(_.ap_simplehmap(hmap))
			if (invariant.eq(sinv) && wfbound.map(bound => (None,List(bound))) == swfb && sexceptions == exceptions) this
			else InvariantAssertion(scope, sinv, sexceptions, swfb.map(_._2.head))
		}
		case AssumeInvariantAssertion(scope,invariant,exceptions,wfbound) => {
			val sinv = invariant.ap_hmap_fma(hmap)
			val swfb = wfbound.map(_.ap_hmap(hmap))
			val sexceptions = exceptions.map(_.ap_simplehmap(hmap))
			if (invariant.eq(sinv) && wfbound.map(bound => (None,List(bound))) == swfb && sexceptions == exceptions) this
			else AssumeInvariantAssertion(scope, sinv, sexceptions, swfb.map(_._2.head))
		}
		case ac:AnyCutAssertion => {
			val scfm = cutfma.ap_hmap_fma(hmap)
			ac.AnyCutAssertion(scope, scfm)
		}
		case WfAssertion(scope,wfbound) => {
			val swfb = wfbound.ap_hmap(hmap)
			if ((None,List(wfbound)) == swfb) this
			else mkwfassert(scope, swfb._2.head)
		}
		case StructAssertion(scope,structbound) => {
			val sstb = structbound.ap_hmap(hmap)
			if ((None,List(structbound)) == sstb) this
			else mkstructassert(scope, sstb._2.head)
		}
		case _:CallAssertion =>
			this
		case _:SkipCallAssertion =>
			this
		case ContractAssertion(scope, specname, instname, lemmaname, inst, followupAssert) =>
			// The substitution terms are mapped with the simple mapping here too, and only the
			// follow-up assertion uses ap_hmap.
			val mapsubst = this.inst.subst.flatMap(vt => (vt._1.ap_hmap_xov(hmap) zip vt._2.ap_simplehmap(hmap)).toMap)
			val mapFollowupAssert = followupAssert.map(_.ap_hmap(hmap))
			ContractAssertion(scope, specname, instname, lemmaname, Instlist(mapsubst, this.inst.tysubst), mapFollowupAssert)
	}

}
