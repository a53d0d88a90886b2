/*
 * Rewrites a procedure call's actual parameters with remnumexpr. It maps the value and var
 * parameter lists and carries the output parameters over unchanged.
 */
package kiv.expr

import kiv.prog.Apl
import kiv.util._

trait RemnumexprApl{ this : Apl =>

  def remnumexpr : Apl = {
      val svalp = Primitive.smapcar((_: PExpr).remnumexpr, avalueparams)
      val svarp = Primitive.smapcar((_: Expr).remnumexpr, avarparams)
      if ((svalp eq avalueparams) && (svarp eq avarparams)) this else Apl(svalp, svarp, aoutparams)
  }
}
