/*
 * Collects the variables of a program by matching on its constructor and threading an accumulator
 * list through subprograms, conditions, assertions and declarations. Binders of let, choose,
 * forall and match are adjoined before the parts they scope over, while Skip, Abort, Pblocked and
 * Throw0 add nothing. allvars caches the result from an empty start; allvarsSet rebuilds a symbol
 * set on each call.
 */
package kiv.expr

import kiv.util._
import kiv.prog._

/*--------------------------------------------- All variables of programs ---------------------------------------------*/

trait AllvarsProg  {
self: Prog =>

  def allvrs(vars: List[Xov]): List[Xov] = self match {
    case Parasg1(assignlist1) =>
      assignlist1.foldLeft(vars)((acc, assign)=> assign.allvrs(acc))
    // Binary programs walk prog1, then prog2.
    case bp: BinaryProg =>
      bp.prog2.allvrs(bp.prog1.allvrs(vars))

    case ai: AnyIf => ai.prog2.allvrs(ai.prog1.allvrs(ai.bxp.allvrs(vars)))
    case tc@TryCatch(prog, handlers) =>
      // Handlers are walked after the protected program.
      Primitive.adjoinmap((handler:ExceptionHandler, vl:List[Xov]) => handler.allvrs(vl), tc.handlers, prog.allvrs(vars)) //special treatment of handler
    case Throw0(_, _) | Skip | Abort | Pblocked => vars
    case mp@MatchProg(matchVar, _) =>
      // The match variable is adjoined before any case is walked.
      Primitive.adjoinmap((matchcase:MatchCase, vl:List[Xov]) => matchcase.allvrs(vl), mp.matchCases, Primitive.adjoin_eq(matchVar, vars)) //Pattern variables are bound in the MatchCase
    case aw: AnyWhile => aw.prog.allvrs(aw.bxp.allvrs(vars))
    case Loop(cxp, prog) => prog.allvrs(cxp.allvrs(vars))
    case Call(_, apl) => apl.allvrs(vars)
    case Bcall (_, apl, cxp) => apl.allvrs(cxp.allvrs(vars))
    case let: AnyLet => let.prog.allvrs(Primitive.adjoinmap((v:Vdecl, acc:List[Xov]) => v.allvrs(acc), let.vdl, vars))
    case choose: AnyChoose =>
      // Choose walks its bound variables, guard and body, and then the alternative prog2.
      choose.prog2.allvrs(choose.prog.allvrs(choose.simplebxp.allvrs(Primitive.adjoinmap((x:Xov, acc:List[Xov]) => Primitive.adjoin_eq(x, acc), choose.choosevl, vars)))) //choosevl are bound in prog
    case Forall(forallvl, simplebxp, prog, _) =>
      prog.allvrs(simplebxp.allvrs(Primitive.adjoinmap((x:Xov, acc:List[Xov]) => Primitive.adjoin_eq(x, acc), forallvl, vars))) //forallvl are bound in prog

    case up : UnaryProg =>
      up.prog.allvrs(vars)

    case IntPar(lbl1, prog1, lbl2, prog2, _, _) =>
      prog2.allvrs(lbl2.allvrs(prog1.allvrs(lbl1.allvrs(vars))))

    case Await(simplebxp) => simplebxp.allvrs(vars)
    case Atomic(_, simplebxp, prog) =>
      prog.allvrs(simplebxp.allvrs(vars))

    case Exprprog(fma) =>
      fma.allvrs(vars)
    case Precall(_, apl) =>
      apl.allvrs(vars)
    case ReturnProg(_, returnexpr) =>
      if (returnexpr.nonEmpty) returnexpr.get.allvrs(vars) else vars

    case ReturnAsg(optXov, body) =>
      // The optional target is adjoined after the body's variables, the reverse of the order Asg
      // uses.
      if (optXov.isDefined) Primitive.adjoin_eq(optXov.get, body.allvrs(vars)) else body.allvrs(vars)

    // Assertions are walked before the optional program; with no program, only assertion variables
    // are added.
    case Annotated(_, _, assertionlist, optProg) =>
      val assertionvars = Primitive.adjoinmap((x:Assertion, acc:List[Xov]) => x.allvrs(acc), assertionlist, vars)
      optProg match {
        case Some(p) => p.allvrs(assertionvars)
        case None => assertionvars
      }
    case Labeled3(_, _, _, substlist, optProg) =>
      // Only the substitution terms are walked here, not its variable list.
      val substvars = Primitive.adjoinmap((x:Expr, acc:List[Xov]) => x.allvrs(acc), substlist.sutermlist, vars)
      optProg match {
        case Some(p) => p.allvrs(substvars)
        case None => substvars
      }

  }
  lazy val allvars: List[Xov] =
    Destrfuns.nreverse(this.allvrs(List[Xov]()))

  //the symbols of all variables as a hash set
  def allvarsSet : collection.mutable.HashSet[Symbol]= {
    var hs = new collection.mutable.HashSet[Symbol]()
    self.allvrs(Nil).foreach(x=>hs += x.xovsym)
    hs
  }

}
