/*
 * Closed family of operation kinds. The base class answers false to every kind query and None for
 * threadId. Each subclass overrides just one flag, and the internal and auxiliary kinds also
 * supply a threadId. isUserdefined negates isGenerated, and every kind prints through prep_optype.
 */
package kiv.prog

import kiv.expr.Expr
import kiv.printer.{Prepobj, Prepenv}
import kiv.spec.ApplyMorphismOperationType
import kiv.util._

sealed abstract class OperationType extends KivType with ApplyMorphismOperationType {
  def isGenerated = false
  /**
   * Only GeneratedOperation overrides isGenerated, so it is the only kind that is not
   * user-defined.
   */
  def isUserdefined = !isGenerated

  def isInterface = false
  def isInternal = false
  def isAuxiliary = false
  def isInitialization = false
  def isRecovery = false

  def threadId: Option[Expr] = None
  /**
   * For example, RecoveryOperation(c) and InitializationOperation(c) give true here, while
   * InternalOperation1 and AuxiliaryOperation0 give false.
   */
  def isExtInterface = isInterface || isRecovery || isInitialization

  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_optype(container, pos, this)
}

case object InterfaceOperation extends OperationType {
  // the object itself
  def InterfaceOperation = this
  override val isInterface = true
}

case class RecoveryOperation(condition: Expr) extends OperationType {
  override val isRecovery = true
}

case class InitializationOperation(condition: Expr) extends OperationType {
  override val isInitialization = true
}

case class GeneratedOperation(cause: GenerationCause) extends OperationType {
  override val isGenerated: Boolean = true
}

/** An internal operation: the system runs it by itself when runsWhen holds. */
case class InternalOperation1(runsWhen: Expr, override val threadId: Option[Expr]) extends OperationType {
  override val isInternal = true
}

/** An auxiliary operation, with the invariants given by name (or all of them, withInvariants). */
case class AuxiliaryOperation0(withInvariants: Boolean, invariantNames: List[Symbol], override val threadId: Option[Expr]) extends OperationType {
  override val isAuxiliary = true
}
