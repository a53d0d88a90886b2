/*
 * Operation declaration pairing a procedure with an OperationType and an optional
 * OperationContract. Kind queries forward to decltype. Every pre, guar and post accessor,
 * including the established and strengthened ones, reads the contract and falls back to
 * GlobalSig.true_op when there is none. Printing goes to prep_opdeclaration, and the class mixes
 * in DeterminizeOpdeclaration0, LinearizeOpdeclaration0 and ApplyMorphismOpdeclaration0.
 */
package kiv.prog

import kiv.dataasm.refinement.{LinearizeOpdeclaration0, DeterminizeOpdeclaration0}
import kiv.printer.{Prepobj, Prepenv}
import kiv.signature.GlobalSig
import kiv.spec.ApplyMorphismOpdeclaration0

case class Opdeclaration0(override val declname: String, //inherited
                          override val declprocdecl: Procdecl,
                          override val decltype: OperationType,
                          override val contract: Option[OperationContract],
                          override val declcomment: String)
    extends Anydeclaration with DeterminizeOpdeclaration0 with LinearizeOpdeclaration0 with ApplyMorphismOpdeclaration0 {

  override def opdeclarationp: Boolean = true
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_opdeclaration(container, pos, this)
  override def declproc = declprocdecl.proc;

  /**
   * With contract None, pre is GlobalSig.true_op; with Some(c), it is c.pre unchanged. guar and
   * post follow the same rule.
   */
  override def pre = contract.map(_.pre).getOrElse(GlobalSig.true_op)
  override def guar = contract.map(_.guar).getOrElse(GlobalSig.true_op)
  override def post = contract.map(_.post).getOrElse(GlobalSig.true_op)

  /**
   * These only forward; for example, with decltype InterfaceOperation, isInterface is true and the
   * other five are false.
   */
  def isInterface = decltype.isInterface
  def isInternal = decltype.isInternal
  def isAuxiliary = decltype.isAuxiliary
  def isInitialization = decltype.isInitialization
  def isRecovery = decltype.isRecovery
  def isGenerated = decltype.isGenerated

  def establishedPre = contract.map(_.establishedPre).getOrElse(GlobalSig.true_op)
  def establishedGuar = contract.map(_.establishedGuar).getOrElse(GlobalSig.true_op)
  def establishedPost = contract.map(_.establishedPost).getOrElse(GlobalSig.true_op)
  def strengthenedPre = contract.map(_.strengthenedPre).getOrElse(GlobalSig.true_op)
  def strengthenedGuar = contract.map(_.strengthenedGuar).getOrElse(GlobalSig.true_op)
  def strengthenedPost = contract.map(_.strengthenedPost).getOrElse(GlobalSig.true_op)
  /**
   * Without a contract there are no atomic guards, so the result is the empty list rather than
   * true_op.
   */
  def atomicGuards = contract.map(_.atomicGuards).getOrElse(Nil)

}
