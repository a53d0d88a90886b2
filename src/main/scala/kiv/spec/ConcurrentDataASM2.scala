/*
 * Supplies a loader pair made of the expected field count, 16, and a function that casts each slot
 * of a loaded array to its type in order and builds a ConcurrentDataASM. The loaded layout holds a
 * deadlock-freedom predicate in slot 7, where the constructor now takes a TerminationCriterion, so
 * only that slot is converted.
 */
package kiv.spec

import kiv.dataasm.{ASMOwnedBy1, ExprOwnedBy, InvariantExpression, OwnerSort, OwnershipField}
import kiv.expr.{Expr, NamedExpr}
import kiv.signature.GlobalSig

object ConcurrentDataASM2 {
  //Downward compability conversion function.
  def convertLoad(): (Int, Array[Any] => Any) = {
    (16, { (fields: Array[Any]) => {
      // Slots are read by fixed index, and a slot of the wrong runtime class fails its cast.
      val isFinal = fields(0).asInstanceOf[Boolean]
      val invariants = fields(1).asInstanceOf[List[NamedExpr]]
      val establishedInvariants = fields(2).asInstanceOf[List[NamedExpr]]
      val explicitGuarantee = fields(3).asInstanceOf[Expr]
      val establishedGuarantee = fields(4).asInstanceOf[Expr]
      val idle = fields(5).asInstanceOf[Expr]
      val establishedIdle = fields(6).asInstanceOf[Expr]
      val deadlockFreedomPred = fields(7).asInstanceOf[Expr]
      // false_op means no criterion. Any other predicate, for example true_op, becomes
      // DeadlockFreedom carrying that predicate, which its runsPred returns.
      val terminationCriterion = if(deadlockFreedomPred == GlobalSig.false_op) NoTerminationCriterion else DeadlockFreedom(deadlockFreedomPred)
      val atomicguards = fields(8).asInstanceOf[List[Expr]]
      val owner = fields(9).asInstanceOf[Option[OwnerSort]]
      val ownershipfields = fields(10).asInstanceOf[List[OwnershipField]]
      val exprownershiphierarchy = fields(11).asInstanceOf[List[ExprOwnedBy]]
      val establishedexprownershiphierarchy = fields(12).asInstanceOf[List[ExprOwnedBy]]
      val asmownershiphierarchy = fields(13).asInstanceOf[List[ASMOwnedBy1]]
      val invariantexpressions = fields(14).asInstanceOf[List[InvariantExpression]]
      val establishedInvariantExpressions = fields(15).asInstanceOf[List[InvariantExpression]]
      new ConcurrentDataASM(isFinal, invariants, establishedInvariants, explicitGuarantee, establishedGuarantee, idle, establishedIdle, terminationCriterion,
        atomicguards, owner, ownershipfields, exprownershiphierarchy, establishedexprownershiphierarchy, asmownershiphierarchy, invariantexpressions,
        establishedInvariantExpressions)
    }})
  }
}
