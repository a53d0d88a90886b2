/*
 * Maps an ownership relation between expressions: ownee and owner through the simple expression
 * mapping, and the guarded state variable and optional predicate through hmap, each to exactly one
 * result.
 */
package kiv.spec

import kiv.dataasm.ExprOwnedBy
import kiv.expr.Xov

trait ApplyMappingExprOwnedBy {
	this: ExprOwnedBy =>

	def apply_mapping(mapping: Mapping,genvars: List[Xov],actvars: List[Xov],hmap: Sigmap): ExprOwnedBy =
		ExprOwnedBy(
			ownee.apply_mapping_expr_simple(mapping, genvars, actvars),
			owner.apply_mapping_expr_simple(mapping, genvars, actvars),
			guardedstate.apply_mapping_xov(hmap),
			predicate.map(_.ap_hmap_op_simple(hmap)))
}
