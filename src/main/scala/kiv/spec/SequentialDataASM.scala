/*
 * Describes a sequential data ASM that is built only from invariants and a guarantee. Ownership,
 * idle and termination fields keep the DataASMType defaults.
 */
package kiv.spec

import kiv.expr._
import kiv.signature.GlobalSig

case class SequentialDataASM (override val invariants: List[NamedExpr],override val establishedInvariants: List[NamedExpr],
                              override val explicitGuarantee: Expr,override val establishedGuarantee: Expr)
  extends DataASMType {
    override val isConcurrent = false
    override def strengthens: Boolean = strengthensInvariant || strengthensGuarantee
    override def strengthensInvariant: Boolean = invariants.nonEmpty
    override def strengthensGuarantee: Boolean = explicitGuarantee != GlobalSig.true_op
    /**
     * Every submachine of a sequential machine counts as atomic, whatever its name.
     */
    override def isSubmachineAtomic(submachineName: Symbol): Boolean = true
}
