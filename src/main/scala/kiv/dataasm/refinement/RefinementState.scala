/*
 * Bundles the two specifications, the abstraction and both lambda-variable lists. It lazily
 * derives state-variable lists and invariants from them, and replaces state variables by lambda
 * variables in expressions and programs. The thread id, if any, is kept out of the renaming.
 */
package kiv.dataasm.refinement

import kiv.expr.{Expr, PExpr, Xov}
import kiv.prog.Prog
import kiv.spec.DataASMSpec7
import kiv.util.Primitive

case class RefinementState(aSpec: DataASMSpec7, cSpec: DataASMSpec7, abstraction: Expr,
                           aLambdaVars: List[Xov], cLambdaVars: List[Xov]) {
 lazy val aStateVars: List[Xov] = aSpec.globalFullState
  lazy val sStateVarsNoTid: List[Xov] =
    // The optional thread id becomes a set of at most one element; None removes nothing.
    aStateVars.filterNot(Option.option2Iterable(aSpec.threadid).toSet)
  lazy val cStateVars: List[Xov] = cSpec.globalFullState

  lazy val cStateVarsNoTid: List[Xov] =
    cStateVars.filterNot(Option.option2Iterable(cSpec.threadid).toSet)

  lazy val allStateVars: List[Xov] = Primitive.detunion_eq(aStateVars, cStateVars)

  lazy val aInvs: List[Expr] = aSpec.invariants
  lazy val aInstInvs: List[Expr] = aInvs map replLambdaVarsA

  lazy val cInvs: List[Expr] = cSpec.invariants
  lazy val cInstInvs: List[Expr] = cInvs map replLambdaVarsC

  def replLambdaVarsA(expr: Expr): Expr = replLambdaVars(expr, sStateVarsNoTid, aLambdaVars).toExpr
  def replLambdaVarsC(expr: Expr): Expr = replLambdaVars(expr, cStateVarsNoTid, cLambdaVars).toExpr

  def replLambdaVarsA(prog: Prog): Prog = replLambdaVars(prog, sStateVarsNoTid, aLambdaVars).toProg
  def replLambdaVarsC(prog: Prog): Prog = replLambdaVars(prog, cStateVarsNoTid, cLambdaVars).toProg

  // Replaces each state variable by the lambda variable at the same position; callers convert back
  // with toExpr or toProg.
  private def replLambdaVars(pexpr: PExpr, stateVars: List[Xov], lambdaVars: List[Xov]): PExpr = {
    pexpr.repl(stateVars, lambdaVars, true)
  }
}
