/*
 * Substitutes into the initial term of a variable declaration; random declarations have no term,
 * and the declared variable is never touched.
 */
package kiv.expr

import kiv.prog.{Vdecl, Vardecl, Rvardecl}

trait InstVdecl { this: Vdecl =>

  def tlinst_vdeclterm (vs:List[Xov], subst:Map[Xov, Expr], tysubst:Map[TyOv, Type], selp : Boolean): Vdecl = this match {
    case Vardecl(vari, term) => {val strm = term.tlinst(vs, subst, tysubst, selp)
      if(term eq strm) this else Vardecl(vari, strm) }
    case _ : Rvardecl => this
  }

}
