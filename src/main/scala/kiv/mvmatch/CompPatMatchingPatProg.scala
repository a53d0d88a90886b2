/*
 * Compiles program patterns into matchers over PExpr. Each case compiles its parts once and
 * returns a closure that tests the program's constructor and any attributes that must be equal.
 * The closure then passes the match through the part matchers from left to right. The companion
 * object holds the shared shapes (unary, binary, if-like, choose-like and interleaved parallel)
 * plus optmatch for optional parts.
 */
package kiv.mvmatch

import kiv.expr.{PExpr, Xov}
import kiv.mvmatch.Mv._
import kiv.printer.Prettyprint.lformat
import kiv.prog._
import kiv.util.Basicfuns.fail
import kiv.util.Typeerror

trait CompPatMatchingPatProg { this: PatProg =>

  /**
   * Compiles the program pattern into a matcher: the subpatterns are compiled once, the returned
   * function matches a program against them and adds the bindings of the meta variables, or
   * fails. Procedures, mover types, fairness, precedence and throw types must be equal.
   */
  def comp_patmatch : (PExpr, MVMatch) => MVMatch = {
    import CompPatMatchingPatProg._
    this match {
      case mv: Progmv =>
        (cobj, matcher) => if (cobj.progp) add_progmatch_to_patmatch(matcher, mv, cobj.toProg) else fail
      case mv: Parasgmv =>
        (cobj, matcher) => cobj match { case p: Parasg1 => add_parasgmatch_to_patmatch(matcher, mv, p) case _ => fail }
      case PatParasg1(patassignlist1) =>
        val matchfs = patassignlist1.map(_.comp_patmatch)
        (cobj, matcher) => cobj match {
          // Assignments pair by position; a different count fails in reduce_matchfs_list.
          case Parasg1(asgs) => CompPatMatching.reduce_matchfs_list(matchfs, asgs, matcher)
          case _ => fail
        }
      case PatParasg3(patassignlist1, parasgmv, patassignlist2) =>
        // The middle assignments are wrapped back into a Parasg1 before binding. For example, the
        // pattern [a], mv, [b] against four assignments binds the middle two as one Parasg1.
        val matchf = CompPatMatching.comp_patmatch_simplelist[PatAssign, Assign, Parasgmv, Parasg1](
          patassignlist1, parasgmv, patassignlist2, _.comp_patmatch, x => x, Parasg1(_),
          (matcher, mv, obj) => add_parasgmatch_to_patmatch(matcher, mv, obj))
        (cobj, matcher) => cobj match { case Parasg1(asgs) => matchf(asgs, matcher) case _ => fail }
      // Skip, Abort and Pblocked match only themselves.
      case Skip => (cobj, matcher) => if (cobj == Skip) matcher else fail
      case Abort => (cobj, matcher) => if (cobj == Abort) matcher else fail
      case Pblocked => (cobj, matcher) => if (cobj == Pblocked) matcher else fail
      case PatComp(p1, p2) => binary(p1, p2, { case Comp(c1, c2) => (c1, c2) })
      // Both if forms share ifprog; the else branch is optional in pattern and object alike.
      case PatIf0(bxp, p1, optp2) => ifprog(bxp, p1, optp2, { case If0(cb, c1, optc2) => (cb, c1, optc2) })
      case PatItlif0(bxp, p1, optp2) => ifprog(bxp, p1, optp2, { case Itlif0(cb, c1, optc2) => (cb, c1, optc2) })
      case PatWhile(bxp, p) => binary(bxp, p, { case While(cb, c) => (cb, c) })
      case PatItlwhile(bxp, p) => binary(bxp, p, { case Itlwhile(cb, c) => (cb, c) })
      case PatLoop(p, cxp) => binary(p, cxp, { case Loop(c, ccxp) => (c, ccxp) })
      case PatCall(proc, apl) =>
        val matchf = apl.comp_patmatch
        (cobj, matcher) => cobj match { case Call(cproc, capl) if cproc == proc => matchf(capl, matcher) case _ => fail }
      case PatBcall(proc, apl, cxp) =>
        val (matchf1, matchf2) = (apl.comp_patmatch, cxp.comp_patmatch)
        (cobj, matcher) => cobj match {
          // The actual parameters are matched before cxp, under the same procedure equality.
          case Bcall(cproc, capl, ccxp) if cproc == proc => matchf2(ccxp, matchf1(capl, matcher))
          case _ => fail
        }
      case PatLet(vdl, p) =>
        // Declarations are matched before the body, so their bindings are visible when the body is
        // matched.
        val (matchf1, matchf2) = (vdl.comp_patmatch, p.comp_patmatch)
        (cobj, matcher) => cobj match { case Let(cvdl, c) => matchf2(c, matchf1(cvdl, matcher)) case _ => fail }
      case PatItllet(vdl, p) =>
        val (matchf1, matchf2) = (vdl.comp_patmatch, p.comp_patmatch)
        (cobj, matcher) => cobj match { case Itllet(cvdl, c) => matchf2(c, matchf1(cvdl, matcher)) case _ => fail }
      case PatChoose(vl, bxp, p, p2) => choose(vl, bxp, p, p2, { case Choose(cvl, cb, c, c2) => (cvl, cb, c, c2) })
      case PatItlchoose(vl, bxp, p, p2) => choose(vl, bxp, p, p2, { case Itlchoose(cvl, cb, c, c2) => (cvl, cb, c, c2) })
      case PatForall(vl, bxp, p, optrgfair) =>
        val (matchf1, matchf2, matchf3) = (vl.comp_patmatch, bxp.comp_patmatch, p.comp_patmatch)
        (cobj, matcher) => cobj match {
          // The fairness option must be equal; then variables, guard and body are matched in that
          // order.
          case Forall(cvl, cb, c, coptrgfair) if coptrgfair == optrgfair => matchf3(c, matchf2(cb, matchf1(cvl, matcher)))
          case _ => fail
        }
      case PatPstar(p) => unary(p, { case Pstar(c) => c })
      case PatWhen(p) => unary(p, { case When(c) => c })
      case PatAwait(bxp) => unary(bxp, { case Await(cb) => cb })
      case PatExprprog(fma) => unary(fma, { case Exprprog(cfma) => cfma })
      // The ten interleaving variants differ only in the fair flag and the precedence, which
      // intpar compares exactly.
      case PatIpar(l1, p1, l2, p2) => intpar(l1, p1, l2, p2, true, PrecSame)
      case PatIparl(l1, p1, l2, p2) => intpar(l1, p1, l2, p2, true, PrecLeft)
      case PatIparr(l1, p1, l2, p2) => intpar(l1, p1, l2, p2, true, PrecRight)
      case PatIparlb(l1, p1, l2, p2) => intpar(l1, p1, l2, p2, true, PrecLeftBlocked)
      case PatIparrb(l1, p1, l2, p2) => intpar(l1, p1, l2, p2, true, PrecRightBlocked)
      case PatNfipar(l1, p1, l2, p2) => intpar(l1, p1, l2, p2, false, PrecSame)
      case PatNfiparl(l1, p1, l2, p2) => intpar(l1, p1, l2, p2, false, PrecLeft)
      case PatNfiparr(l1, p1, l2, p2) => intpar(l1, p1, l2, p2, false, PrecRight)
      case PatNfiparlb(l1, p1, l2, p2) => intpar(l1, p1, l2, p2, false, PrecLeftBlocked)
      case PatNfiparrb(l1, p1, l2, p2) => intpar(l1, p1, l2, p2, false, PrecRightBlocked)
      case PatRpar(p1, p2) => binary(p1, p2, { case Rpar(c1, c2) => (c1, c2) })
      case PatSpar(p1, p2) => binary(p1, p2, { case Spar(c1, c2) => (c1, c2) })
      case PatApar(p1, p2) => binary(p1, p2, { case Apar(c1, c2) => (c1, c2) })
      case PatPor(p1, p2) => binary(p1, p2, { case Por(c1, c2) => (c1, c2) })
      case PatItlpor(p1, p2) => binary(p1, p2, { case Itlpor(c1, c2) => (c1, c2) })
      case PatAtomic(movertype, bxp, p) =>
        val (matchf1, matchf2) = (bxp.comp_patmatch, p.comp_patmatch)
        (cobj, matcher) => cobj match {
          // The mover type must be equal; the guard is matched before the body.
          case Atomic(cmovertype, cb, c) if cmovertype == movertype => matchf2(c, matchf1(cb, matcher))
          case _ => fail
        }
      // A concrete program matches only an equal one.
      case PatCP(prog) => (cobj, matcher) => if (cobj == prog) matcher else fail
      case PatThrow0(patop, typ) =>
        val matchf = patop.comp_patmatch
        (cobj, matcher) => cobj match { case Throw0(cop, ctyp) if ctyp == typ => matchf(cop, matcher) case _ => fail }
      case PatTryCatch(p, ehl) =>
        val (matchf1, matchf2) = (p.comp_patmatch, ehl.comp_patmatch)
        (cobj, matcher) => cobj match { case TryCatch(c, chandlers) => matchf2(chandlers, matchf1(c, matcher)) case _ => fail }
      case PatMatchProg(matchvar, matchcases) =>
        val matchf = matchvar.comp_patmatch_var
        val matchfs = matchcases.map(_.comp_patmatch)
        (cobj, matcher) => cobj match {
          // The variable is matched first, then the cases by position; a different number of cases
          // fails.
          case MatchProg(cvar, ccases) => CompPatMatching.reduce_matchfs_list(matchfs, ccases, matchf(cvar, matcher))
          case _ => fail
        }
      case PatReturnAsg(optxov, body) =>
        val optmatchf = optxov.map(_.comp_patmatch)
        val matchf = body.comp_patmatch
        (cobj, matcher) => cobj match {
          // The optional variable goes through optmatch first, then the body; a pattern with a
          // variable against an object without one fails.
          case ReturnAsg(coptxov, cbody) => matchf(cbody, optmatch[Xov](optmatchf, coptxov, matcher))
          case _ => fail
        }
      case PatReturnProg(label, optexpr) =>
        val optmatchf = optexpr.map(_.comp_patmatch)
        (cobj, matcher) => cobj match {
          // The label must be equal, and the result is the match of the optional expression alone.
          case ReturnProg(clabel, coptexpr) if clabel == label => optmatch[PExpr](optmatchf, coptexpr, matcher)
          case _ => fail
        }
      // Unhandled pattern kinds raise a Typeerror when compiled.
      case _ => throw Typeerror(List(lformat("comp_patmatch not implemented for ~A", this)))
    }
  }
}

/**
 * Matcher builders shared by the program cases; each compiles its subpatterns once, when it is
 * called.
 */
object CompPatMatchingPatProg {
  /**
   * The matcher shape that every builder returns.
   */
  type Matchf = (PExpr, MVMatch) => MVMatch

  /** Both absent, or both present and matching. */
  def optmatch[A <: PExpr](optmatchf : Option[Matchf], optobj : Option[A], matcher : MVMatch) : MVMatch =
    (optmatchf, optobj) match {
      // For example, an if pattern without else against an If0 with an else reaches the last case
      // and fails.
      case (None, None) => matcher
      case (Some(matchf), Some(obj)) => matchf(obj, matcher)
      case _ => fail
    }

  /**
   * part tests the constructor and extracts the single child; objects outside its domain fail.
   */
  def unary(p : PatPExpr, part : PartialFunction[PExpr, PExpr]) : Matchf = {
    val matchf = p.comp_patmatch
    (cobj, matcher) => if (part.isDefinedAt(cobj)) matchf(part(cobj), matcher) else fail
  }

  /**
   * Children are matched left to right, the second on the first's bindings.
   */
  def binary(p1 : PatPExpr, p2 : PatPExpr, parts : PartialFunction[PExpr, (PExpr, PExpr)]) : Matchf = {
    val (matchf1, matchf2) = (p1.comp_patmatch, p2.comp_patmatch)
    (cobj, matcher) =>
      if (parts.isDefinedAt(cobj)) { val (c1, c2) = parts(cobj); matchf2(c2, matchf1(c1, matcher)) }
      else fail
  }

  def ifprog(bxp : PatPExpr, p1 : PatPExpr, optp2 : Option[PatPExpr],
             parts : PartialFunction[PExpr, (PExpr, PExpr, Option[PExpr])]) : Matchf = {
    val (matchf1, matchf2) = (bxp.comp_patmatch, p1.comp_patmatch)
    val optmatchf3 = optp2.map(_.comp_patmatch)
    (cobj, matcher) =>
      if (parts.isDefinedAt(cobj)) {
        val (cb, c1, optc2) = parts(cobj)
        // Guard, then branch, then the optional else branch through optmatch.
        optmatch[PExpr](optmatchf3, optc2, matchf2(c1, matchf1(cb, matcher)))
      } else fail
  }

  def choose(vl : PatVl, bxp : PatExpr, p : PatPExpr, p2 : PatPExpr,
             parts : PartialFunction[PExpr, (List[Xov], PExpr, PExpr, PExpr)]) : Matchf = {
    val (matchvl, matchf1, matchf2, matchf3) = (vl.comp_patmatch, bxp.comp_patmatch, p.comp_patmatch, p2.comp_patmatch)
    (cobj, matcher) =>
      if (parts.isDefinedAt(cobj)) {
        val (cvl, cb, c, c2) = parts(cobj)
        // Order is variables, guard, body, then the ifnone program.
        matchf3(c2, matchf2(c, matchf1(cb, matchvl(cvl, matcher))))
      } else fail
  }

  /**
   * Accepts only an IntPar whose fair flag and precedence equal the given ones, then matches lbl1,
   * prog1, lbl2 and prog2 in that order.
   */
  def intpar(l1 : PatExpr, p1 : PatPExpr, l2 : PatExpr, p2 : PatPExpr, fair : Boolean, precedence : IntParPrecedence) : Matchf = {
    val matchfs = List(l1.comp_patmatch, p1.comp_patmatch, l2.comp_patmatch, p2.comp_patmatch)
    (cobj, matcher) => cobj match {
      case n: IntPar if n.fair == fair && n.precedence == precedence =>
        CompPatMatching.reduce_matchfs_list(matchfs, List(n.lbl1, n.prog1, n.lbl2, n.prog2), matcher)
      case _ => fail
    }
  }
}
