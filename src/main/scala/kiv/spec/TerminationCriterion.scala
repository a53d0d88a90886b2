/*
 * Models a data ASM's termination criterion as none, deadlock freedom or lock freedom. Each
 * answers flag queries and a runs predicate that defaults to false_op.
 */
package kiv.spec

import kiv.expr.Expr
import kiv.signature.GlobalSig

abstract sealed class TerminationCriterion extends ApplyMappingTerminationCriterion with ApplyMorphismTerminationCriterion {
  def deadlockFreep: Boolean = false
  def lockFreep: Boolean = false
  def runsPred: Expr = GlobalSig.false_op
}
case object NoTerminationCriterion extends TerminationCriterion {
  def NoTerminationCriterion: TerminationCriterion = this
}
case class DeadlockFreedom(val deadlockFreedomPred: Expr) extends TerminationCriterion {
  override def deadlockFreep: Boolean = true
  /**
   * Only deadlock freedom exposes its predicate as runsPred, while LockFreedom keeps false_op.
   */
  override def runsPred: Expr = deadlockFreedomPred
}
case class LockFreedom(val lockFreedomPred: Expr) extends TerminationCriterion {
  override def lockFreep: Boolean = true
}
