package kiv.congruence

import kiv.congruence.CongruenceDevUtils.{assertCC, logCC}
import kiv.expr.{Expr, Xov}
import kiv.printer.Prettyprint.xpp
import kiv.signature.GlobalSig

import scala.collection.mutable

object ConstRewrites {
  val empty = ConstRewrites(DisjointSets.empty)

  def build(constEqs:List[Expr], order : ConstOrder, prev : ConstRewrites = empty) : ConstRewrites = {
    constEqs.foldLeft(prev)({case (prev, constEq) =>
      // Trivial equations are skipped.
      if (constEq.term1 != constEq.term2) prev.add(constEq.term1, constEq.term2, order)._1
      else prev
    })
  }
}

/**
 * This class stores an equality relation on constants.
 * Each set of equivalent constants has a representative, which is also called the normal form of these constants.
 * The relation is maintained using union-find.
 *
 * Internal invariant:
 *    A representative is never rewritten.
 *
 * @param sets A map from expressions to their parent expressions
 */
case class ConstRewrites(private val sets : DisjointSets[Expr]) extends AnyVal {
  /**
   * Adds a new equality relation between expr1 and expr2.
   * Returns (the new datastructure, lhs of new rewrite rule, rhs of new rewrite rule)
   */
  def add(expr1 : Expr, expr2 : Expr, order : ConstOrder) : (ConstRewrites, Expr, Expr) = {
    // Both sides are normalized first, so already-equivalent constants return this unchanged.
    val const1N = normalize(expr1)
    val const2N = normalize(expr2)
    // The constant that is smaller under order becomes the target, so the rule always points
    // toward the smaller constant.
    val (rewrite, rewriteTo) = if (order.lt(const1N, const2N)) (const2N, const1N) else (const1N, const2N)

    if (rewrite !=rewriteTo) {
      logCC(f"C: Adding const equality ${xpp(rewrite)} -> ${xpp(rewriteTo)}")
      // Rewriting true to false is only logged; the union still happens.
      if (rewrite == GlobalSig.true_op && rewriteTo==GlobalSig.false_op)
        logCC("C: Got inconsistent!")

      val disjointSets = sets.union(rewrite, rewriteTo)
      (ConstRewrites(disjointSets), rewrite, rewriteTo)
    } else {
      (this, rewrite, rewriteTo)
    }
  }

  /**
   * Returns the normal form of a constant.
   * Does not mutate the rewriting system.
   *
   * @return The normal form of expr.
   */
  def normalize(expr: Expr) : Expr = sets.find(expr)

  def size : Int = sets.parent.size

  def rulesIter: Iterator[(Expr, Expr)] = {
    sets.parent.keysIterator.map({case (it) => (it, sets.find(it))})
  }

  /**
   * Replaces xov by replacement in all constants and rebuilds the equivalence classes.
   * Returns (the new datastructure, map from old representatives to their new ones, normal form of replacement)
   */
  def eliminateXov(xov : Xov, replacement : Expr, constantsMap : ConstantsMap, order0 : ConstOrder) : (ConstRewrites, mutable.Map[Expr, Expr], Expr) = {
    val replacement_term = constantsMap.translateBack(replacement)
    val substitute = mutable.Map[Expr, Expr]()
    var new_sets = DisjointSets.empty[Expr]
    val order = ConstOrder.noAps(order0)
    for ((origRep, set) <- sets.setsByRep) {
      val newSet = (constantsMap.replaceIn(origRep, xov, replacement, replacement_term) :: set.map(it  => constantsMap.replaceIn(it, xov, replacement, replacement_term)))
      // The list is never empty because the old representative is prepended, so min cannot throw.
      val newRep = newSet.min(order)

      // Reference identity is compared, so a structurally equal but distinct object is still
      // recorded as a substitution.
      if (newRep ne origRep) {
        substitute += ((origRep, newRep))
      }

      // Members that are the same object as newRep add no union, so a class that ends up as one
      // object leaves no entry in new_sets.
      for (it <- newSet if (it ne newRep)) {
        val itRoot = new_sets.find(it)
        val repRoot = new_sets.find(newRep)
        new_sets = if (order.lt(itRoot, repRoot)) new_sets.union(repRoot, itRoot) else new_sets.union(itRoot, repRoot)
      }
    }
    // Classes may have been merged, so every old representative is mapped to its final root.
    for ((origRep, _) <- sets.setsByRep) {
      val finalRep = new_sets.find(substitute.getOrElse(origRep, origRep))
      if (finalRep ne origRep) substitute(origRep) = finalRep
      else substitute -= origRep
    }
    val replacementNormalized = new_sets.find(replacement)
    assertCC(!constantsMap.containsXov(xov, replacementNormalized))
    (ConstRewrites(new_sets), substitute, replacementNormalized)
  }

}
