package kiv.expr

import kiv.instantiation.Substlist
import kiv.util.Primitive

/**
 * Replacement of the term cterm by sterm (see SubstTermExpr) in the terms of a substitution; the
 * variables stay.
 */
trait SubstTermSubstlist {
  this: Substlist =>

  def subst_trm(cterm : Expr, sterm : Expr) : Substlist = {
    val rterms = Primitive.smapcar((t : Expr) => t.subst_trm(cterm, sterm), sutermlist)
    if (rterms eq sutermlist) this else Substlist(suvarlist, rterms)
  }
}
