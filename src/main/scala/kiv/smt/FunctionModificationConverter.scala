/*
 * Rewrites every function modification (a function updated at some arguments to a new value) into
 * a lambda term, for a whole lemma base, for all spec bases of an export spec, or for the formulas
 * of a goal sequent. The container entry points only map removeModfun over their contents.
 * removeModfun builds a partial function that replaces matched subterms through
 * ToolBox.replaceHOL.
 */
package kiv.smt

import kiv.expr.FormulaPattern.{Con, Eq, FunctionModification, Ite}
import kiv.expr.{Ap, Expr, Lambda, Xov}
import kiv.lemmabase.Lemmabase
import kiv.lemmabase.SpeclemmabaseList._
import kiv.signature.{DefNewSig, GlobalSig}
import kiv.config

object FunctionModificationConverter {
  def removemodfuns(base: Lemmabase): Lemmabase = base.mapBase(_.applySeqandSMTInfo(removeModfun))

  def apply(exportSpec: ExportSpec): ExportSpec = {
    val newSpecbases = exportSpec.allspecbases.mapBases(removemodfuns _)
    exportSpec.copy(allspecbases = newSpecbases)
  }

  def apply(goalState: GoalTransformationState): GoalTransformationState = {
    val newSequent = goalState.goal.mapFmas(removeModfun)
    goalState.copy(goal = newSequent)
  }

  // Replaces each function modification by a lambda that yields the new value
  // where all arguments match and the old function's result elsewhere.
  def removeModfun(e: Expr): Expr = {
    def replaceFun(e: Expr): PartialFunction[Expr, Expr] = {
      // When config.smt.monadicFunctionToUnconstrainedArray is set, modifications with exactly one
      // argument do not match and are left unchanged.
      case FunctionModification(fun, args, value) if (!config.smt.monadicFunctionToUnconstrainedArray || args.length != 1) =>
        val patvars = e.vars
        val forbidden = e.allvars
        val initialVars = args.zipWithIndex map (pair => Xov(Symbol("arg" + pair._2), pair._1.typ, false))
        // The names arg0, arg1 and so on are renamed where needed so that they clash with no
        // variable of the whole expression e.
        val newVars = DefNewSig.new_xov_list(initialVars, patvars, forbidden, false)
        // The conjunction starts from true, so arguments a and b give Con(Con(true, arg0 = a),
        // arg1 = b).
        val newVarsEqArgs = newVars.zip(args).foldLeft(GlobalSig.true_op: Expr) {
          case (condition, xovPair) => Con(condition, Eq(xovPair._1, xovPair._2))
        }
        Lambda(newVars, Ite(newVarsEqArgs, value, Ap(fun, newVars)))
    }

    ToolBox.replaceHOL(e, replaceFun(e))
  }
}
