/*
 * Rebuilds a machine under a mapping by handing each part to its own apply_mapping; the name and
 * usedsubmachines stay as they are.
 */
package kiv.spec

import kiv.expr.Xov
import kiv.parser.Machine
import kiv.prog.Opdeclaration0

trait ApplyMappingMachine {
	this: Machine =>

	def apply_mapping(mapping: Mapping,genvars: List[Xov],actvars: List[Xov],hmap: Sigmap): Machine =
		// Declarations are mapped and cast back to Opdeclaration0, and every state variable and
		// the thread id must map to exactly one variable.
		Machine(name,
				decllist.map(_.apply_mapping(mapping,genvars,actvars).asInstanceOf[Opdeclaration0]),
				threadid.map(_.apply_mapping_xov(hmap)),
				crash.apply_mapping(mapping, genvars, actvars, hmap),
				dataasmtype.apply_mapping(mapping, genvars, actvars, hmap),
				state.map(_.apply_mapping_xov(hmap)),
				localstate.map(_.apply_mapping_xov(hmap)),
				ghoststate.map(_.apply_mapping_xov(hmap)),
				options.map(_.apply_mapping(hmap)),
				availablesubmachines.map(_.apply_mapping(mapping,genvars,actvars,hmap)),
				usedsubmachines
				)
}
