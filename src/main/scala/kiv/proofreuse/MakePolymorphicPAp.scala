/*
 * Converts predicate applications recursively. Conditionals are rebuilt from their three converted
 * parts, and mod-function applications get an operation built from the converted function's type.
 */
package kiv.proofreuse

import kiv.expr.{PExpr, PAp}
import kiv.expr.FormulaPattern.AnyIte
import kiv.signature.GlobalSig.mkmodfun_op

trait MakePolymorphicPAp { this : PAp =>

  def check_types = {ptermlist.foreach(_.check_types)}

  def mk_polymorphic(elemna: String) : PExpr = {
    val fct = pfct
    val termlist = ptermlist
    if(fct.iteopp) {
      val List(polytest, polythn, polyels) = termlist.map(_.mk_polymorphic(elemna))
      AnyIte(polytest, polythn, polyels)
    }
    else {
      if (fct.modfunopp) {
        // The first converted term is the function, and the rest are its arguments.
        val polyfun :: polyargs = termlist.map(_.mk_polymorphic(elemna))
        // the mod-function operation is rebuilt for the new type
        PAp(mkmodfun_op(polyfun.typ), polyfun :: polyargs)
      }
      else {
        // Any other application converts its function symbol and its arguments separately.
        PAp(fct.mk_polymorphic(elemna),termlist.map(_.mk_polymorphic(elemna)))
      }
    }
  }

}
