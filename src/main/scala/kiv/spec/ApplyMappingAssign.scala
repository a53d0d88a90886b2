/*
 * Maps assignments under a signature mapping. One assignment can become several, one per component
 * of the mapped variable, and the result may also carry a variable declaration needed for them.
 */
package kiv.spec

import kiv.expr.{Expr, PExpr, Xov}
import kiv.prog.{Asg, Assign, Casg, Rasg, Vardecl}
import kiv.util.Primitive.Map2

trait ApplyMappingAssign {
	this: Assign =>

	// smap-asg direct
	def ap_simplehmap(hmap: Sigmap): (Option[Vardecl],List[Assign]) = this match {
		case Asg(v,term) => {
			val svarlist = v.ap_hmap_xov(hmap)
			// detuple splits the mapped term into as many terms as the variable has components and
			// may return a declaration as well. Example: x mapped to [x1, x2] and a term mapped to
			// a pair (t1, t2) give x1 := t1 and x2 := t2.
			val (optvd,sterms) = term.ap_simplehmap_pexpr(hmap).detuple(svarlist.length,hmap)
			// The original object is returned when no declaration arose and both variable and term
			// are unchanged.
			if (optvd.isEmpty && List(v) == svarlist && List(term) == sterms) (None,List[Assign](this))
			else (optvd,Map2((x: Xov,y:PExpr) => Asg(x,y),svarlist,sterms))
		}
		// One Rasg per mapped component variable.
		case Rasg(v) => {
			val svarlist = v.ap_hmap_xov(hmap)
			(None, if(List(vari) == svarlist) List(this)
				   else svarlist.map(Rasg(_)))
		}
		case Casg(v,term) => {
			val svarlist = v.ap_hmap_xov(hmap)
			val sterm = term.toExpr.ap_simplehmap(hmap)
			(None, if (List(vari) == svarlist && List(term) == sterm) List(this)
				   else Map2((x: Xov,y: Expr) => Casg(x,y),svarlist,sterm))
		}
	}

	def ap_hmap(hmap: Sigmap): (Option[Vardecl],List[Assign]) = this match {
		case Asg(v,term) => {
			val svarlist = v.ap_hmap_xov(hmap)
			val (optvd,sterms) = term.ap_hmap_pexpr(hmap).detuple(svarlist.length,hmap)
			if (optvd.isEmpty && List(v) == svarlist && List(term) == sterms) (None,List[Assign](this))
			else (optvd,Map2((x:Xov,y:PExpr) => Asg(x,y),svarlist,sterms))
		}
		case Rasg(v) => {
			val svarlist = v.ap_hmap_xov(hmap)
			(None, if(List(vari) == svarlist) List(this)
				   else svarlist.map(Rasg(_)))
		}
		case Casg(v,term) =>{
			val svarlist = v.ap_hmap_xov(hmap)
			// Casg terms go through the simple expression mapping even in the full variant.
			val sterm = term.toExpr.ap_simplehmap(hmap)
			(None, if (List(vari) == svarlist && List(term) == sterm) List(this)
				   else Map2((x:Xov,y:Expr) => Casg(x,y),svarlist,sterm))
		}
	}
}
