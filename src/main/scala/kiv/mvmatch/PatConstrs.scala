/*
 * Thin factory functions for pattern nodes. Most wrap a single case class constructor. The
 * implication and equivalence builders make an application of a global operation, and mkpatpap
 * chooses between an expression application and a program application.
 */
package kiv.mvmatch

import kiv.signature.GlobalSig

/** The constructor functions of patterns (those of the parser and of the built-in rules). */
object PatConstrs {
  def mkpatall(vl : PatVl, fma : PatExpr) : PatExpr = PatAll(vl, fma)
  def mkpatex(vl : PatVl, fma : PatExpr) : PatExpr = PatEx(vl, fma)
  def mkpatlambda(vl : PatVl, expr : PatExpr) : PatExpr = PatLambda(vl, expr)

  /**
   * Implication and equivalence have no node of their own: each is a PatAp of GlobalSig.imp_op or
   * equiv_op to exactly two argument patterns.
   */
  def mkpatimp(x : PatExpr, y : PatExpr) : PatExpr = PatAp(GlobalSig.imp_op, List(x, y))
  def mkpatequiv(x : PatExpr, y : PatExpr) : PatExpr = PatAp(GlobalSig.equiv_op, List(x, y))

  def mkpatbox(prog : PatPExpr, fma : PatExpr, esl : PatEsl) : PatExpr = PatBoxe(prog, fma, esl)
  def mkpatdia(prog : PatPExpr, fma : PatExpr, esl : PatEsl) : PatExpr = PatDiae(prog, fma, esl)
  def mkpatsdia(prog : PatPExpr, fma : PatExpr, esl : PatEsl) : PatExpr = PatSdiae(prog, fma, esl)
  /**
   * The rely-guarantee box takes variables, rely, guarantee, invariant, program, formula and
   * exceptions in that order; mkpatrgdia adds run after the invariant.
   */
  def mkpatrgbox(vl : PatVl, rely : PatExpr, guar : PatExpr, inv : PatExpr, prog : PatPExpr, fma : PatExpr,
                 esl : PatEsl) : PatExpr = PatRgbox0(vl, rely, guar, inv, prog, fma, esl)
  def mkpatrgdia(vl : PatVl, rely : PatExpr, guar : PatExpr, inv : PatExpr, run : PatExpr, prog : PatPExpr,
                 fma : PatExpr, esl : PatEsl) : PatExpr = PatRgdia0(vl, rely, guar, inv, run, prog, fma, esl)

  def mkpatalw(fma : PatExpr) : PatExpr = PatAlw(fma)
  def mkpatev(fma : PatExpr) : PatExpr = PatEv(fma)
  def mkpatstar(fma : PatExpr) : PatExpr = PatStar(fma)
  def mkpatsnx(fma : PatExpr) : PatExpr = PatSnx(fma)
  def mkpatwnx(fma : PatExpr) : PatExpr = PatWnx(fma)
  def mkpatpall(fma : PatExpr) : PatExpr = PatPall(fma)
  def mkpatpex(fma : PatExpr) : PatExpr = PatPex(fma)
  def mkpatprime(v : PatExpr) : PatExpr = PatPrime(v)
  def mkpatdprime(v : PatExpr) : PatExpr = PatDprime(v)
  def mkpatuntil(fma1 : PatExpr, fma2 : PatExpr) : PatExpr = PatUntil(fma1, fma2)
  def mkpatunless(fma1 : PatExpr, fma2 : PatExpr) : PatExpr = PatUnless(fma1, fma2)
  def mkpatsustains(fma1 : PatExpr, fma2 : PatExpr) : PatExpr = PatSustains(fma1, fma2)
  def mkpattlprefix(fma1 : PatExpr, fma2 : PatExpr) : PatExpr = PatTlprefix(fma1, fma2)

  /**
   * An application of expression patterns is an expression pattern, any other one (with a program
   * among the function and the arguments) a program application pattern.
   */
  def mkpatpap(fct : PatPExpr, args : List[PatPExpr]) : PatPExpr =
    // For example, f(x, y) with all three parts expression patterns gives a PatAp, while a program
    // pattern for y makes the whole a PatPAp. toPatExpr is called only after patexprp holds for
    // every part.
    if (fct.patexprp && args.forall(_.patexprp)) PatAp(fct.toPatExpr, args.map(_.toPatExpr))
    else PatPAp(fct, args)

  def mkpatvl1(vars : List[PatExpr]) : PatVl = PatVl1(vars)
  /**
   * The list meta variable sits between the fixed variable patterns before and after it.
   */
  def mkpatvl3(vars1 : List[PatExpr], vlmv : Vlmv, vars2 : List[PatExpr]) : PatVl = PatVl3(vars1, vlmv, vars2)

  /**
   * An ordinary assignment takes a term pattern that may be a program expression; the choose
   * assignment takes only an expression pattern.
   */
  def mkpatasg(v : PatExpr, term : PatPExpr) : PatAssign = PatAsg(v, term)
  def mkpatcasg(v : PatExpr, term : PatExpr) : PatAssign = PatCasg(v, term)
  def mkpatrasg(v : PatExpr) : PatAssign = PatRasg(v)
  def mkpatvardecl(v : PatExpr, term : PatPExpr) : PatVdecl = PatVardecl(v, term)
  def mkpatrvardecl(v : PatExpr) : PatVdecl = PatRvardecl(v)
}
