/*
 * Finds the image of a procedure, through a Sigmap in ap_hmap and through the mapping's symbol
 * maps in apply_mapping; a procedure without an entry maps to itself.
 */
package kiv.spec

import kiv.prog.Proc

trait ApplyMappingProc {
	this: Proc =>

	def ap_hmap(hmap: Sigmap): Proc = {
	val optmappedp = hmap.get(this)
	if (optmappedp.isEmpty) this
	else optmappedp.get
	}

	def apply_mapping(mapping: Mapping): Proc = {
		val optmproc = mapping.extsymmaplist.find(_.proc == this)
		if (optmproc.isEmpty) this
		else optmproc.get.mapproc
	}
}
