/*
 * Maps an ownership field: the field expression by the simple mapping, and the optional predicate
 * to exactly one operation.
 */
package kiv.spec

import kiv.dataasm.OwnershipField
import kiv.expr.Xov

trait ApplyMappingOwnershipField {
	this: OwnershipField =>

	def apply_mapping(mapping: Mapping,genvars: List[Xov],actvars: List[Xov], hmap: Sigmap): OwnershipField =
		OwnershipField(field.apply_mapping_expr_simple(mapping, genvars, actvars), predicate.map(_.ap_hmap_op_simple(hmap)))
}
