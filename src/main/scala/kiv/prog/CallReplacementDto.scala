/*
 * Bundles a procedure and its variables with an adapted procedure and auxiliary expressions.
 */
package kiv.prog

import kiv.expr.Expr

case class CallReplacementDto(originalProc: Proc, originalProcVars: List[Expr], adaptedProc: Proc, auxiliaries: List[Expr])
