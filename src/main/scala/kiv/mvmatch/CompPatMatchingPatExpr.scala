/*
 * Compiles expression patterns into matchers of type (PExpr, MVMatch) => MVMatch. Each case
 * compiles its subpatterns once and returns a closure that tests the object's constructor. The
 * closure then threads the match through the submatchers from left to right, so bindings made by
 * an earlier part constrain the later ones. A failed test calls fail, and typefits and flexfits in
 * the companion object decide whether a meta variable may take an object.
 */
package kiv.mvmatch

import kiv.expr._
import kiv.mvmatch.Mv._
import kiv.printer.Prettyprint.lformat
import kiv.util.Basicfuns.fail
import kiv.util.{Brancherror, Typeerror}

trait CompPatMatchingPatExpr { this: PatExpr =>

  /**
   * Compiles the pattern into a matcher: the subpatterns are compiled once, the returned function
   * matches an expression against them and adds the bindings of the meta variables, or fails.
   * Variables and concrete expressions match only themselves.
   */
  def comp_patmatch : (PExpr, MVMatch) => MVMatch = this match {
    // the same operation at an instance of the pattern's type (a polymorphic operation of a
    // pattern matches its instances)
    case op: InstOp =>
      (cobj, matcher) => cobj match {
        // The operation must be the very same object (eq on rawop), and the object's instance type
        // must fit the pattern's type through typefits.
        case cop: InstOp if (cop.rawop eq op.rawop) && CompPatMatchingPatExpr.typefits(op.typ, cop.typ) => matcher
        case _ => fail
      }
    // A concrete variable matches only an equal object and leaves the match unchanged.
    case v: Xov => (cobj, matcher) => if (v == cobj) matcher else fail
    case mv: Exprmv =>
      (cobj, matcher) =>
        // Any expression of fitting type is bound; toExpr is reached only after exprp holds, so
        // program objects fail here.
        if (cobj.exprp && CompPatMatchingPatExpr.typefits(mv.typ, cobj.typ)) add_exprmatch_to_patmatch(matcher, mv, cobj.toExpr)
        else fail
    case mv: Termmv =>
      (cobj, matcher) =>
        // Besides the type, flexibility is checked: if any free variable of the object is
        // flexible, matchflexiblep must hold, otherwise matchrigidp.
        if (cobj.exprp && CompPatMatchingPatExpr.typefits(mv.typ, cobj.typ) &&
            CompPatMatchingPatExpr.flexfits(cobj.toExpr.free.exists(_.flexiblep), mv.matchflexiblep, mv.matchrigidp))
          add_termmatch_to_patmatch(matcher, mv, cobj.toExpr)
        else fail
    case _: Xmv =>
      // Only a variable can take a variable meta variable; the type and flexibility checks are in
      // comp_patmatch_var.
      val matchf = comp_patmatch_var
      (cobj, matcher) => cobj match { case v: Xov => matchf(v, matcher) case _ => fail }
    case PatAp(fct, termlist) =>
      val matchf = fct.comp_patmatch
      val matchfs = termlist.map(_.comp_patmatch)
      (cobj, matcher) => cobj match {
        // The function is matched first and its bindings pass on to the arguments; an argument
        // count that differs from the pattern's fails in reduce_matchfs_list.
        case Ap(cfct, ctermlist) => CompPatMatching.reduce_matchfs_list(matchfs, ctermlist, matchf(cfct, matcher))
        case _ => fail
      }
    case PatAll(vl, fma) =>
      // Binders match the variable list first, so its bindings are in the match when the body is
      // matched.
      val (matchf1, matchf2) = (vl.comp_patmatch, fma.comp_patmatch)
      (cobj, matcher) => cobj match { case All(cvl, cfma) => matchf2(cfma, matchf1(cvl, matcher)) case _ => fail }
    case PatEx(vl, fma) =>
      val (matchf1, matchf2) = (vl.comp_patmatch, fma.comp_patmatch)
      (cobj, matcher) => cobj match { case Ex(cvl, cfma) => matchf2(cfma, matchf1(cvl, matcher)) case _ => fail }
    case PatLambda(vl, lambdaexpr) =>
      val (matchf1, matchf2) = (vl.comp_patmatch, lambdaexpr.comp_patmatch)
      (cobj, matcher) => cobj match { case Lambda(cvl, cexpr) => matchf2(cexpr, matchf1(cvl, matcher)) case _ => fail }
    case PatBoxe(prog, fma, exceptions) =>
      val (matchf1, matchf2, matchf3) = (prog.comp_patmatch, fma.comp_patmatch, exceptions.comp_patmatch)
      (cobj, matcher) => cobj match {
        // Program, then formula, then exceptions, each on the match returned by the step before.
        case Boxe(cprog, cfma, cexcs) => matchf3(cexcs, matchf2(cfma, matchf1(cprog, matcher)))
        case _ => fail
      }
    case PatDiae(prog, fma, exceptions) =>
      val (matchf1, matchf2, matchf3) = (prog.comp_patmatch, fma.comp_patmatch, exceptions.comp_patmatch)
      (cobj, matcher) => cobj match {
        case Diae(cprog, cfma, cexcs) => matchf3(cexcs, matchf2(cfma, matchf1(cprog, matcher)))
        case _ => fail
      }
    case PatSdiae(prog, fma, exceptions) =>
      val (matchf1, matchf2, matchf3) = (prog.comp_patmatch, fma.comp_patmatch, exceptions.comp_patmatch)
      (cobj, matcher) => cobj match {
        case Sdiae(cprog, cfma, cexcs) => matchf3(cexcs, matchf2(cfma, matchf1(cprog, matcher)))
        case _ => fail
      }
    case PatRgbox0(vl, rely, guar, inv, prg, f, exceptions) =>
      val matchvl = vl.comp_patmatch
      val matchfs = List(rely, guar, inv).map(_.comp_patmatch)
      val (matchprg, matchf, matchexcs) = (prg.comp_patmatch, f.comp_patmatch, exceptions.comp_patmatch)
      (cobj, matcher) => cobj match {
        case Rgbox0(cvl, crely, cguar, cinv, cprg, cf, cexcs) =>
          // Variable list first, then rely, guarantee and invariant by position, then program,
          // formula and exceptions.
          matchexcs(cexcs, matchf(cf, matchprg(cprg,
            CompPatMatching.reduce_matchfs_list(matchfs, List(crely, cguar, cinv), matchvl(cvl, matcher)))))
        case _ => fail
      }
    case PatRgdia0(vl, rely, guar, inv, run, prg, f, exceptions) =>
      val matchvl = vl.comp_patmatch
      val matchfs = List(rely, guar, inv, run).map(_.comp_patmatch)
      val (matchprg, matchf, matchexcs) = (prg.comp_patmatch, f.comp_patmatch, exceptions.comp_patmatch)
      (cobj, matcher) => cobj match {
        case Rgdia0(cvl, crely, cguar, cinv, crun, cprg, cf, cexcs) =>
          // Same order as Rgbox0, with run matched after the invariant.
          matchexcs(cexcs, matchf(cf, matchprg(cprg,
            CompPatMatching.reduce_matchfs_list(matchfs, List(crely, cguar, cinv, crun), matchvl(cvl, matcher)))))
        case _ => fail
      }
    // Laststep and Blocked match only objects equal to themselves.
    case Laststep => (cobj, matcher) => if (cobj == Laststep) matcher else fail
    case Blocked => (cobj, matcher) => if (cobj == Blocked) matcher else fail
    case PatLastExc(patoptop) =>
      val optmatchf = patoptop.map(_.comp_patmatch)
      (cobj, matcher) => (cobj, optmatchf) match {
        // Pattern and object must both lack the operation or both have one; a mixed pair falls to
        // the last case and fails.
        case (LastExc(None), None) => matcher
        case (LastExc(Some(cop)), Some(matchf)) => matchf(cop, matcher)
        case _ => fail
      }
    case PatPrime(v) =>
      val matchf = v.comp_patmatch
      (cobj, matcher) => cobj match { case Prime(cv) => matchf(cv, matcher) case _ => fail }
    case PatDprime(v) =>
      val matchf = v.comp_patmatch
      (cobj, matcher) => cobj match { case Dprime(cv) => matchf(cv, matcher) case _ => fail }
    // The temporal operators share unary and binary, whose partial function both tests the
    // constructor and extracts the parts.
    case PatAlw(f) => CompPatMatchingPatExpr.unary(f, { case Alw(cf) => cf })
    case PatStar(f) => CompPatMatchingPatExpr.unary(f, { case Star(cf) => cf })
    case PatEv(f) => CompPatMatchingPatExpr.unary(f, { case Ev(cf) => cf })
    case PatSnx(f) => CompPatMatchingPatExpr.unary(f, { case Snx(cf) => cf })
    case PatWnx(f) => CompPatMatchingPatExpr.unary(f, { case Wnx(cf) => cf })
    case PatPall(f) => CompPatMatchingPatExpr.unary(f, { case Pall(cf) => cf })
    case PatPex(f) => CompPatMatchingPatExpr.unary(f, { case Pex(cf) => cf })
    case PatNumexpr(f) => CompPatMatchingPatExpr.unary(f, { case Numexpr(cf) => cf })
    case PatUntil(f1, f2) => CompPatMatchingPatExpr.binary(f1, f2, { case Until(cf1, cf2) => (cf1, cf2) })
    case PatUnless(f1, f2) => CompPatMatchingPatExpr.binary(f1, f2, { case Unless(cf1, cf2) => (cf1, cf2) })
    case PatSustains(f1, f2) => CompPatMatchingPatExpr.binary(f1, f2, { case Sustains(cf1, cf2) => (cf1, cf2) })
    case PatTlprefix(f1, f2) => CompPatMatchingPatExpr.binary(f1, f2, { case Tlprefix(cf1, cf2) => (cf1, cf2) })
    case PatVarprogexpr(vl, prg) =>
      val (matchf1, matchf2) = (vl.comp_patmatch, prg.comp_patmatch)
      (cobj, matcher) => cobj match { case Varprogexpr(cvl, cprg) => matchf2(cprg, matchf1(cvl, matcher)) case _ => fail }
    // A concrete expression inside a pattern matches only an equal object.
    case PatCE(e) => (cobj, matcher) => if (e == cobj) matcher else fail
    // Other pattern kinds raise a Typeerror when compiled, before any object is seen.
    case _ => throw Typeerror(List(lformat("comp_patmatch not implemented for ~A", this)))
  }

  /** The matcher of a pattern that stands for a variable: a variable itself or a variable meta variable. */
  def comp_patmatch_var : (Xov, MVMatch) => MVMatch = this match {
    // Used for Xmv patterns above and for the match variable of program matches.
    case v: Xov => (cobj, matcher) => if (v == cobj) matcher else fail
    case mv: Xmv =>
      (cobj, matcher) =>
        // For example, a meta variable with matchflexiblep false rejects a flexible variable
        // whatever its type.
        if (CompPatMatchingPatExpr.typefits(mv.typ, cobj.typ) && CompPatMatchingPatExpr.flexfits(cobj.flexiblep, mv.matchflexiblep, mv.matchrigidp))
          add_xovmatch_to_patmatch(matcher, mv, cobj)
        else fail
    // No other pattern can stand for a variable.
    case _ => throw new Brancherror()
  }
}

object CompPatMatchingPatExpr {
  /** A meta variable's type fits when it matches the object's type (its type variables bound). */
  def typefits(mvtype : Type, objtype : Type) : Boolean =
    (mvtype == objtype) || Acmatch.match_typelist(List(mvtype), List(objtype)).isDefined

  /** Flexible objects need a meta variable that matches flexible ones, rigid objects one for rigid ones. */
  def flexfits(flexp : Boolean, matchflexiblep : Boolean, matchrigidp : Boolean) : Boolean =
    // For example, a rigid object against a meta variable with matchrigidp false fails even when
    // matchflexiblep is true.
    if (flexp) matchflexiblep else matchrigidp

  /**
   * Compiles the single subpattern once; an object outside part's domain fails without running the
   * submatcher.
   */
  def unary(f : PatExpr, part : PartialFunction[PExpr, Expr]) : (PExpr, MVMatch) => MVMatch = {
    val matchf = f.comp_patmatch
    (cobj, matcher) => if (part.isDefinedAt(cobj)) matchf(part(cobj), matcher) else fail
  }

  /**
   * As unary with two parts, matched left to right so that the second part sees the first part's
   * bindings.
   */
  def binary(f1 : PatExpr, f2 : PatExpr, parts : PartialFunction[PExpr, (Expr, Expr)]) : (PExpr, MVMatch) => MVMatch = {
    val (matchf1, matchf2) = (f1.comp_patmatch, f2.comp_patmatch)
    (cobj, matcher) =>
      if (parts.isDefinedAt(cobj)) { val (cf1, cf2) = parts(cobj); matchf2(cf2, matchf1(cf1, matcher)) }
      else fail
  }
}
