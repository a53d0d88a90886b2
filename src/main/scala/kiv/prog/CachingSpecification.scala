/*
 * Holds optional syncing, syncing-condition and caching expressions and derives flags from them.
 * Syncing together with caching is legal only when a syncing condition other than true_op is
 * given.
 */
package kiv.prog

import kiv.expr.Expr
import kiv.signature.GlobalSig._

case class CachingSpecification(syncing: Option[Expr], syncingcond: Option[Expr], caching: Option[Expr]) {
  def isSyncing = syncing.isDefined
  def isCaching = caching.isDefined
  def isCondSyncing = isSyncing && syncingcond.isDefined && syncingcond.get != true_op
  def isSyncingCachingLegal = !isSyncing || !isCaching || isCondSyncing
}

object CachingSpecification {
  /**
   * A bare true_op becomes None; any input other than an Expr, Some(Expr) or None throws a
   * MatchError.
   */
  def convertToExprOption(any: Any): Option[Expr] = any match {
    case expr: Expr       => if (expr != true_op) Some(expr) else None
    case Some(e: Expr)    => Some(e)
    case None             => None
  }
}
