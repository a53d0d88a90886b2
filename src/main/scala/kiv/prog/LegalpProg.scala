/*
 * Decides by structural recursion whether a program is legal. It matches each program constructor
 * and calls leglp on subprograms, assignments, declarations and assertions, and legalp on a call's
 * actual parameters. For most rejections with a specific cause, it writes a message to the shared
 * Legalp.reason before returning false. Some false results, such as a failing subprogram, add no
 * message of their own, so reason holds whatever the nested check left there. Blocked
 * interleavings and forall without fairness are always rejected, and Precall throws a Typeerror
 * instead of returning a result.
 */
package kiv.prog

import kiv.expr.{Expr, PExpr}
import kiv.util.Primitive._
import kiv.util._

trait LegalpProg {
    self : Prog =>
  def leglp_prog: Boolean = {
    // The test must pass leglp; a missing else branch is checked as Skip, which is legal, so only
    // the then branch matters then.
    def leglp_if0(bxp: PExpr, prog1: PExpr, optprog2: Option[PExpr]) : Boolean =
      if (!bxp.leglp) return { Legalp.reason = "test "+bxp+" of if is not an unprimed PL formula"; false }
      else prog1.leglp && optprog2.getOrElse(Skip).leglp
    // Unlike if0, the if* test is also accepted when it is an expression containing no program
    // (noprogp), even if it fails leglp.
    def legalp_itlif(bxp: PExpr, prog1: PExpr, optprog2: Option[PExpr]) : Boolean =
      if (!(bxp.leglp || bxp.exprp && bxp.toExpr.noprogp))
        return { Legalp.reason = "test "+bxp+" of if* is not a noprog formula"; false }
      else prog1.leglp && optprog2.getOrElse(Skip).leglp

    this match {
      // Legal only when every component assignment is legal; an empty list yields true.
      case Parasg1(assignlist1) => assignlist1.forall((x:Assign) => x.leglp)
      case BinaryProg(prog1, prog2)      => prog1.leglp && prog2.leglp
      case If0(bxp, prog1, optprog2)     => leglp_if0(bxp, prog1, optprog2)
      case Itlif0(bxp, prog1, optprog2)  => legalp_itlif(bxp, prog1, optprog2)
      case TryCatch(prog, handlers)      =>
        // Only the handlers' programs are checked here, not anything else stored in a handler.
        prog.leglp && handlers.forall((h:ExceptionHandler) => h.prog.leglp)
      case MatchProg(_, match_cases)   =>
        match_cases.forall((mc: MatchCase) => mc.matchPat.leglp && mc.prog.leglp)
      case Throw0(_, _)                => true
      case AnyWhile(bxp, prog)         => bxp.leglp && prog.leglp
      case UnaryProg(prog)               => prog.leglp
      // The loop's cxp must be an unprimed PL expression before the body is checked.
      case Loop(prog1, cxp)              =>
        if (!cxp.unprimedplfmap)
          return {
            Legalp.reason = "test "+this.asInstanceOf[PExpr].bxp+" of loop is not an unprimed PL expression"
            false
          }
        else prog1.leglp
      case Call(_, apl)                  =>
        apl.legalp
      // The bound is checked before the actual parameter list, so a bad bound hides parameter
      // errors.
      case Bcall(_, apl, cxp)           => if (!cxp.unprimedplfmap)
        return {
          Legalp.reason = "bound "+this.asInstanceOf[PExpr].bxp+" of call is not an unprimed PL expression"
          false }
        else apl.legalp
      case AnyLet(vdl, prog)             => vdl.forall((x:Vdecl) => x.leglp) && prog.leglp
      case Skip                          => true
      case Abort                         => true
      case AnyChoose(_, simplebxp, prog1, prog2) =>
        if (!simplebxp.unprimedplfmap)
          return {
            Legalp.reason = "test of choose "+this.asInstanceOf[PExpr].bxp+" is not an unprimed PL formula"
            false }
        else prog1.leglp && prog2.leglp
      // Checks run in order: test, then presence of fairness, then body, then that the body
      // assigns no forall variable. For example, with forall variable i and a body assigning i,
      // asgvars contains i, disjoint_eq fails and the last message is set.
      case Forall(forallvl, simplebxp, prog, optrgfair)     =>
        if (!simplebxp.unprimedplfmap)
          return {
            Legalp.reason = "test of forall "+this.asInstanceOf[PExpr].bxp+" is not an unprimed PL formula"
            false }
        else if (optrgfair.isEmpty)
          return {
            Legalp.reason = "program contains non-interleaved forall"
            false }
        else if (!prog.leglp) false
        else if (disjoint_eq(forallvl, prog.asgvars)) true
        else return { Legalp.reason ="forall parameters assigned in body"; false }
      case Pblocked                      => true
      // Only the three non-blocked precedences can pass; the left label is checked before the
      // right one, then both programs.
      case IntPar(lbl1, prog1, lbl2, prog2, _, precedence)  =>
        precedence match {
          case PrecSame | PrecLeft | PrecRight =>
            if (!lbl1.unprimedplfmap)
              return {
                Legalp.reason = "label "+lbl1+" of interlevaling is not an unprimed PL expressions"
                false
              }
            else if (!lbl2.unprimedplfmap)
              return {
                Legalp.reason = "label "+lbl2+" of interlevaling is not an unprimed PL expressions"
                false
              }
            else prog1.leglp && prog2.leglp
          // Blocked precedences are rejected whatever the labels and programs are.
          case PrecLeftBlocked =>
            Legalp.reason = "illegal left blocked interleaving"
            false
          case PrecRightBlocked =>
            Legalp.reason = "illegal right blocked interleaving"
            false
        }
      case Await(simplebxp)             =>
        if (!simplebxp.unprimedplfmap)
          return {
            Legalp.reason = "test "+this.asInstanceOf[PExpr].bxp+" of await is not an unprimed PL formula"
            false }
        else true
      case Atomic(_, simplebxp, prog)    =>
        if (!simplebxp.unprimedplfmap)
          return {
            Legalp.reason = "test "+this.asInstanceOf[PExpr].bxp+" of atomic is not an unprimed PL formula"
            false }
        else prog.leglp
      // Legal only when the formula's current signature lists no procedures.
      case Exprprog(fma)                 =>
        if (fma.currentsig.proclist.isEmpty) true
        else return { Legalp.reason = "exprprog contains procedures"; false }
      case Precall(procsym, _)          =>
        // This case throws rather than returning false, so callers must be ready for a Typeerror.
        throw Typeerror(List("legalp undefined for precall on "+procsym.name))
      case annotated: Annotated          =>
        val optaction = annotated.optaction
        val al = annotated.assertionlist
        val optProg = annotated.optProg
        // Option.forall is true on None, so an absent action passes; on failure the action is
        // present, so get cannot fail.
        if (!optaction.forall((fma:Expr) => fma.unprimedplfmap))
          return {
            Legalp.reason = "action "+optaction.get+" is not an unprimed PL expression"
            false
          }
        else
          // An absent program counts as legal; assertions are checked only after the action and
          // the program.
          optProg.forall((np:PExpr) => np.leglp) && al.forall((a:Assertion) => a.leglp)
      // Same check as for Annotated, but with no assertions.
      case Labeled3(_, _, optaction, _, optProg)         =>
        if (!optaction.forall((fma:Expr) => fma.unprimedplfmap))
          return {
            Legalp.reason = "action "+optaction.get+" is not an unprimed PL expression"
            false
          }
        else
          optProg.forall((np:PExpr) => np.leglp)
      case ReturnProg(_, returnexpr)    =>
        // A missing return expression is legal; get runs only when forall failed, which needs a
        // present value.
        if (returnexpr.forall((x:PExpr) => x.leglp)) true
        else {
          Legalp.reason = "returned expression "+returnexpr.get+" is not an unprimed PL expression"
          false
        }
      case ReturnAsg(_, body)    =>
        // On failure this writes its own message, replacing any reason the nested check left.
        if (body.leglp) true
        else {
          Legalp.reason = "returned assignment "+body+" is not an unprimed PL expression"
          false
        }
    }
  }

}

//end LegalpProg
