/*
 * Builds a Currentsig for a program by passing one accumulator through its parts in a fixed order.
 * Each part's result feeds the next part's call, so entries added earlier are visible later.
 * Nested expressions, declarations, handlers and match cases use their own cursig methods. The
 * trait is mixed into Prog through its self type, so the match runs over the program's own
 * constructors.
 */
package kiv.signature

import kiv.expr._
import kiv.prog._

trait CurrentsigProg {
  self : Prog =>

  /**
   * Threads sht through every part of the program, like CurrentsigExpr does for expressions:
   * variables, operations and procedures are adjoined with the sorts of their types.
   */
  def cursig(sht : Currentsig) : Currentsig = self match {
    case parasg : Parasg1 =>
      // Assignments are folded in list order, each one getting the previous result.
      Currentsig.cursig_list((x : Assign, cs : Currentsig) => x.cursig(cs), parasg.assignlist1, sht)
    case Skip | Abort | Pblocked => sht
    // The test comes first, then the then-branch, then the else-branch if there is one; toList
    // makes an absent else add nothing.
    case _ : AnyIf => Currentsig.cursig_list((x : PExpr, cs : Currentsig) => x.cursig(cs), self.bxp :: self.prog1 :: self.optprog2.toList, sht)
    case _ : AnyWhile => self.prog.cursig(self.bxp.cursig(sht))
    case Loop(prog, cxp) => prog.cursig(cxp.cursig(sht))
    case _ : AnyLet => self.prog.cursig(Currentsig.cursig_list((x : Vdecl, cs : Currentsig) => x.cursig(cs), self.vdl, sht))
    case _ : AnyChoose =>
      // The chosen variables come first, then the test, the body and prog2.
      self.prog2.cursig(self.prog.cursig(self.simplebxp.cursig(Currentsig.cursig_exprs(self.choosevl, sht))))
    case Forall(vl, bxp, prog, _) => prog.cursig(bxp.cursig(Currentsig.cursig_exprs(vl, sht)))
    case Call(proc, apl) => proc.cursig(apl.cursig(sht))
    case Bcall(proc, apl, cxp) => proc.cursig(apl.cursig(cxp.cursig(sht)))
    // A precall names its procedure by symbol only.
    case Precall(_, apl) => apl.cursig(sht)
    // The label and program of each side go in the order lbl1, prog1, lbl2, prog2.
    case IntPar(lbl1, prog1, lbl2, prog2, _, _) => prog2.cursig(lbl2.cursig(prog1.cursig(lbl1.cursig(sht))))
    case _ : Comp | _ : AnyPar | _ : AnyPor => self.prog2.cursig(self.prog1.cursig(sht))
    case _ : Pstar | _ : When => self.prog.cursig(sht)
    case Await(bxp) => bxp.cursig(sht)
    case Atomic(_, bxp, prog) => prog.cursig(bxp.cursig(sht))
    case Exprprog(fma) => fma.cursig(sht)
    case Throw0(op, ty) => ty.cursig(op.cursig(sht))
    case TryCatch(prog, handlers) =>
      // The handlers are folded onto the result of the protected program.
      Currentsig.cursig_list((x : ExceptionHandler, cs : Currentsig) => x.cursig(cs), handlers, prog.cursig(sht))
    case MatchProg(xov, cases) =>
      Currentsig.cursig_list((x : MatchCase, cs : Currentsig) => x.cursig(cs), cases, xov.cursig(sht))
    // A return without an expression leaves sht unchanged.
    case ReturnProg(_, optexpr) => optexpr.map(_.cursig(sht)).getOrElse(sht)
    case ReturnAsg(optxov, body) => body.cursig(optxov.map(_.cursig(sht)).getOrElse(sht))
    // The action is visited first, then the assertions, then the program if there is one.
    case Annotated(_, optaction, assertions, optprog) =>
      val sht1 = Currentsig.cursig_list((x : Assertion, cs : Currentsig) => x.cursig(cs), assertions,
        optaction.map(_.cursig(sht)).getOrElse(sht))
      optprog.map(_.cursig(sht1)).getOrElse(sht1)
    case Labeled3(_, proc, optaction, substlist, optprog) =>
      // The action comes first, then the procedure, then the substitution list; the optional
      // program comes last.
      val sht1 = substlist.cursig(proc.cursig(optaction.map(_.cursig(sht)).getOrElse(sht)))
      optprog.map(_.cursig(sht1)).getOrElse(sht1)
  }
}
