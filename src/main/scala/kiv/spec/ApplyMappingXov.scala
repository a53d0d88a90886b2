package kiv.spec

import kiv.expr.Xov
import kiv.printer.Prettyprint.xpp
import kiv.util.Typeerror

trait ApplyMappingXov {
	this: Xov =>

	/**
	 * A variable that the map lacks stays as it is where the mapping leaves its type as it is (the
	 * simple mapping of MakePolymorphic maps no variables); one whose type is mapped is an error.
	 */
	def ap_hmap_xov(hmap: Sigmap): List[Xov] = {
		val optmappedv = hmap.get(this)
		//fixme: deal with update variables here?
		if (optmappedv.nonEmpty) optmappedv.get
		else if (typ.ap_hmap(hmap.sortmap) == List(typ)) List(this)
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
