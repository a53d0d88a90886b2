package kiv.mvmatch

import kiv.expr._
import kiv.mvmatch.Mv._
import kiv.printer.Prettyprint.xformat
import kiv.util.{Brancherror, Typeerror}

trait CompApplyPatMatchPatExpr { this: PatExpr =>

  /**
   * Compiles the instantiation of the pattern: meta variables look up their binding, applications
   * are built from their compiled parts (beta reducing an instantiated lambda, as apply_patmatch
   * does); the other constructs instantiate through apply_patmatch.
   */
  def comp_apply_patmatch : MVMatch => Expr = this match {
    case op: InstOp => (_: MVMatch) => op
    case v: Xov => (_: MVMatch) => v
    case mv: Exprmv => (subst: MVMatch) => getMatchingExpr(subst, mv)
    case mv: Termmv => (subst: MVMatch) => getMatchingTerm(subst, mv)
    case mv: Xmv => (subst: MVMatch) => getMatchingXov(subst, mv)
    case PatAp(fct, termlist) =>
      val subst_f = fct.comp_apply_patmatch
      val subst_fs = CompApplyPatmatch.comp_apply_patmatch_exprlist(termlist)
      val lambdapat = fct.patlambdap
      (subst: MVMatch) => {
        val cfct = subst_f(subst)
        val ctermlist = subst_fs(subst)
        cfct match {
          case Lambda(argvs, body) if !lambdapat =>
            if (ctermlist.length != argvs.length)
              throw Typeerror(xformat("Illegal application of ~A on ~A", cfct, ctermlist))
            else body.subst(argvs, ctermlist, false, false)
          case _ => Ap(cfct, ctermlist)
        }
      }
    case _ => (subst: MVMatch) => apply_patmatch(subst)
  }

  /** The compiled instantiation of a pattern that stands for a variable. */
  def comp_apply_patmatch_var : MVMatch => Xov = this match {
    case v: Xov => (_: MVMatch) => v
    case mv: Xmv => (subst: MVMatch) => getMatchingXov(subst, mv)
    case _ => throw new Brancherror()
  }
}
