/*
 * Maps the expression of a named expression and keeps its name.
 */
package kiv.spec

import kiv.expr.{NamedExpr, Xov}

trait ApplyMappingNamedExpr {
	this: NamedExpr =>

	def apply_mapping(mapping: Mapping,genvars: List[Xov],actvars: List[Xov]): NamedExpr =
		NamedExpr(name, expr.apply_mapping_expr_simple(mapping, genvars, actvars))
}
