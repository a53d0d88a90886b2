/*
 * For a program, computes a pair: a set of computed variables and a list of transient variables.
 * It recurses over the program forms; trans_prog_h builds only the list. Parts run in order are
 * joined with FreeVars.cotr_seq, so a later part's reads stay transient unless an earlier part
 * computed them. Alternatives keep only the computed variables common to every branch and
 * concatenate their transient lists. The sets and buffers come fresh from recursive calls and are
 * changed in place while joining, so a result must not be reused after it is passed on. Parallel,
 * interleaved, await and precall forms throw a Typeerror.
 */
package kiv.expr

import scala.language.postfixOps

import scala.collection.mutable.{HashSet, ListBuffer}
import kiv.util._
import kiv.util.ScalaExtensions._
import kiv.prog._

trait FreeProg { this: Prog =>
  def cotr_prog: (HashSet[Xov], ListBuffer[Xov]) = cotr_prog_h
  def cotr_prog_h: (HashSet[Xov], ListBuffer[Xov]) =
    this match {
      // Composition example: for x := 1; y := x, the first part gives ({x}, []) and the second
      // ({y}, [x]). cotr_seq drops x from the transient list because the first part computed it,
      // giving computed {x, y} and no transient variables.
      case Comp(p1, p2) =>
        val (co1, tr1) = p1.cotr_prog_h
        val (co2, tr2) = p2.cotr_prog_h
        FreeVars.cotr_seq(co1, tr1, co2, tr2)
      // Right-hand sides are treated as evaluated in order, and each target is computed only if no
      // term reads it. With x := x + 1, x is transient and not computed. If no target has a term,
      // every target is computed and nothing is transient.
      case p: Parasg1 =>
        val assignlist = p.assignlist1
        val asgvs = assignlist map (_ vari)
        val asgterms = assignlist flatMap (_ optassignterm)
        if (asgterms.isEmpty) (HashSet[Xov]() ++= asgvs, ListBuffer[Xov]())
        else {
          val (co, tr) = FreeVars.cotr_sequential(asgterms)
          (co ++= asgvs.filter(x => !tr.contains(x)), tr)
        }
      // The test comes first and the branches are alternatives. A variable is computed if the test
      // computes it, or if both branches compute it and the test does not read it.
      case ai: AnyIf =>
        val (co0, tr0) = ai.bxp.cotr_prog_h
        val (co1, tr1) = ai.prog1.cotr_prog_h
        val (co2, tr2) = ai.prog2.cotr_prog_h
        val (co, tr) = FreeVars.cotr_choice(co1, tr1, co2, tr2)
        FreeVars.cotr_seq(co0, tr0, co, tr)
      // The body and every handler are alternatives, so their transient lists are concatenated.
      case TryCatch(p, handler_list) => FreeVars.cotr_nchoices(p :: handler_list.map(p => p.prog))
      // Only the test's computed variables are kept, so the body adds none. The body's transient
      // variables are appended unfiltered, not checked against what the test computes.
      case aw: AnyWhile =>
        val (co0, tr0) = aw.bxp.cotr_prog_h
        (co0, tr0 ++= prog.trans_prog_h)
      // Every variable of the count expression and of the body is transient; nothing counts as
      // computed.
      case Loop(p, cxp) => (HashSet[Xov](), ListBuffer[Xov]() ++= cxp.vars ++= p.vars)
      // Value arguments are evaluated in order before the rest. Outputs that are plain variables
      // become computed. Variables of varps and of the other outputs are transient unless a value
      // argument computed them.
      case Call(_, Apl(valps, varps, outps)) =>
        val (voutps, nonvoutps) = outps.partitionType[Xov]
        val (co01, tr01) = if (valps.isEmpty) (HashSet[Xov](), ListBuffer[Xov]()) else FreeVars.cotr_sequential(valps)
        val co = HashSet[Xov]() ++= voutps
        val tr = ListBuffer[Xov]() ++= varps.flatMap(x => x.vars) ++= (nonvoutps flatMap (_ vars))
        FreeVars.cotr_seq(co01, tr01, co, tr)
      // Same as Call, with the variables of cxp also transient.
      case Bcall(_, Apl(valps, varps, outps), cxp) =>
        val (voutps, nonvoutps) = outps.partitionType[Xov]
        val (co01, tr01) = if (valps.isEmpty) (HashSet[Xov](), ListBuffer[Xov]()) else FreeVars.cotr_sequential(valps)
        val co = HashSet[Xov]() ++= voutps
        val tr = ListBuffer[Xov]() ++= varps.flatMap(x => x.vars) ++= (nonvoutps flatMap (_ vars)) ++= cxp.vars
        FreeVars.cotr_seq(co01, tr01, co, tr)
      // Declared variables are local, so they are removed from both results; removeAll also drops
      // duplicate entries. Variables read by the initializers of declarations that are not
      // rvardeclp are prepended as transient.
      case let: AnyLet =>
        val vrsvdlvars = let.vdl map (v => v.vari)
        val vrsvdlterms = (let.vdl filterNot (v => v.rvardeclp) flatMap (v => v.term.vars))
        val (co1, tr01) = prog.cotr_prog_h
        val tr = FreeVars.removeAll(tr01,vrsvdlvars)
        tr.prependAll(vrsvdlterms)
        val co = co1 --= vrsvdlvars
        (co, tr)
      // Chosen variables are local to the test and body. They are removed only after the test's
      // free variables have been placed before the body's transient ones, so a chosen variable
      // never shows up as transient.
      case choose: AnyChoose =>
        val (co1, tr1) = choose.prog.cotr_prog_h
        val cvl = choose.choosevl
        co1 --= cvl
        //create a free_h here, to add the free vars of the bxp to tr1, and then remove all in cvl
        val tr1andbxp = FreeVars.removeAll((choose.simplebxp.free_h(ListBuffer[Xov]())) ++= tr1, cvl)
        // An Abort alternative adds nothing. Otherwise the second program is an alternative, so
        // only variables both programs compute stay computed, and its transient list comes first.
        if (prog2 eq Abort) {
          (co1, tr1andbxp)
        } else {
          val (co2, tr2) = choose.prog2.cotr_prog_h
          (co2.intersect(co1), tr2 ++= (tr1andbxp))
        }
      // Handled like choose: the test's free variables come first, then cvl is removed from both
      // results.
      case Forall(cvl, bxp, p, _) =>
        val (co1, tr1) = p.cotr_prog_h
        //see above the use of the free_h of bxp and then removal of cvl
        (co1 --= cvl, FreeVars.removeAll(bxp.free_h(ListBuffer[Xov]()) ++= tr1, cvl))
      // Nothing is computed, and all of the body's transient variables are kept.
      case Pstar(p) => (HashSet[Xov](), p.trans_prog_h)
      case por: AnyPor =>
        val (co1, tr1) = por.prog1.cotr_prog_h
        val (co2, tr2) = por.prog2.cotr_prog_h
        FreeVars.cotr_choice(co1, tr1, co2, tr2)
      case Pblocked => (HashSet[Xov](), ListBuffer[Xov]())
      // The guard's free variables are read first, so they are prepended as transient and removed
      // from the computed set.
      case Atomic(_, simplebxp, p) =>
        val vrsbxp = simplebxp.free
        val (co, tr) = p.cotr_prog_h
        tr.prependAll(vrsbxp)
        (co --= vrsbxp, tr)
      case Skip                      => (HashSet[Xov](), ListBuffer[Xov]())
      // Every free variable of the formula goes into both the computed set and the transient list.
      case Exprprog(fma)             => val res = fma.free; (HashSet[Xov]() ++= res ,ListBuffer[Xov]() ++= res)
      case When(p)                   => p.cotr_prog_h
      case ReturnProg(_, returnexpr) => if (returnexpr.isEmpty) (HashSet[Xov](), ListBuffer[Xov]()) else returnexpr.get.cotr_prog_h
      // Assertion variables count as read before the program runs. They are prepended as transient
      // and removed from the computed set; with no program they are only transient.
      case annotated: Annotated =>
        val free_assertions = annotated.assertionlist.flatMap(_.vars).distinct
        annotated.optProg match {
          case Some(prog) =>
            val (co, tr1) = prog.cotr_prog_h
            tr1.prependAll(free_assertions)
            (co --= free_assertions, tr1)
          case None => (HashSet[Xov](), ListBuffer[Xov]() ++= free_assertions)
        }
      // Works like Annotated, using the free variables of the substitution's terms.
      case Labeled3(_, _, _, substlist, p) =>
        val freeexprs = substlist.sutermlist flatMap (_.free)
        p match {
          case Some(prog) =>
            val (co, tr1) = prog.cotr_prog_h
            tr1.prependAll(freeexprs)
            (co --= freeexprs, tr1)
          case None => (HashSet[Xov](), ListBuffer[Xov]() ++= freeexprs)
        }
      case Abort        => (HashSet[Xov](), ListBuffer[Xov]())
      case Throw0(_, _) => (HashSet[Xov](), ListBuffer[Xov]())
      // The cases are alternatives; cotr_choices takes the head, so at least one case is needed.
      // The matched variable is appended as transient.
      case MatchProg(matchvar, matchcaselist) =>
        val (co1, tr1) = FreeVars.cotr_choices(matchcaselist map (c => c.cotr_case))
        (co1, tr1 += matchvar)
      case _: AnyPar             => throw Typeerror(List("computed/transient variables not available for non-DL programs."))
      case _: IntPar             => throw Typeerror(List("computed/transient variables not available for non-DL programs."))
      case Await(_)              => throw Typeerror(List("computed/transient variables not available for non-DL programs."))
      case _: Precall            => throw Typeerror(List("computed/transient variables not available for precalls."))
      case ra: ReturnAsg         => ra.body.cotr_prog_h
      
    }

  def trans_prog = trans_prog_h
  /**
   * Mirrors cotr_prog_h case by case but returns only the transient list, building computed sets
   * only where they filter reads. Results may hold duplicates, for example after concatenating
   * alternatives.
   */
  def trans_prog_h: ListBuffer[Xov] =
    this match {
      // Only p1's computed set is needed, to drop those reads of p2 that p1 has already computed.
      case Comp(p1, p2) =>
        val (co1, tr1) = p1.cotr_prog_h
        tr1 ++= (p2.trans_prog_h filter (x => !(co1 contains x)))
      case p: Parasg1 =>
        // Targets do not matter here; only the terms, read in order, give transient variables.
        val asgterms = p.assignlist1 flatMap (_ optassignterm)
        if (asgterms.isEmpty) ListBuffer[Xov]()
        else FreeVars.trans_sequential(asgterms)
      case Call(_, Apl(valps, varps, outps)) =>
        val nonvoutps = outps filterNot (p => p xovp)
        val (co01, tr01) = if (valps.isEmpty) (HashSet[Xov](), ListBuffer[Xov]()) else FreeVars.cotr_sequential(valps)
        tr01 ++= varps.flatMap(_.vars).filterNot(x => co01.contains(x))
        tr01 ++= (nonvoutps flatMap (_ vars) filterNot (x => co01.contains(x)))
      case Bcall(_, Apl(valps, varps, outps), cxp) =>
        val nonvoutps = outps filterNot (p => p xovp)
        val (co01, tr01) = if (valps.isEmpty) (HashSet[Xov](), ListBuffer[Xov]()) else FreeVars.cotr_sequential(valps)
        tr01 ++= varps.flatMap(_.vars).filterNot(x => co01.contains(x))
        tr01 ++= (nonvoutps flatMap (_ vars) filterNot (x => co01.contains(x) ))
        tr01 ++= (cxp.vars filterNot (x => co01.contains(x)))
      case let: AnyLet =>
        val vvs = let.vdl map (v => v vari)
        val diffvs = FreeVars.removeAll(let.prog.trans_prog_h,vvs)
        diffvs ++= (vdl filter (v => !(v rvardeclp)) flatMap (v => v.term.vars))
      // Unlike cotr_prog_h there is no Abort test. Abort's transient list is empty, so the result
      // is the same.
      case choose: AnyChoose =>
        val tr1 = choose.prog.trans_prog_h
        val cvl = choose.choosevl
        val tr1andbxp = FreeVars.removeAll((choose.simplebxp.free_h(ListBuffer[Xov]())) ++= tr1,cvl)
        val tr2 = choose.prog2.trans_prog_h
        tr2 ++= (tr1andbxp)
      case Forall(cvl, bxp, p, _) =>
        FreeVars.removeAll((bxp.free_h(ListBuffer[Xov]())) ++= p.trans_prog_h,cvl)
      case Pstar(p)          => p trans_prog_h
      case Atomic(_, bxp, p) => (bxp.free_h(ListBuffer[Xov]())) ++= p.trans_prog_h
      case Skip              => ListBuffer[Xov]()
      case Exprprog(fma)            => fma.free_h(ListBuffer[Xov]())
      case When(p)                  => p.trans_prog_h
      // The branches' computed sets go unused. Their transient lists are concatenated and filtered
      // by what the test computes, which gives the same list as cotr_prog_h.
      case ai: AnyIf                => 
      		  val (co01, tr01) = ai.bxp.cotr_prog_h
      		  val (co1, tr1) = ai.prog1.cotr_prog_h
      		  val (co2, tr2) = ai.prog2.cotr_prog_h
      		  tr01 ++= (tr1 ++= tr2).filter(x => !co01.contains(x))
      case Pblocked       => ListBuffer[Xov]()
      case por: AnyPor    => por.prog1.trans_prog_h ++= por.prog2.trans_prog_h
      case annotated: Annotated =>
        val free_assertions = annotated.assertionlist flatMap (_ vars)
        annotated.optProg match {
          case Some(prog) =>
            val res = prog.trans_prog_h
            res.prependAll(free_assertions)
            res
          case None => ListBuffer[Xov]() ++= free_assertions
        }
      case Labeled3(_, _, _, substlist, p) =>
        val freeexprs = substlist.sutermlist flatMap (_.free)
        p match {
          case Some(prog) =>
            val res = prog.trans_prog_h
            res.prependAll(freeexprs)
            res
          case None       => ListBuffer[Xov]() ++= freeexprs
        }
      case Abort => ListBuffer[Xov]()
      case Loop(p, cxp) => ListBuffer[Xov]() ++= cxp.vars ++= p.vars
      // The test's transient list is kept unfiltered and the body's list is appended, matching
      // cotr_prog_h.
      case aw: AnyWhile => aw.bxp.trans_prog_h ++= aw.prog.trans_prog_h
      case TryCatch(p, handler_list) => FreeVars.trans_nchoices(p :: handler_list.map(p => p.prog))
      case Throw0(_, _) => ListBuffer[Xov]()
      case ReturnProg(_, returnexpr) => if (returnexpr.isEmpty) ListBuffer[Xov]() else returnexpr.get.trans_prog_h
      case ra: ReturnAsg => ra.body.trans_prog_h
      // The cases' lists are concatenated, which needs at least one case, and the matched variable
      // is appended.
      case MatchProg(matchvar, matchcaselist) => 
        val tr = FreeVars.trans_choices(matchcaselist map (c => c.trans_case))
        tr += matchvar
      case _: AnyPar               => throw Typeerror(List("transient variables not available for non-DL programs."))
      case _: IntPar               => throw Typeerror(List("transient variables not available for non-DL programs."))
      case Await(_)                => throw Typeerror(List("transient variables not available for non-DL programs."))
      case _: Precall              => throw Typeerror(List("transient variables not available for precalls."))
    }
}
