/*
 * Maps a procedure declaration. The procedure goes through hmap, and each formal parameter list is
 * flattened so that every parameter contributes its mapped components. The body uses either the
 * simple or the full program mapping. apply_mapping builds the Sigmap from the declaration's own
 * variables and picks the variant.
 */
package kiv.spec

import kiv.expr.Xov
import kiv.prog.{Fpl, Procdecl}
import kiv.util.Primitive

trait ApplyMappingProcdecl {
	this: Procdecl =>

	def ap_hmap(hmap: Sigmap): Procdecl = {
		val prg = this.prog
		val Fpl(valpms,varpms,outpms) = this.fpl
		val sproc = this.proc.ap_hmap(hmap)
		val svalp = Primitive.FlatMapCopy((v: Xov) => v.ap_hmap_xov(hmap), valpms)
		val sprg = prg.ap_hmap_pexpr(hmap)
		val svarp = Primitive.FlatMapCopy((v: Xov) => v.ap_hmap_xov(hmap), varpms)
		val soutp = Primitive.FlatMapCopy((v: Xov) => v.ap_hmap_xov(hmap), outpms)
		val sfpl = {
			// The original Fpl object is kept when all three parameter lists are unchanged.
			if (valpms == svalp && varpms == svarp && outpms == soutp) this.fpl
			else Fpl(svalp,svarp,soutp)
		}
		kiv.prog.ProcPdlConstrs.mkprocdecl(sproc,sfpl,sprg)
	}

	/**
	 * The declaration's variables serve as both the first and the second variable list of
	 * toSigMap. The simple variant is chosen only when there are no program operations and all
	 * sort equalities and restrictions are trivial.
	 */
	def apply_mapping(mapping: Mapping,actvars: List[Xov]): Procdecl = {
		val allvs = this.allvars
		//fixme: genvars missing
		val hmap = mapping.toSigMap(allvs,allvs,actvars)
		val allvs2 = actvars ::: mapping.varmapli.flatMap(_.mapvarlist)
		if (ApplyMapping.is_simple_hmap(hmap,mapping.progopli)) this.ap_simplehmap(hmap)
		else this.ap_hmap(hmap)
	}

	def ap_simplehmap(hmap: Sigmap): Procdecl = {
		val prg = this.prog
		val Fpl(valpms,varpms,outpms) = this.fpl
		val svalp = Primitive.FlatMapCopy((v: Xov) => v.ap_hmap_xov(hmap), valpms)
		val sproc = this.proc.ap_hmap(hmap)
		val sprg = prg.ap_simplehmap_pexpr(hmap)
		val svarp = Primitive.FlatMapCopy((v: Xov) => v.ap_hmap_xov(hmap), varpms)
		val soutp = Primitive.FlatMapCopy((v: Xov) => v.ap_hmap_xov(hmap), outpms)
		val sfpl = {
			if(valpms == svalp && varpms == svarp && outpms == soutp) this.fpl
			else Fpl(svalp,svarp,soutp)
		}
		// A failure in mkprocdecl is rethrown unchanged.
		try {
			kiv.prog.ProcPdlConstrs.mkprocdecl(sproc,sfpl,sprg)
		}
		catch  {
			case e:Throwable => {
				val r = prg.ap_simplehmap_pexpr(hmap)
				val zz = 1
				throw e
			}
		}

	}

}
