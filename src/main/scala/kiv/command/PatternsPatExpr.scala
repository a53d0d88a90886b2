/*
 * Walks a pattern expression in two passes and reaches every subpattern, program pattern, variable
 * list and exception list by calling the same two methods on them. The first pass threads one
 * triple of lists through left folds, which gives the order in which variables are first met. That
 * order, read over the three lists joined, decides which meta variable replaces each variable in
 * the second pass. The code here adds a variable only when none of the three lists holds it yet.
 * The companion object moves binder variables into the second or third list and gives exception
 * lists their turn.
 */
package kiv.command

import kiv.expr.Xov
import kiv.mvmatch._

/**
 * Patterns of a unit's pattern file are made schematic: their variables become meta variables.
 * patspec_vars gathers the variables of a pattern by their use (as terms, bound by a quantifier,
 * bound by a lambda); mvtise_patspec replaces each variable of vars by the meta variable at the
 * same position in mvs. Symbols, meta variables and the other leaves stay as they are.
 */
trait PatternsPatExpr {
  self: PatExpr =>

  /**
   * A binder's variables are added before its body is walked, so a variable first met as a binder
   * lands in the bound or lambda list, and later uses of it are skipped. A variable used freely
   * earlier in the pattern stays a term variable.
   */
  def patspec_vars(term_mvs: List[Xov], var_mvs: List[Xov], lam_mvs: List[Xov]): (List[Xov], List[Xov], List[Xov]) = {
    // Left to right, so an earlier child claims a variable first: for PatAp(f, List(x, y)) with
    // variables x and y and a symbol f, empty lists give (List(x, y), Nil, Nil).
    def all(pats: List[PatPExpr], acc: (List[Xov], List[Xov], List[Xov])) =
      pats.foldLeft(acc)((a, p) => p.patspec_vars(a._1, a._2, a._3))
    val acc = (term_mvs, var_mvs, lam_mvs)
    self match {
      case x: Xov =>
        // Appending keeps the order of first appearance, which the index lookup in mvtise_patspec
        // depends on.
        if (term_mvs.contains(x) || var_mvs.contains(x) || lam_mvs.contains(x)) acc
        else (term_mvs :+ x, var_mvs, lam_mvs)
      case PatAp(fct, args) => all(fct :: args, acc)
      case PatAll(vl, fma) => all(List(fma), PatternsPatExpr.bind_vars(vl, acc, false))
      case PatEx(vl, fma) => all(List(fma), PatternsPatExpr.bind_vars(vl, acc, false))
      // Only this binder passes true, so its variables go to the third list.
      case PatLambda(vl, expr) => all(List(expr), PatternsPatExpr.bind_vars(vl, acc, true))
      case PatVarprogexpr(vl, prog) => all(List(prog), PatternsPatExpr.bind_vars(vl, acc, false))
      // The program and formula are walked before the exception list, so their variables come
      // first.
      case PatBoxe(prog, fma, esl) => PatternsPatExpr.esl_vars(esl, all(List(prog, fma), acc))
      case PatDiae(prog, fma, esl) => PatternsPatExpr.esl_vars(esl, all(List(prog, fma), acc))
      case PatSdiae(prog, fma, esl) => PatternsPatExpr.esl_vars(esl, all(List(prog, fma), acc))
      case PatRgbox0(vl, rely, guar, inv, prog, fma, esl) =>
        // The binders come first, then rely, guarantee, invariant, program and formula, then the
        // exception list.
        PatternsPatExpr.esl_vars(esl, all(List(rely, guar, inv, prog, fma), PatternsPatExpr.bind_vars(vl, acc, false)))
      case PatRgdia0(vl, rely, guar, inv, run, prog, fma, esl) =>
        PatternsPatExpr.esl_vars(esl, all(List(rely, guar, inv, run, prog, fma), PatternsPatExpr.bind_vars(vl, acc, false)))
      case PatAlw(fma) => all(List(fma), acc)
      case PatEv(fma) => all(List(fma), acc)
      case PatStar(fma) => all(List(fma), acc)
      case PatSnx(fma) => all(List(fma), acc)
      case PatWnx(fma) => all(List(fma), acc)
      case PatPall(fma) => all(List(fma), acc)
      case PatPex(fma) => all(List(fma), acc)
      case PatPrime(fma) => all(List(fma), acc)
      case PatDprime(fma) => all(List(fma), acc)
      case PatNumexpr(e) => all(List(e), acc)
      case PatUntil(fma1, fma2) => all(List(fma1, fma2), acc)
      case PatUnless(fma1, fma2) => all(List(fma1, fma2), acc)
      case PatSustains(fma1, fma2) => all(List(fma1, fma2), acc)
      case PatTlprefix(fma1, fma2) => all(List(fma1, fma2), acc)
      case _ => acc
    }
  }

  /**
   * vars and mvs must line up index by index, as convert_modspec builds them, and mvs must be at
   * least as long as vars. Each node is rebuilt as the same kind with its children rewritten.
   */
  def mvtise_patspec(vars: List[Xov], mvs: List[PatExpr]): PatExpr = {
    def mv(p: PatExpr): PatExpr = p.mvtise_patspec(vars, mvs)
    def mvp(p: PatPExpr): PatPExpr = p.mvtise_patspec(vars, mvs)
    // Only PatEsl1 has its exception specifications rewritten; any other exception list is
    // returned unchanged.
    def mvesl(esl: PatEsl): PatEsl = esl match {
      case PatEsl1(excspecs) => PatEsl1(excspecs.map(_.mvtise_patspec(vars, mvs)))
      case other => other
    }
    self match {
      case x: Xov =>
        // indexOf gives -1 for a variable that was not collected, and that variable stays. With
        // vars = List(x, y) and mvs = List(m1, m2), y becomes m2.
        val ix = vars.indexOf(x)
        if (ix < 0) x else mvs(ix)
      case PatAp(fct, args) => PatAp(mv(fct), args.map(mv))
      // The binder list is rewritten by its own method, so bound variables get the same meta
      // variables as their uses in the body.
      case PatAll(vl, fma) => PatAll(vl.mvtise_patspec(vars, mvs), mv(fma))
      case PatEx(vl, fma) => PatEx(vl.mvtise_patspec(vars, mvs), mv(fma))
      case PatLambda(vl, expr) => PatLambda(vl.mvtise_patspec(vars, mvs), mv(expr))
      case PatVarprogexpr(vl, prog) => PatVarprogexpr(vl.mvtise_patspec(vars, mvs), mvp(prog))
      case PatBoxe(prog, fma, esl) => PatBoxe(mvp(prog), mv(fma), mvesl(esl))
      case PatDiae(prog, fma, esl) => PatDiae(mvp(prog), mv(fma), mvesl(esl))
      case PatSdiae(prog, fma, esl) => PatSdiae(mvp(prog), mv(fma), mvesl(esl))
      case PatRgbox0(vl, rely, guar, inv, prog, fma, esl) =>
        PatRgbox0(vl.mvtise_patspec(vars, mvs), mv(rely), mv(guar), mv(inv), mvp(prog), mv(fma), mvesl(esl))
      case PatRgdia0(vl, rely, guar, inv, run, prog, fma, esl) =>
        PatRgdia0(vl.mvtise_patspec(vars, mvs), mv(rely), mv(guar), mv(inv), mv(run), mvp(prog), mv(fma), mvesl(esl))
      case PatAlw(fma) => PatAlw(mv(fma))
      case PatEv(fma) => PatEv(mv(fma))
      case PatStar(fma) => PatStar(mv(fma))
      case PatSnx(fma) => PatSnx(mv(fma))
      case PatWnx(fma) => PatWnx(mv(fma))
      case PatPall(fma) => PatPall(mv(fma))
      case PatPex(fma) => PatPex(mv(fma))
      case PatPrime(fma) => PatPrime(mv(fma))
      case PatDprime(fma) => PatDprime(mv(fma))
      case PatNumexpr(e) => PatNumexpr(mv(e))
      case PatUntil(fma1, fma2) => PatUntil(mv(fma1), mv(fma2))
      case PatUnless(fma1, fma2) => PatUnless(mv(fma1), mv(fma2))
      case PatSustains(fma1, fma2) => PatSustains(mv(fma1), mv(fma2))
      case PatTlprefix(fma1, fma2) => PatTlprefix(mv(fma1), mv(fma2))
      case _ => self
    }
  }

  /** The same replacement where the pattern stands as a term (an assigned variable, an instance). */
  def mvtise_patspec_term(vars: List[Xov], mvs: List[PatExpr]): PatExpr = mvtise_patspec(vars, mvs)
}

/**
 * bind_vars is also used by the program walk in PatternsPatProg.
 */
object PatternsPatExpr {

  /** The variables of a variable list (its meta variables aside). */
  def vl_vars(vl: PatVl): List[Xov] = vl match {
    // collect keeps only Xov entries, so meta variables in the list contribute nothing. In PatVl3
    // the middle element is ignored.
    case PatVl1(vars) => vars.collect { case x: Xov => x }
    case PatVl3(vars1, _, vars2) => (vars1 ::: vars2).collect { case x: Xov => x }
    case _ => Nil
  }

  /** Adds the variables bound by vl to the bound (or, for a lambda, the lambda) variables. */
  def bind_vars(vl: PatVl, acc: (List[Xov], List[Xov], List[Xov]), lambdap: Boolean): (List[Xov], List[Xov], List[Xov]) =
    // Each new binder goes to the lambda list when lambdap is set and to the bound list otherwise.
    // Starting from (Nil, Nil, Nil), binding x twice gives (Nil, List(x), Nil).
    vl_vars(vl).foldLeft(acc) { case ((ts, vs, ls), x) =>
      if (ts.contains(x) || vs.contains(x) || ls.contains(x)) (ts, vs, ls)
      else if (lambdap) (ts, vs, ls :+ x) else (ts, vs :+ x, ls)
    }

  /**
   * The exception list's variables come after those already in acc.
   */
  def esl_vars(esl: PatEsl, acc: (List[Xov], List[Xov], List[Xov])): (List[Xov], List[Xov], List[Xov]) =
    esl.patspec_vars(acc._1, acc._2, acc._3)
}
