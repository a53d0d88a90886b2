/*
 * Computes, for a program term, a pair of the variables it reads before they are known and the
 * variables it surely writes, given the already-known set vars. Each program form is analysed by
 * recursing into its parts, which pass along a widened known set. Results are merged through the
 * union, intersection and difference helpers from Funct. Sequential and parallel parts union their
 * writes, while alternatives intersect them.
 */
package kiv.prog

import kiv.util.Primitive._
import kiv.util.Destrfuns.nreverse
import kiv.util.ScalaExtensions._
import kiv.expr._
import Funct._

trait FunctProg {
  this: Prog =>
  def functionalp(vars: Option[List[Xov]]): (Option[List[Xov]], Option[List[Xov]]) = this match {
    case Parasg1(assignlist1) => parallelfunctionalp(assignlist1.map(_.functionalp(vars)))
    case Comp(prog1, prog2) =>
      val p1 = prog1.functionalp(vars)
      // Variables written by prog1 count as known when prog2 is analysed, so prog2 does not report
      // them as reads.
      val p2 = prog2.functionalp(det_tunion(vars, p1._2))
      (det_bunion(p1._1, p2._1), det_tunion(p1._2, p2._2))
    case AnyIf(bxp, prog1, prog2) =>
      val p0 = bxp.functionalp(vars)
      // The condition is evaluated before either branch, so its writes are known in both.
      val vars0 = det_tunion(vars, p0._2)
      val p1 = prog1.functionalp(vars0)
      val p2 = prog2.functionalp(vars0)
      (det_bunion(p0._1, det_bunion(p1._1, p2._1)),
        det_tunion(p0._2, det_tintersection(p1._2, p2._2)))
    case TryCatch(prog, handlers) =>
      choicesfunctionalp(prog.functionalp(vars) :: handlers.map(h => h.prog.functionalp(vars)))
    case MatchProg(matchVar, matchCases) =>
      val prtw: (Option[List[Xov]], Option[List[Xov]]) = choicesfunctionalp(
        matchCases.map { matchCase =>
          // Pattern variables are bound by the case. They are known inside its body and are
          // removed from its writes.
          val matchPatVars = matchCase.vrs_matchcasepat(Nil)
          val (r, w) = matchCase.prog.functionalp(det_tunion(vars, Some(matchPatVars)))
          (r, det_tdifference(w, matchPatVars))
        })
      (det_bunion(tsubsetpdiff(List(matchVar), vars), prtw._1), prtw._2)
    case Throw0(_, _) => (None, Some(Nil))
    case _: AnyWhile =>
      val p0 = bxp.functionalp(vars)
      // Only the condition's writes are kept, because the body may run zero times.
      val p = prog.functionalp(det_tunion(vars, p0._2))
      (det_bunion(p0._1, p._1), p0._2) //we don't care for the write vars of prog
    case Atomic(_, bxp, prog) =>
      val p = prog.functionalp(vars)
      (det_bunion(tsubsetpdiff(bxp.free, vars), p._1), p._2)
    case Pstar(prog) =>
      // Reports no writes, because the body may run zero times.
      val p = prog.functionalp(vars)
      (p._1, Some(Nil))
    case Loop(prog, cxp) =>
      val p = prog.functionalp(vars)
      (det_bunion(tsubsetpdiff(cxp.free, vars), p._1), Some(Nil))
    case Call(proc, apl) =>
      ncall_functionalp(proc, apl.avalueparams, apl.avarparams, apl.aoutparams, vars)
    case Bcall(proc, apl, cxp) =>
      ncall_functionalp(proc, cxp :: apl.avalueparams, apl.avarparams, apl.aoutparams, vars)
    case _: AnyLet =>
      // Declared variables are known inside the body and removed from its writes. Their
      // initialising terms count as reads, checked against the outer vars.
      val varsvdlvars = nreverse(adjoinmap((v: Vdecl, l: List[Xov]) => v.vrs_vdeclvar(l), vdl, Nil))
      val varsvdlterms = adjoinmap((v: Vdecl, l: List[Xov]) => v.vrs_vdeclterm(l), vdl, Nil)
      val p = prog.functionalp(det_tunion(vars, Some(varsvdlvars)))
      (det_bunion(tsubsetpdiff(varsvdlterms, vars), p._1), det_tdifference(p._2, varsvdlvars))
    case Skip => (None, Some(Nil))
    case Abort => (None, None)
    case choose: AnyChoose =>
      val vs = adjoinmap((e: Xov, l: List[Xov]) => e.vrs(l), choose.choosevl, Nil)
      // The chosen variables are known in the main branch and its guard, but not in prog2. The
      // writes are those both branches share, with the chosen variables excluded.
      val newvars = det_tunion(Some(vs), vars)
      val p1 = choose.prog.functionalp(newvars)
      val p2 = choose.prog2.functionalp(vars)
      (det_bunion(tsubsetpdiff(choose.simplebxp.free, newvars), det_bunion(p1._1, p2._1)),
        det_tintersection(det_tdifference(p1._2, vs), p2._2))
    case Forall(forallvl, simplebxp, prog, _) =>
      val vs = adjoinmap((e: Xov, l: List[Xov]) => e.vrs(l), forallvl, Nil)
      val newvars = det_tunion(Some(vs), vars)
      val p1 = prog.functionalp(newvars)
      (det_bunion(tsubsetpdiff(simplebxp.free, newvars), p1._1),
        det_tdifference(p1._2, vs))
    case Pblocked => (None, Some(Nil))
    // Both parallel forms give both sides the same vars and union their writes.
    case _: IntPar =>
      val p1 = prog1.functionalp(vars)
      val p2 = prog2.functionalp(vars)
      (det_bunion(p1._1, p2._1), det_tunion(p1._2, p2._2))
    case _: AnyPar =>
      val p1 = prog1.functionalp(vars)
      val p2 = prog2.functionalp(vars)
      (det_bunion(p1._1, p2._1), det_tunion(p1._2, p2._2))
    case Await(simplebxp) => (tsubsetpdiff(simplebxp.free, vars), Some(Nil))
    case _: AnyPor =>
      // Unlike the parallel forms, this intersects the writes, as for a choice.
      val p1 = prog1.functionalp(vars)
      val p2 = prog2.functionalp(vars)
      (det_bunion(p1._1, p2._1), det_tintersection(p1._2, p2._2))
    case Exprprog(_) => (Some(Nil), Some(Nil))
    case Precall(proc, apl) => (None, Some(apl.aoutparams.filterType[Xov]))
    case When(prog0) =>
      val progs0 = prog0.por_to_list
      // an if without else branch is completed with an abort branch
      val progs = progs0.map(x => if (x.ifp && x.optprog2.isEmpty) If0(x.bxp, x.prog1, Some(Abort)) else x)
      val rsws = progs.map(_.functionalp(vars))
      val rs = fsts(rsws)
      val ws = snds(rsws)
      (rs.reduceLeft(det_bunion[Xov]), ws.reduceLeft(det_tintersection[Xov]))
    case Annotated(_, _, al, optprog) =>
      // Variables mentioned in the assertions count as reads, even when no program follows.
      val read_in_assertions = detunionmap_eq((x: Assertion) => x.vars, al)
      optprog match {
        case Some(prog) =>
          val p = prog.functionalp(vars)
          (det_bunion(tsubsetpdiff(read_in_assertions, vars), p._1), p._2)
        case None => (None, Some(Nil))
      }
    case Labeled3(_, _, _, substlist, optprog) =>
      // The free variables of the substitution's terms count as reads.
      val read_in_assertions = detunionmap_eq((x: Expr) => x.free, substlist.sutermlist)
      optprog match {
        case Some(prog) =>
          val p = prog.functionalp(vars)
          (det_bunion(tsubsetpdiff(read_in_assertions, vars), p._1), p._2)
        case None => (None, Some(Nil))
      }
    case ReturnProg(_, optretexpr) => if (!optretexpr.isEmpty) optretexpr.get.functionalp(vars) else (None, Some(Nil))
    case retasg: ReturnAsg => retasg.body.functionalp(vars)
  }
}
