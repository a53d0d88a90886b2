/*
 * Instantiates a pattern application, compiling the function and all argument patterns together
 * once. After instantiation, a lambda applied to plain expressions is beta-reduced by substitution
 * rather than kept as an application.
 */
package kiv.mvmatch

import kiv.expr._
import kiv.printer.Prettyprint
import kiv.util.Typeerror

import Mv._

trait CompApplyPatMatchPatPAp { self:PatPAp =>
  def comp_apply_patmatch : MVMatch => PExpr = {
    val subst_fs = (self.patpfct::self.patptermlist).map(_.comp_apply_patmatch)
    (subst:MVMatch) =>
    {
      // The function pattern heads the compiled list, so the first instance is the function and
      // the rest are the arguments in order.
      val cfct::ctermlist = subst_fs.map(_(subst))
      (cfct,ctermlist) match {
        // beta-reduce an instantiated lambda applied to expressions
        case (_,_) if(!patpfct.patlambdap && ctermlist.forall(_.exprp)) => {
          // Reduction is tried only when the function pattern is not itself a lambda pattern and
          // every argument is an expression; otherwise the PAp is rebuilt.
          cfct match {
            case Lambda(vl,lambdaexpr) =>
              // An arity mismatch, e.g. a two-parameter lambda given three arguments, raises a
              // Typeerror instead of substituting.
              if(ctermlist.length != vl.length) throw Typeerror(Prettyprint.xformat("Illegal application of ~A on ~A",cfct,ctermlist))
              else lambdaexpr.subst(vl,ctermlist.map(_.toExpr),false,false)
            case _ => PAp(cfct,ctermlist)
          }
        }
        case _ => PAp(cfct,ctermlist)
      }
    }
  }
}
