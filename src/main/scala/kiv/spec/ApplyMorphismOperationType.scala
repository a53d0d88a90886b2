/*
 * Maps a morphism over each kind of operation type. Condition expressions and optional thread ids
 * go through apply_morphism, and a generation cause goes through its own method.
 */
package kiv.spec

import kiv.expr.Expr
import kiv.prog._

trait ApplyMorphismOperationType {
  self:OperationType =>
  def apply_morphism(morphism : Morphism) : OperationType = self match {
    // InterfaceOperation has no fields and is returned as is.
    case InterfaceOperation => self
    case RecoveryOperation(condition:Expr) => RecoveryOperation(condition apply_morphism morphism)
    case InitializationOperation(condition:Expr) => InitializationOperation(condition apply_morphism morphism)
    case InternalOperation1(runsWhen:Expr, threadId:Option[Expr]) =>
      InternalOperation1(runsWhen apply_morphism morphism, threadId map (_ apply_morphism morphism))
    // Auxiliary operations keep their flag and their invariant names, which are symbols and are
    // not renamed.
    case AuxiliaryOperation0(withInvariants:Boolean, invariantNames:List[Symbol], threadId:Option[Expr]) =>
      AuxiliaryOperation0(withInvariants, invariantNames, threadId map(_ apply_morphism morphism))
    case GeneratedOperation(cause:GenerationCause) => GeneratedOperation(cause apply_morphism morphism)
  }
}
