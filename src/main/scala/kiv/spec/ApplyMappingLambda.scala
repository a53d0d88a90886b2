/*
 * Maps a lambda: bound variables one to one via hmap, and the body via the simple expression
 * mapping.
 */
package kiv.spec

import kiv.expr.{Lambda, Xov}

trait ApplyMappingLambda {
	this: Lambda =>

	def apply_mapping_lambda(mapping: Mapping,genvars: List[Xov],actvars: List[Xov],hmap: Sigmap): Lambda =
		new Lambda(vl.map(_.apply_mapping_xov(hmap)), lambdaexpr.apply_mapping_expr_simple(mapping,genvars,actvars))
}
