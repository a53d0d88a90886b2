/*
 * Binds procedure calls in an actual parameter list's value and var arguments to cx, leaving the
 * out-parameters untouched.
 */
package kiv.expr

import kiv.prog._
import kiv.util._

trait BoundApl { this: Apl =>
  def bound_apl(cx: Expr): Apl = {
    val svalp = Primitive.smapcar((x: PExpr) => x.bound_pexpr(cx), avalueparams)
    val svarp = Primitive.smapcar((x: Expr) => x.bound_expr(cx), avarparams)
    if (avalueparams.eq(svalp) && (avarparams eq svarp)) this
    else Apl(svalp, svarp, aoutparams)
  }
}
