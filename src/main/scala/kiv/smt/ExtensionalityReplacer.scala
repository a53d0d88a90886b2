/*
 * Rewrites equalities between function-typed terms into universally quantified pointwise
 * equalities, either in every lemma base of an export spec or in a goal and its axioms. Both entry
 * points send each expression through ExtensionalityReplacerHelper. The helper finds two-argument
 * equalities whose sides pass a type predicate and hands them to convertFunctionEquality.
 */
package kiv.smt

import kiv.expr._
import kiv.lemmabase.Lemmabase
import kiv.lemmabase.SpeclemmabaseList.toSpeclemmabaseList
import kiv.signature.{DefNewSig, GlobalSig}

object ExtensionalityReplacer {
  def apply(spec : ExportSpec): ExportSpec = {
    val replSpecbases = spec.allspecbases.mapBases(replaceFunctionEqs(_: Lemmabase))
    spec.copy(allspecbases = replSpecbases)
  }

  def apply(goalState: GoalTransformationState) : GoalTransformationState = {
    val newGoal = goalState.goal.mapFmas(replaceFunctionEqs)
    val newAxioms = goalState.axioms.map(_.applySeqandSMTInfo(replaceFunctionEqs))
    goalState.copy(goal = newGoal, axioms = newAxioms)
  }

  private def replaceFunctionEqs(base: Lemmabase) : Lemmabase = {
    base.mapBase(_.applySeqandSMTInfo(replaceFunctionEqs))
  }

  private def replaceFunctionEqs(e: Expr) : Expr = {
    val replacer = ExtensionalityReplacerHelper(convertFunctionEquality, _.funtypep)
    replacer.apply(e)
  }

  // lhs = rhs on functions becomes: all args. lhs(args) = rhs(args)
  private def convertFunctionEquality(lhs: Expr, rhs: Expr) : Expr = {
    val typeList = lhs.typ.typelist
    val pats = lhs.vars ++ rhs.vars
    val forbidden = lhs.allvars ++ rhs.allvars

    // One variable per argument type, named arg0, arg1, …; new_xov_list then picks the final names
    // against the variables of both sides. For f = g with f of type (int, bool) → int, this gives
    // roughly all arg0, arg1. f(arg0, arg1) = g(arg0, arg1).
    val initialVars = for((typ, i) <- typeList.zipWithIndex) yield Xov(Symbol("arg" + i), typ, false)
    val paramList = DefNewSig.new_xov_list(initialVars, pats, forbidden, true)

    All(paramList, Exprfuns.mkeq(Ap(lhs, paramList), Ap(rhs, paramList)))
  }

}

case class ExtensionalityReplacerHelper(extensionalityf : (Expr, Expr) => Expr, typePred : Type => Boolean) {

  def apply(e : Expr) : Expr = {
    // Only the equality operator with exactly two arguments, both typed as the predicate accepts,
    // matches here; replaceHOL handles every other expression.
    def replaceFun : PartialFunction[Expr, Expr] = {
      case Ap(fct : InstOp, termlist) if fct.rawop == GlobalSig.eq_rop && termlist.size == 2 &&
          typePred(termlist(0).typ) && typePred(termlist(1).typ) =>
        extensionalityf(termlist(0), termlist(1))
    }
    ToolBox.replaceHOL(e, replaceFun)
  }
}
