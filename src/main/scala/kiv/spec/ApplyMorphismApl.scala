/*
 * Maps a morphism over the value, var and out lists of a call's actual parameters.
 */
package kiv.spec

import kiv.expr.{Expr, PExpr}
import kiv.prog.{Apl}
import kiv.util.Primitive.smapcar

trait ApplyMorphismApl {

  self: Apl =>

  def ap_morphism(morphism: Morphism): Apl = {
    val svalp = smapcar((v: PExpr) => v.ap_morphism(morphism), avalueparams)
    val svarp = smapcar((v: Expr) => v.ap_morphism(morphism), avarparams)
    val sprocp = smapcar((x: Expr) => x.ap_morphism(morphism), aoutparams)
    // If all three lists come back as the very same objects, this is returned, so an untouched
    // call keeps its identity.
    if ((avalueparams eq svalp)
        && (avarparams eq svarp)
        && (aoutparams eq sprocp)) this else Apl(svalp, svarp, sprocp)
  }

}
