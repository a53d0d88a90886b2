/*
 * Renames a procedure's formal value, var and out parameters as variables, returning this when all
 * three lists come back as the very same objects.
 */
package kiv.spec

import kiv.expr.Xov
import kiv.prog.{Fpl}
import kiv.util.Primitive.smapcar

trait ApplyMorphismFpl {

  self: Fpl =>

  def ap_morphism(morphism: Morphism): Fpl = {

    val svalp = smapcar((v: Xov) => v.ap_morphism_xov(morphism), fvalueparams)
    val svarp = smapcar((v: Xov) => v.ap_morphism_xov(morphism), fvarparams)
    val soutp = smapcar((v: Xov) => v.ap_morphism_xov(morphism), foutparams)
    if ((fvalueparams eq svalp)
        && (fvarparams eq svarp)
        && (foutparams eq soutp)) this
    else Fpl(svalp, svarp, soutp)

  }

}
