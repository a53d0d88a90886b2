/*
 * Helpers for function applications: splicing nested arguments of one function into a flat list,
 * rebuilding a flat application as right-nested binary ones, and mapping over an application.
 */
package kiv.congruence

import kiv.congruence.CongruenceDevUtils.assertCC
import kiv.expr.{Ap, Expr}
import kiv.simplifier.Csimprule
import kiv.util.Primitive

object Utils {
  def flattenFctInTermlist(fct: Expr, list: List[Expr], registerRule: Csimprule => Unit): List[Expr] = {
    // splices the arguments of nested applications of fct into the list, keeping the order
    def rec(list: List[Expr]): List[Expr] = list match {
      case Nil => Nil
      // Only applications whose function is an instantiated operator equal to fct are spliced, so
      // f(a, f(b, c)) gives a, b, c.
      case head :: tail if head.app && head.fct.instopp && head.fct == fct => rec(head.termlist ::: tail)
      case head :: tail => head :: rec(tail)
    }
    rec(list) match {
      // Any result length other than two reports the associativity rule, even if nothing was
      // nested.
      case l if Primitive.lengthNeq(l, 2) =>
        if(fct.is_assocp.isDefined) registerRule(fct.is_assocp.get)
        l
      case l => l
    }
  }

  def expandAssocFct(ap: Ap): Ap = {
    assertCC(Primitive.lengthGte(ap.termlist, 2))
    if(Primitive.lengthEq(ap.termlist, 2)) ap
    else ap.termlist.reduceRight((a,b) => Ap(ap.fct, List(a, b))).asInstanceOf[Ap]
  }

  def mapAp(ap: Ap, f: Expr => Expr): Ap = {
    val newFct = f(ap.fct)
    val newTerms = Primitive.sMap(ap.termlist, f)
    // Returns ap itself only when both the function and the term list are reference-identical to
    // the originals.
    if ((newFct eq ap.fct) && (newTerms eq ap.termlist)) ap
    else Ap(newFct, newTerms)
  }
}
