/*
 * Substitutes sterm for cterm in an assignment's right-hand term, reusing this when nothing
 * changed; Rasg is returned as is.
 */
package kiv.expr

import kiv.prog._

trait SubstTermAssign {
  this: Assign => 
   def subst_trm(cterm:Expr, sterm:Expr) : Assign = this match {
    case Asg(vari, term) =>
      val strm = term.subst_trm(cterm, sterm)
      if(term eq strm) this else Asg(vari, strm)
    case Rasg(vari) => this
     case Casg(vari, term) =>
      val strm = term.subst_trm(cterm, sterm)
      if(term eq strm) this else Casg(vari, strm)

}
}
