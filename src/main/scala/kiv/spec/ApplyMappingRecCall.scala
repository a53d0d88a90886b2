/*
 * Maps a recursive call description under a Sigmap built from its own called expression, tests and
 * blocked variables. The called expression can map to several expressions, and each one gets its
 * own RecCall with the same mapped tests and blocked variables.
 */
package kiv.spec

import kiv.expr.Xov

trait ApplyMappingRecCall {
	this: RecCall =>

	def apply_mapping(mapping: Mapping, genvars: List[Xov], actvars: List[Xov]): List[RecCall] = {
		val allvs = (calledexpr.allvars:::tests.flatMap(_.allvars) ::: blockedvars).distinct
		val hmap = mapping.toSigMap(allvs, genvars, actvars)
		val rcalls = calledexpr.ap_hmap(hmap)
		// If mapping the called expression yields a program, no calls are returned at all.
		if (rcalls._1.nonEmpty) Nil
		else rcalls._2.map(x => RecCall(x, tests.map(_.ap_hmap_fma(hmap)), blockedvars.flatMap(_.ap_hmap_xov(hmap))))
	}

}
