/*
 * Maps variable declarations the same way as assignments. Each declared variable becomes one
 * declaration per mapped component, and detuple may return an extra declaration; the full variant
 * uses the simple one.
 */
package kiv.spec

import kiv.expr.{PExpr, Xov}
import kiv.prog.{Rvardecl, Vardecl, Vdecl}
import kiv.util.Primitive.Map2

trait ApplyMappingVdecl {
	this: Vdecl =>

	// smap-vdecl direct
	def ap_simplehmap(hmap: Sigmap): (Option[Vardecl],List[Vdecl]) = this match {
		case Vardecl(v,term) => {
			val svarlist = v.ap_hmap_xov(hmap)
			// detuple splits the mapped term to match the number of component variables.
			val (optsvd,sterms) = term.ap_simplehmap_pexpr(hmap).detuple(svarlist.length,hmap)
			if (optsvd.isEmpty && List(v) == svarlist && List(term) == sterms) (None,List[Vdecl](this))
			else (optsvd,Map2((sv:Xov,ter:PExpr) => Vardecl(sv,ter),svarlist,sterms))
		}
		// One Rvardecl per mapped component.
		case Rvardecl(v) => {
			val svarlist = v.ap_hmap_xov(hmap)
			(None, if(List(v) == svarlist) List(this)
				   else svarlist.map(Rvardecl(_)))
		}
	}

	/**
	 * Declarations use the simple term mapping even under the full mapping.
	 */
	def ap_hmap(hmap: Sigmap): (Option[Vardecl],List[Vdecl]) = ap_simplehmap(hmap)

}
