/*
 * Carries a crash specification over to a mapping. Predicates and expressions go through the
 * simple expression mapping, the classifier variable through hmap, and the syncedwhen lambdas
 * through apply_mapping_lambda. The flags and recoveryproc pass through unchanged.
 */
package kiv.spec

import kiv.expr.Xov

trait ApplyMappingCrashSpecification {
	this: CrashSpecification =>

	def apply_mapping(mapping: Mapping,genvars: List[Xov],actvars: List[Xov], hmap: Sigmap): CrashSpecification = {
		CrashSpecification(
			crashpred.map(_.apply_mapping_expr_simple(mapping, genvars, actvars)),
			crashdomain.map(_.apply_mapping_expr_simple(mapping, genvars, actvars)),
			withcrashneutrality,
			syncedpred.apply_mapping_expr_simple(mapping, genvars, actvars),
			reexecrestriction.apply_mapping_expr_simple(mapping, genvars, actvars),
			introducingsynced,
			crashclassifier.map(_.apply_mapping_xov(hmap)),
			classifierinit.map(_.apply_mapping_expr_simple(mapping, genvars, actvars)),
			introducingclassifier,
			syncedwhen.map(_.apply_mapping_lambda(mapping, genvars, actvars, hmap)),
			localcrash.map(_.apply_mapping_expr_simple(mapping, genvars, actvars)),
			globalcrash.map(_.apply_mapping_expr_simple(mapping, genvars, actvars)),
			recoveryproc
		)
	}
	
}
