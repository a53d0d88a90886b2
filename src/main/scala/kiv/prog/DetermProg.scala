/*
 * Runs a forward analysis over the program tree to find which variables may end with
 * nondeterministic values, and decides whether a program is deterministic. get_nondetvars_nprog
 * threads a list of possibly nondeterministic variables through each construct. A variable leaves
 * the list when it is assigned from deterministic inputs. Assigned variables join the list when a
 * branch, loop or call cannot be shown deterministic. Both methods rely on determp of assignments,
 * declarations and procedures, and on asgv for the variables a subprogram may assign.
 */
package kiv.prog

import scala.language.postfixOps
import kiv.util._
import kiv.util.Primitive._
import kiv.expr._
import kiv.expr.Vars.vars_pexprlist

trait DetermProg { this: Prog =>
  /**
   * Returns the variables that may be nondeterministic after this program, given that nondetvars
   * may be nondeterministic before it.
   */
  def get_nondetvars_nprog(nondetvars : List[Xov]) : List[Xov] = this match {
    case Call(proc, apl) => {
      val var_vars = apl.avarparams map (_ top_fctvar) 
      val out_vars =  apl.aoutparams map (_ top_fctvar)
      val val_vars =  vars_pexprlist(apl.avalueparams)
      // Outputs become deterministic only if the procedure is deterministic and no value or var
      // argument reads a listed variable; otherwise var and out arguments join. E.g. nondetvars
      // [x], deterministic f(y; z): z is removed and x stays.
      val deletep = proc.determp && disjoint_eq(nondetvars, detunion_eq(val_vars, var_vars))
      if (deletep)
    	  detdifference_eq(nondetvars, out_vars)
    	  else detunion_eq(nondetvars, detunion_eq(var_vars, out_vars))
    }
    case Bcall(proc, apl, cxp) => {
      val var_vars = apl.avarparams map (_ top_fctvar) 
      val out_vars =  apl.aoutparams map (_ top_fctvar)
      // The condition cxp counts as an input, just like the value parameters.
      val val_vars =  vars_pexprlist(cxp :: apl.avalueparams)
      val deletep = proc.determp && disjoint_eq(nondetvars, detunion_eq(val_vars, var_vars))
      if (deletep)
    	  detdifference_eq(nondetvars, out_vars)
    	  else detunion_eq(nondetvars, detunion_eq(var_vars, out_vars))
    }

    case Skip => nondetvars
    // Abort has no final state, so the result is empty.
    case Abort => List()
    case Parasg1(ps) =>
      // Right-hand sides are checked against the incoming nondetvars, not the accumulated list, so
      // all assignments read pre-state values. A random assignment always adds its variable. E.g.
      // nondetvars [y] and x := 1, y := x give [].
      ps.foldLeft(nondetvars)((resvars,as) => 
	if (!as.rasgp && disjoint_eq(as.term.vars,nondetvars)) remove(as.vari,resvars)
	else adjoin_eq(as.vari,resvars))
    case Comp(p1, p2) =>
    {
      val nondets1 = p1.get_nondetvars(nondetvars)
      p2.get_nondetvars(nondets1)
    }
    case AnyIf(bxp, p1, p2) =>
      // A test on deterministic variables lets both branches be analysed and their results united;
      // otherwise anything either branch assigns may differ.
      if (disjoint_eq(bxp.vars, nondetvars))
      {
        val nondets1 = p1.get_nondetvars(nondetvars)
        val nondets2 = p2.get_nondetvars(nondetvars)
        detunion_eq(nondets1,nondets2)
      }
      else detunion_eq(nondetvars, detunion_eq(p1.asgv,p2.asgv))
    case AnyWhile(bxp, p) => if (disjoint_eq(bxp.vars, nondetvars)) {
      val nondets = p.get_nondetvars(nondetvars)
      val next = detunion_eq(nondetvars, nondets)
      // Fixpoint iteration: the list only grows by union, so an unchanged length means it is
      // stable. Otherwise the whole loop is reanalysed with the larger list.
      if (next.length == nondetvars.length) next else get_nondetvars_nprog(next)
    }
    else detunion_eq(nondetvars, p.asgv)
    // The number of iterations is open, so every assigned variable joins.
    case Pstar(p) => detunion_eq(nondetvars, p.asgv)
    case Loop(p, info) => detunion_eq(nondetvars, p.asgv)
      /* this rule is only wrong in conjunction with var x := e and requires x not in e. */
      /* this rule fails with var l := 5 ; var l := l + 1 ; null */
    case v@AnyLet(vs, p) =>
      // Declarations are judged like parallel assignments. The declared variables are removed from
      // the body's result afterwards.
      val nondetvars1 = vs.foldLeft(nondetvars)((resvars, vd) =>
        if (!vd.rvardeclp && disjoint_eq(vd.term.vars, nondetvars)) remove(vd.vari, resvars) else adjoin_eq(vd.vari, resvars))
      val nondets = p.get_nondetvars(nondetvars1)
      detdifference_eq(nondets, vs map (_ vari))
    case Await(asyncall) => nondetvars
    case v : IntPar => detunion_eq(nondetvars,v.asgv) 
    case v : Apar => detunion_eq(nondetvars,v.asgv) 
    case v : Por => detunion_eq(nondetvars,v.asgv) 
    case v : Itlpor => detunion_eq(nondetvars,v.asgv)
    // A guard on deterministic variables lets the body be analysed precisely; otherwise every
    // variable of the body joins.
    case Atomic(_, bxp, p) if disjoint_eq(bxp.vars, nondetvars) => p.get_nondetvars(nondetvars)
    case v : Atomic => detunion_eq(nondetvars, v.prog.vars)
    case v@AnyChoose(c, _, p1, p2) => {
      // The chosen variables are nondeterministic inside p1 and removed after it, while p2 starts
      // from the incoming list.
      val nondets = p1.get_nondetvars(detunion_eq(nondetvars,v.choosevl))
      val nondets2 = p2.get_nondetvars(nondetvars)
      detunion_eq(detdifference_eq(nondets,v.choosevl), nondets2)
    }
    // Bound variables count as nondeterministic inside the body and are removed afterwards. A
    // guard that reads listed variables falls through to the next case.
    case v0@Forall(v, bxp, p, info) if disjoint_eq(bxp.vars, nondetvars) => {      
      val v = v0.forallvl
      val nondets = p.get_nondetvars(detunion_eq(nondetvars,v))
      detdifference_eq(nondets, v)
    }
    case _ : Forall => detunion_eq(nondetvars, asgv)    
    case Exprprog(e) => Basicfuns.fail
    case When(p) => p.get_nondetvars(nondetvars)
    case Throw0(_, _) => nondetvars
    case Pblocked => nondetvars
    case TryCatch(prog, handlers) => {
      val nondet = prog.get_nondetvars(nondetvars)
      // Handlers may start after any part of prog has run, so they are analysed with everything
      // prog may assign.
      val allpossiblenondets = detunion(nondetvars,prog.asgv)
      val allnondethandlers = detunionmap_eq((eh:ExceptionHandler) => eh.prog.get_nondetvars(allpossiblenondets), handlers)
      detunion_eq(nondet, allnondethandlers)
    }
    case MatchProg(matchVar, matchCases) => {
      // Each case's result feeds the next. Pattern variables join if the matched variable was
      // listed on entry, and leave otherwise. They are removed again after the case body.
      matchCases.foldLeft(nondetvars)((resvars, mc) =>
        mc match {
          case MatchCase(patExpr, prog) => {
            val nondetsAfterMatchPat =
              if (nondetvars.contains(matchVar)) detunion_eq(patExpr vars, resvars)
              else detdifference_eq(resvars, patExpr vars)

            val nondetsAfterMatchCase = prog get_nondetvars (nondetsAfterMatchPat)

            detdifference_eq(nondetsAfterMatchCase, patExpr vars)

          }
        })

    }

    case Spar(body1,body2) => {
      // Both bodies start from the same list, and their results are united.
      val nondets1 = body1.get_nondetvars(nondetvars)
      val nondets2 = body2.get_nondetvars(nondetvars)
      detunion_eq(nondets1,nondets2)
    }
    case Rpar(body1,body2) => {
      val nondets1 = body1.get_nondetvars(nondetvars)
      val nondets2 = body2.get_nondetvars(nondetvars)
      detunion_eq(nondets1,nondets2)
    }
    case _ : Precall => ???
    case Annotated(_, _, anno, optProg) => optProg match {
      case Some(p) => p.get_nondetvars(nondetvars) 
      case None => nondetvars
    }
      
	case Labeled3(lab,_,_,_,optProg) => optProg match {
      case Some(p) => p.get_nondetvars(nondetvars) 
      case None => nondetvars
    }

    case rt : ReturnProg => nondetvars
    case ReturnAsg(rt,body) => body.get_nondetvars(nondetvars)

  }

  /**
   * Whether all regular (not exceptional) terminations of the program end in the same state.
   */
  def is_deterministic_on_regular_termination : Boolean = determp_prog

  // Checks determinism structurally: composites need every part deterministic. Pstar, AnyChoose,
  // When, Apar, AnyPor, IntPar and Exprprog yield false. Skip, Abort, Throw0, Await and Pblocked
  // yield true.
  def determp_prog : Boolean = this match {
    case Parasg1(ps) => ps.forall(_.determp)
    case Comp(p1, p2) => p1.determp && p2.determp
    case AnyIf(bxp, p1, p2) => p1.determp && p2.determp
    case TryCatch(prog, handlers) => prog.determp && handlers.forall(c => c.prog.determp)
    case MatchProg(matchVar, matchCases) => matchCases.forall(c => c.prog.determp)
    case Throw0(_,_) => true
    case AnyWhile(bxp, p) => p.determp
    case Pstar(p) => false /* Pstar always has non-deterministic choice between one and more iterations */
    case Loop(p, _) => p.determp
    case Call(p, _) => p.determp
    case Bcall(p, _, _) => p.determp
    case AnyLet(vs, p) => vs.forall(_.determp) && p.determp
    case Skip => true
    case Abort => true
    case AnyChoose(c, p1, p2, _) => false
    case Forall(v, bxp, p, _) => p.determp
    case Pblocked => true
    case Spar(p1,p2) => p1.determp && p2.determp
    case Rpar(p1,p2) => p1.determp && p2.determp
    case Apar(p1,p2) => false /* Complicated. */
    case _ : AnyPor => false
    case Await(caps) => true
    case Exprprog(e) => false
    case _ : Precall => true
    case Atomic(_, _, p) => p.determp
    case When(p) => false
    case Annotated(_, _, anno, optProg) => optProg match {
      case Some(p) => p.determp
      case None => true
    }
    case Labeled3(lab, _, _, _, optProg) => optProg match {
      case Some(p) => p.determp
      case None => true
    }
    case _: IntPar => false
    case rt : ReturnProg => true
    case ReturnAsg(rt,body) => body.determp
  }
}
