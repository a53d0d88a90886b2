/*
 * Rebuilds an ASMOwnedBy1 under a mapping: the owner goes through the simple expression mapping,
 * the guarded state and predicate go through hmap, and the ownee stays unchanged.
 */
package kiv.spec

import kiv.dataasm.ASMOwnedBy1
import kiv.expr.Xov

trait ApplyMappingASMOwnedBy1 {
	this: ASMOwnedBy1 =>

	def apply_mapping(mapping: Mapping,genvars: List[Xov],actvars: List[Xov],hmap: Sigmap): ASMOwnedBy1 =
		ASMOwnedBy1(
			ownee,
			owner.apply_mapping_expr_simple(mapping, genvars, actvars),
			guardedstate.map(_.apply_mapping_xov(hmap)),
			predicate.map(_.ap_hmap_op_simple(hmap)))
}
