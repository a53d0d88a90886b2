/*
 * Describes a concurrent data ASM as an immutable record of its invariants, guarantee, idle
 * formula, termination criterion, atomic guards and ownership data, with established counterparts
 * kept beside the explicit ones. The strengthening checks below read only the explicit fields and
 * never the established ones.
 */
package kiv.spec

import kiv.dataasm._
import kiv.expr._
import kiv.signature.GlobalSig

case class ConcurrentDataASM (override val isFinal: Boolean,
                              override val invariants: List[NamedExpr], override val establishedInvariants: List[NamedExpr],
                              override val explicitGuarantee: Expr, override val establishedGuarantee: Expr,
                              override val idle: Expr, override val establishedIdle: Expr,
                              override val terminationCriterion: TerminationCriterion,
                              override val atomicguards: List[Expr], override val owner: Option[OwnerSort],
                              override val ownershipfields: List[OwnershipField],
                              override val exprownershiphierarchy: List[ExprOwnedBy],
                              override val establishedexprownershiphierarchy: List[ExprOwnedBy],
                              override val asmownershiphierarchy: List[ASMOwnedBy1],
                              override val invariantexpressions: List[InvariantExpression],
                              override val establishedInvariantExpressions: List[InvariantExpression])
    extends DataASMType {
    override val isConcurrent = true
    /**
     * True when any explicit part differs from its default, meaning a nonempty list, a guarantee
     * other than true_op, or a criterion other than NoTerminationCriterion. Idle and owner are not
     * consulted.
     */
    override def strengthens: Boolean = invariants.nonEmpty || explicitGuarantee != GlobalSig.true_op || ownershipfields.nonEmpty ||
      terminationCriterion != NoTerminationCriterion || exprownershiphierarchy.nonEmpty || asmownershiphierarchy.nonEmpty ||
      invariantexpressions.nonEmpty || atomicguards.nonEmpty
    override def strengthensInvariant: Boolean = invariants.nonEmpty
    /**
     * Like strengthens, but without invariants, terminationCriterion and atomicguards, so
     * ownership fields and hierarchies count as guarantee strengthening.
     */
    override def strengthensGuarantee: Boolean = explicitGuarantee != GlobalSig.true_op || ownershipfields.nonEmpty ||
      exprownershiphierarchy.nonEmpty || asmownershiphierarchy.nonEmpty || invariantexpressions.nonEmpty
    /**
     * A submachine is atomic only if some ASM ownership entry names it as ownee, so with an empty
     * hierarchy none is.
     */
    override def isSubmachineAtomic(submachineName: Symbol): Boolean = asmownershiphierarchy.exists(x => x.ownee == submachineName)
}
