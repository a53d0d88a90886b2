/*
 * Maps the predicate of a deadlock- or lock-freedom criterion; NoTerminationCriterion is returned
 * unchanged.
 */
package kiv.spec

import kiv.expr._

trait ApplyMorphismTerminationCriterion {
  self:TerminationCriterion =>
  def apply_morphism(morphism : Morphism) : TerminationCriterion = self match {
    case NoTerminationCriterion => self
    case DeadlockFreedom(deadlockFreedomPred: Expr) => DeadlockFreedom(deadlockFreedomPred apply_morphism morphism)
    case LockFreedom(lockFreedomPred: Expr) => LockFreedom(lockFreedomPred apply_morphism morphism)
  }
}
