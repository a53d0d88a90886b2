package kiv.spec

import kiv.expr.Xov
import kiv.printer.Prettyprint.xpp
import kiv.util.Typeerror

trait ApplyMappingXov {
	this: Xov =>

	/**
	 * Unlike sorts and operations, an unmapped variable is an error, not an identity mapping.
	 */
	def ap_hmap_xov(hmap: Sigmap): List[Xov] = {
		val optmappedv = hmap.get(this)
		//fixme: deal with update variables here?
		if (optmappedv.nonEmpty) optmappedv.get
		else throw Typeerror(s"Variable ${xpp(this)} not mapped")
	}

	/**
	 * Throws unless the variable maps to exactly one variable.
	 */
	def apply_mapping_xov(hmap: Sigmap): Xov = {
		val r = this.ap_hmap_xov(hmap)
		if (r.length != 1)
			throw Typeerror("todo")
		else r.head
	}
	
}
