/*
 * Holds pending congruence work in four queues: variable eliminations, constant equations,
 * non-associative application equations, and A/AC equations. The first three are array buffers
 * used as stacks, so each pop returns the newest entry. The last is a priority queue ranked by
 * AOrAcEqOrdering. enqueueApConst and enqueueAssoc route an equation to the right queue, orienting
 * it into a rewrite rule for associative functions.
 */
package kiv.congruence

import kiv.congruence.ACRewritesFct.ACRewriteRule
import kiv.congruence.ARewritesFct.ARewriteRule
import kiv.expr._
import kiv.util.Primitive._

import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer

import CongruenceDevUtils._

private object CongruenceTodos {
  /**
   * The priority queue is bound to AOrAcEqOrdering here, so every instance ranks equations the
   * same way.
   */
  def empty: CongruenceTodos = CongruenceTodos(
    ArrayBuffer.empty,
    ArrayBuffer.empty,
    ArrayBuffer.empty,
    mutable.PriorityQueue.empty[AOrACEq](AOrAcEqOrdering)
  )

  object AOrAcEqOrdering extends math.Ordering[AOrACEq] {
    /**
     * Only AEq and ACEq are matched; any other AOrACEq subclass makes this and rhs fail with a
     * MatchError.
     */
    private def lhs(eq: AOrACEq): List[Expr] = eq match {
      case AEq(_, rule) => rule.lhs
      case ACEq(_, rule) => rule.lhs
    }

    private def rhs(eq: AOrACEq): List[Expr] = eq match {
      case AEq(_, rule) => rule.rhs
      case ACEq(_, rule) => rule.rhs
    }

    override def compare(x: AOrACEq, y: AOrACEq): Int = {
      // prefer short rhs
      var cmp = lengthCompare(rhs(y), rhs(x))
      if (cmp != 0) cmp else
      // prefer short lhs
        lengthCompare(lhs(y), lhs(x))
    }
  }
}

private case class CongruenceTodos(eliminateXovs: mutable.ArrayBuffer[(Xov, Expr)],
                                   constEqs: mutable.ArrayBuffer[(Expr, Expr)],
                                   nonAEqs: mutable.ArrayBuffer[(Ap, Expr)],
                                   aOrACEqs: mutable.PriorityQueue[AOrACEq]) {
  def enqueueEliminateXov(xov: Xov, replacement: Expr): Unit = {
    eliminateXovs.append((xov, replacement))
  }

  def enqueueConstEq(const1: Expr, const2: Expr): Unit = {
    constEqs.append((const1, const2))
  }

  def enqueueNonAEq(lhs: Ap, rhs: Expr) {
    assertCC(lhs.app)
    nonAEqs.append((lhs, rhs))
  }

  def enqueueAEq(fct: Expr, rule: ARewriteRule) {
    aOrACEqs.enqueue(AEq(fct, rule))
  }

  def enqueueACEq(fct: Expr, rule: ACRewriteRule) {
    aOrACEqs.enqueue(ACEq(fct, rule))
  }

  def popEliminateXov(): Option[(Xov, Expr)] = {
    // Removing the last element makes the buffer a stack, and removing from the end of an
    // ArrayBuffer shifts no other elements.
    if (eliminateXovs.isEmpty) None else {
      val res = eliminateXovs.last
      eliminateXovs.remove(eliminateXovs.length - 1)
      Some(res)
    }
  }

  def popConstEq(): Option[(Expr, Expr)] = {
    if (constEqs.isEmpty) None else {
      val res = constEqs.last
      constEqs.remove(constEqs.length - 1)
      Some(res)
    }
  }

  def popNonAEq(): Option[(Ap, Expr)] = {
    if (nonAEqs.isEmpty) None else {
      val res = nonAEqs.last
      nonAEqs.remove(nonAEqs.length - 1)
      Some(res)
    }
  }

  def popAOrACEq(): Option[AOrACEq] = {
    if (aOrACEqs.isEmpty) None else Some(aOrACEqs.dequeue())
  }

  def nonEmpty: Boolean = {
    eliminateXovs.nonEmpty || constEqs.nonEmpty || nonAEqs.nonEmpty || aOrACEqs.nonEmpty
  }

  def enqueueAssoc(fct: Expr, lhs: List[Expr], rhs: List[Expr], constOrder: ConstOrder): Unit = {
    // The caller must pass an associative function; commutativity then selects an AC rule or a
    // plain associative rule, each oriented by an admissible order built from constOrder.
    assertCC(FctProps.isAssociative(fct))
    if (FctProps.isCommutative(fct)) {
      enqueueACEq(fct, ACRewritesFct.ACRewriteRule.orientedFrom(lhs, rhs, new ACRewritesFct.AdmissibleOrder(constOrder)))
    } else {
      enqueueAEq(fct, ARewritesFct.ARewriteRule.orientedFrom(lhs, rhs, 0, new ARewritesFct.AdmissibleOrder(constOrder)))
    }
  }

  def enqueueApConst(ap: Ap, expr: Expr, order: ConstOrder): Unit = {
    if (FctProps.isAssociative(ap.fct)) {
      // The application's arguments become one side and the expression the other, e.g. f(a, b, c)
      // = k yields [a, b, c] and [k].
      enqueueAssoc(ap.fct, ap.termlist, List(expr), order)
    } else {
      // Non-associative applications are stored unoriented as an (Ap, Expr) pair.
      enqueueNonAEq(ap, expr)
    }
  }
}
