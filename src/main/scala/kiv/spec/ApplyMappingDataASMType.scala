/*
 * Maps both kinds of data ASM type field by field. Named and plain expressions go through the
 * simple expression mapping. Ownership and invariant parts use their own apply_mapping methods,
 * which also take hmap.
 */
package kiv.spec

import kiv.expr.{Expr, NamedExpr, Xov}
import kiv.dataasm.{ASMOwnedBy1, ExprOwnedBy, InvariantExpression, OwnerSort, OwnershipField}

trait ApplyMappingDataASMType {
	this: DataASMType =>

	def apply_mapping(mapping: Mapping,genvars: List[Xov],actvars: List[Xov], hmap: Sigmap): DataASMType =
		this match {
			// Sequential variant: two lists of named expressions and two expressions, each mapped
			// in its position.
			case SequentialDataASM(gs:List[NamedExpr], eis:List[NamedExpr],ge:Expr,eg:Expr) =>
				SequentialDataASM(gs.map(_.apply_mapping(mapping, genvars, actvars)),
								  eis.map(_.apply_mapping(mapping, genvars, actvars)),
								  ge.apply_mapping_expr_simple(mapping, genvars, actvars),
								  eg.apply_mapping_expr_simple(mapping, genvars, actvars))
			// Concurrent variant: the ifin flag is kept and every other field is mapped. The owner
			// sort needs only the mapping and hmap, while the ownership fields, owned expressions,
			// owned ASMs and invariant expressions also need genvars and actvars. The termination
			// criterion uses its own mapping.
			case ConcurrentDataASM(ifin:Boolean, gs:List[NamedExpr], eis:List[NamedExpr],ge:Expr,eg:Expr,
						  idle: Expr, ei: Expr, tc: TerminationCriterion, gua: List[Expr], ow: Option[OwnerSort], ows: List[OwnershipField], exowih: List[ExprOwnedBy], eexowih: List[ExprOwnedBy], asmowih: List[ASMOwnedBy1], invexpr:List[InvariantExpression], einvexpr:List[InvariantExpression]) =>
				ConcurrentDataASM(ifin,
					gs.map(_.apply_mapping(mapping, genvars, actvars)),
					eis.map(_.apply_mapping(mapping, genvars, actvars)),
					ge.apply_mapping_expr_simple(mapping, genvars, actvars),
					eg.apply_mapping_expr_simple(mapping, genvars, actvars),
					idle.apply_mapping_expr_simple(mapping, genvars, actvars),
					ei.apply_mapping_expr_simple(mapping, genvars, actvars),
					tc.apply_mapping(mapping, genvars, actvars),
					gua.map(_.apply_mapping_expr_simple(mapping, genvars, actvars)),
					ow.map(_.apply_mapping(mapping, hmap)),
					ows.map(_.apply_mapping(mapping, genvars, actvars, hmap)),
					exowih.map(_.apply_mapping(mapping, genvars, actvars, hmap)),
					eexowih.map(_.apply_mapping(mapping, genvars, actvars, hmap)),
					asmowih.map(_.apply_mapping(mapping, genvars, actvars, hmap)),
					invexpr.map(_.apply_mapping(mapping, genvars, actvars, hmap)),
					einvexpr.map(_.apply_mapping(mapping, genvars, actvars, hmap))
				)
		}
}
