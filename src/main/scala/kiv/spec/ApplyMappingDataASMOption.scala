/*
 * Maps data ASM options; every option without data comes back unchanged.
 */
package kiv.spec

import kiv.expr.Xov
import kiv.spec.DataASMOptions.{AtomicDeclarations, CompleteState, GhostFreeDecls, GhostMovers,
	GuaranteedTermination, RelyGuarInv, SimpleGuarantee, StrongInvTheorems}

trait ApplyMappingDataASMOption {
	this: DataASMOption =>

	def apply_mapping(hmap: Sigmap): DataASMOption =
		this match {
			case CompleteState => this
			case GuaranteedTermination => this
			case GhostFreeDecls => this
			case StrongInvTheorems => this
			case RelyGuarInv => this
			case SimpleGuarantee => this
			case AtomicDeclarations => this
			// Each ghost variable must map to exactly one variable, otherwise apply_mapping_xov
			// throws.
			case GhostMovers(ghostvars: List[Xov]) =>
				GhostMovers(ghostvars.map(_.apply_mapping_xov(hmap)))
		}
}
