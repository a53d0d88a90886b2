/*
 * Computes the list of variables that a program may assign, for a trait mixed into Prog through
 * its self-type. asgv_prog matches on the program's shape, takes each subprogram's asgv and
 * combines the lists with the union and difference helpers. Variables bound locally by let
 * declarations, choose or forall lists and match patterns are removed from their body's list.
 */
package kiv.prog

import kiv.util.Primitive._
import kiv.util.Destrfuns._
import kiv.expr._

trait AsgvProg { self: Prog =>

  /**
   * Collects the left-hand variable of every assignment, plus the variables assigned inside the
   * terms of those assignments that satisfy asgp.
   */
  def asgv_parasg1: List[Xov] = {
    val asgs = assignlist1 filter (_.asgp)
    detunion(assignlist1 map (_.vari), detunionmap_eq((asg: Assign) => asg.term.asgv, asgs))
  }

  def asgv_prog: List[Xov] =
  self match {
  case _: Parasg1 => asgv_parasg1
  case Comp(prog1, prog2) =>
destrunion_eq(prog1.asgv,prog2.asgv)
  case If0(_, prog1, optprog2) =>
destrunion_eq(prog1.asgv,optprog2.getOrElse(Skip).asgv)
  case TryCatch(prog, handlers) =>
destrunion_eq(prog.asgv,handlers.foldLeft[List[Xov]](Nil)(
      (asgvList: List[Xov], handler: ExceptionHandler) =>
        destrunion_eq(asgvList,handler.prog.asgv)))
  case Throw0(_, _) => Nil
  case MatchProg(_, matchCases) =>
// variables bound by the case patterns are not assigned outside of the match
val boundedvars=nreverse(adjoinmap((mc: MatchCase,l: List[Xov]) => mc vrs_matchcasepat l,matchCases,Nil)):List[Xov]
    
    val modifiedvars=
      detunionmap_eq((mc: MatchCase) => mc.prog.asgv, matchCases)
    
    // Only the pattern-bound variables are subtracted, so an outer variable assigned in a case
    // body stays in the result.
    destrdifference_eq(modifiedvars,boundedvars)
  case AnyIf(fma, prog1, prog2) =>
destrunion_eq(destrunion_eq(prog1.asgv,prog2.asgv),fma.asgv)
  case AnyWhile(fma, prog) =>
destrunion_eq(prog.asgv,fma.asgv)
  case Loop(prog, _) =>
prog.asgv
  case Call(_, apl) =>
// Value arguments contribute only what their expressions assign, while var and out arguments
// contribute their top function variable directly.
detunion_eq(detunionmap_eq((e: PExpr) => e.asgv, apl.avalueparams),
	     apl.avarparams.map(_.top_fctvar) ::: apl.aoutparams.map(_.top_fctvar))
  case Bcall(_, apl, _) =>
detunion_eq(detunionmap_eq((e: PExpr) => e.asgv, apl.avalueparams),
	     apl.avarparams.map(_.top_fctvar) ::: apl.aoutparams.map(_.top_fctvar))
  case AnyLet(vdl, prog) =>
val vvs=nreverse(adjoinmap((vd: Vdecl,l: List[Xov]) => vd vrs_vdeclvar l,vdl,Nil:List[Xov])):List[Xov]
    
    val varsProgTerms=detunionmap_eq((vd: Vdecl) => vd.term.asgv,vdl filter (_.vardeclp))
    
    // Declaration terms are joined after the subtraction, so a variable they assign stays in the
    // result even when a declaration shares its name.
    detunion_eq(destrdifference_eq(prog.asgv,vvs),varsProgTerms)
  case Skip => Nil
  case Abort => Nil
  case AnyChoose(choosevl, _, prog, prog2) =>
val vlvars=nreverse(adjoinmap((e: Expr,l: List[Xov]) => e vrs l,choosevl,Nil:List[Xov]))
    
    // The choose variables are removed only from the first branch; prog2 keeps its full list.
    destrunion_eq(destrdifference_eq(prog.asgv,vlvars),prog2.asgv)
  case Forall(forallvl, _, prog, _) =>
val vlvars=nreverse(adjoinmap((e: Expr,l: List[Xov]) => e vrs l,forallvl,Nil:List[Xov]))
    
    destrdifference_eq(prog.asgv,vlvars)
  case Pblocked => Nil
  case Pstar(prog) =>
prog.asgv
  case When(prog) =>
prog.asgv
  case IntPar(_, prog1, _, prog2, _, _) =>
destrunion_eq(prog1.asgv,prog2.asgv)
  case AnyPar(prog1, prog2) =>
destrunion_eq(prog1.asgv,prog2.asgv)
  case Await(_) => Nil
  case AnyPor(prog1, prog2) =>
destrunion_eq(prog1.asgv,prog2.asgv)
  case Atomic(_, _, prog) =>
prog.asgv
  case Exprprog(fma) =>
// Only the flexible variables of the expression count as assigned.
fma.vars.filter(_.flexiblep)
  case Precall(_, apl) =>
apl.avarparams.map(_.top_fctvar) ::: apl.aoutparams.map(_.top_fctvar)
  case ReturnProg(_, returnexpr) =>
returnexpr match {
      case Some(e) => e.asgv
      case None => List()
    }
  case Annotated(_, _, _, optProg) =>
optProg match {
      case Some(p) => p.asgv
      case None => List()
    }
  case Labeled3(_, _, _, _, optProg) =>
optProg match {
      case Some(p) => p.asgv
      case None => List()
    }
  case ReturnAsg(returnAssign, body) =>
returnAssign match {
      case None => body.asgv
      // Drops any element identical to x by reference from the body's list, so x appears once at
      // the front.
      case Some(x) => x :: delete_if((y: Xov) => y eq x, body.asgv)
    }
};
}
