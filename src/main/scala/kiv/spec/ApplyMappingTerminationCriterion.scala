/*
 * Maps a termination criterion: the deadlock or lock freedom expression goes through the simple
 * expression mapping, and having no criterion stays as it is.
 */
package kiv.spec

import kiv.expr.{Expr, Xov}

trait ApplyMappingTerminationCriterion {
	this: TerminationCriterion =>

	def apply_mapping(mapping: Mapping,genvars: List[Xov],actvars: List[Xov]): TerminationCriterion =
		this match{
			case NoTerminationCriterion =>
				this
			case DeadlockFreedom(dfp:Expr) =>
				DeadlockFreedom(dfp.apply_mapping_expr_simple(mapping, genvars, actvars))
			case LockFreedom(lfp:Expr) =>
				LockFreedom(lfp.apply_mapping_expr_simple(mapping, genvars, actvars))
	}
}
