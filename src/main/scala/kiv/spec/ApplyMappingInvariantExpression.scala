/*
 * Maps an invariant expression: the expression through the simple expression mapping and each
 * quantified variable to exactly one variable via hmap.
 */
package kiv.spec

import kiv.dataasm.InvariantExpression
import kiv.expr.Xov

trait ApplyMappingInvariantExpression {
	this: InvariantExpression =>

	def apply_mapping(mapping: Mapping,genvars: List[Xov],actvars: List[Xov], hmap: Sigmap): InvariantExpression =
		InvariantExpression(expr.apply_mapping_expr_simple(mapping, genvars, actvars), quantified.map(_.apply_mapping_xov(hmap)))
}
