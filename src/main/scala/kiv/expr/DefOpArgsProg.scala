/*
 * Collects the non-predefined operations a program uses, threading the accumulator dops through
 * its parts from left to right. Expressions, assertions, declarations and assignments are handed
 * to their own dfops, so a whole program is reduced to the operations in its terms. Procedure
 * names, labels of calls and exception names are never recorded. Sequential and parallel
 * composition, choices and loops only differ in which parts they visit and in what order.
 */
package kiv.expr

import kiv.util.Primitive._
import kiv.prog._
import kiv.spec._

trait DefOpArgsProg {
  self: Prog =>

  /*
   * This gives the list of operations used in the program.
   * dops is a list of operations which is extended and returned.
   */
  def dfops(dops: List[AnyDefOp]): List[AnyDefOp] = this match {

    case parasg: Parasg1 =>
      adjoinmap(((x: Assign, y: List[AnyDefOp]) => x.dfops(y)), parasg.assignlist1, dops)

    case Comp(prog1, prog2) =>
      val pr1dfops = prog1.dfops(dops)
      val pr2dfops = prog2.dfops(pr1dfops)
      pr2dfops

    case If0(bxp, prog1, optprog2) =>
      val bxpdfops = bxp.dfops(dops)
      val prog1dfops = prog1.dfops(bxpdfops)
      // A missing else branch is treated as Skip, which returns the list unchanged.
      val progopt2dfops = optprog2.getOrElse(Skip).dfops(prog1dfops)
      progopt2dfops

    case Itlif0(bxp, prog1, optprog2) =>
      val bxpdfops = bxp.dfops(dops)
      val prog1dfops = prog1.dfops(bxpdfops)
      val progopt2dfops = optprog2.getOrElse(Skip).dfops(prog1dfops)
      progopt2dfops

    // Throw contributes nothing, neither its exception nor its argument.
    case Throw0(oe, p) =>
      dops

    // Do not consider the handler exceptions.
    case TryCatch(prog, csl) =>
      // The handler bodies are visited in handler order, each extending the list from the one
      // before.
      val prdops = prog.dfops(dops)
      csl.foldLeft(prdops)({
        case (tdfops, OpHandler(exc, prog)) =>
          prog.dfops(tdfops)
        case (tdfops, DefaultHandler(prog)) =>
          prog.dfops(tdfops)
      })

    // Only the case bodies are visited; the matched expression and the patterns add nothing.
    case MatchProg(e, l) =>
      l.foldLeft(dops) { case (tdfops, MatchCase(pat,prog)) => prog.dfops(tdfops) }

    case While(bxp, prog) =>
      prog.dfops (bxp.dfops (dops) )

    case Itlwhile(bxp, prog) =>
      prog.dfops (bxp.dfops (dops) )

    // The loop counter expression is visited before the body.
    case Loop(prog, xp) =>
      prog.dfops(xp.dfops(dops))

    // Only the actual parameters of the call are visited, not the called procedure.
    case Call(_, apl) =>
      apl.dfops(dops)

    case Bcall(_, apl, xp) =>
      apl.dfops(xp.dfops(dops))

    // Initial values of the declared variables are collected before the body.
    case Let(vdl, prog) =>
      prog.dfops(adjoinmap(((x : Vdecl, y: List[AnyDefOp]) => x.dfops(y)), vdl, dops))

    case Itllet(vdl, prog) =>
      prog.dfops(adjoinmap(((x : Vdecl, y: List[AnyDefOp]) => x.dfops(y)), vdl, dops))

    case Skip =>
      dops

    case Abort =>
      dops

    case Choose(_, bcl, prog, prog2) =>
      val bcdfops = bcl.dfops(dops)
      val progdfops = prog.dfops(bcdfops)
      val prog2dfops = prog2.dfops(progdfops)
      prog2dfops

    case Itlchoose(_, bcl, prog, prog2) =>
      val bcdfops = bcl.dfops(dops)
      val progdfops = prog.dfops(bcdfops)
      val prog2dfops = prog2.dfops(progdfops)
      prog2dfops

    // The last field of Forall is not visited.
    case Forall(_, bcl, prog, _) =>
      val bcdfops = bcl.dfops(dops)
      val progdfops = prog.dfops(bcdfops)
      progdfops

    case Pblocked =>
      dops

    case Pstar(prog) =>
      prog.dfops(dops)

    case When(p) =>
      p.dfops(dops)

    // Both labels are visited, each before the program it labels.
    case IntPar(lbl1,prog1,lbl2,prog2,_,_) =>
      val lbl1dfops = lbl1.dfops(dops)
      val prog1dfops = prog1.dfops(lbl1dfops)
      val lbl2dfops = lbl2.dfops(prog1dfops)
      val prog2dfops = prog2.dfops(lbl2dfops)
      prog2dfops

    case Rpar(alpha,beta) =>
      val alphadfops = alpha.dfops(dops)
      val betadfops = beta.dfops(alphadfops)
      betadfops

    case Spar(alpha,beta) =>
      val alphadfops = alpha.dfops(dops)
      val betadfops = beta.dfops(alphadfops)
      betadfops

    case Apar(alpha, beta) =>
      val alphadfops = alpha.dfops(dops)
      val betadfops = beta.dfops(alphadfops)
      betadfops

    case Await(bexp) =>
      bexp.dfops(dops)

    case Por(alpha, beta) =>
      val alphadfops = alpha.dfops(dops)
      val betadfops = beta.dfops(alphadfops)
      betadfops

    case Itlpor(alpha,beta) =>
      val alphadfops = alpha.dfops(dops)
      val betadfops = beta.dfops(alphadfops)
      betadfops

    case Atomic(_, bcls, prog) =>
      val bclsdfops = bcls.dfops(dops)
      val progdfops = prog.dfops(bclsdfops)
      progdfops

    case Exprprog(fma) =>
      fma.dfops(dops)

    // A precall adds nothing.
    case Precall(_, _) =>
      dops

    case ReturnProg(retopt, rettuple) =>
      if (rettuple.nonEmpty) rettuple.get.dfops(dops) else dops

    // The action is visited first, then every assertion, then the wrapped program if there is one.
    case annotated: Annotated =>
      val vl = annotated.optaction
      val assl = annotated.assertionlist
      annotated.optProg match {
        case Some(pr) =>
          pr.dfops(adjoinmap(((x : Assertion, y: List[AnyDefOp]) => x.dfops(y)), assl,
                             if (vl.nonEmpty) vl.get.dfops(dops) else dops))
        case None =>
          adjoinmap(((x : Assertion, y: List[AnyDefOp]) => x.dfops(y)), assl,
                    if (vl.nonEmpty) vl.get.dfops(dops) else dops)
      }

    // With neither an action nor a program, dops is returned unchanged.
    case Labeled3(_, _, vl, _, pr) =>
      if (pr.nonEmpty) pr.get.dfops(if (vl.nonEmpty) vl.get.dfops(dops) else dops)
      else if (vl.nonEmpty) vl.get.dfops(dops)
      else dops

    case ReturnAsg(_, pr) =>
      pr.dfops(dops)
  }

}
