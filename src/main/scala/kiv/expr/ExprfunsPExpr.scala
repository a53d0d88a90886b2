package kiv.expr

import kiv.signature.GlobalSig

/**
 * Formula tests that make sense for any program expression: an application, a negation, and the
 * boolean constants.
 */
trait ExprfunsPExpr {
  self: PExpr =>

  /** an application, either of an expression (Ap) or of a program expression (PAp) */
  def anyapp : Boolean = papp || (exprp && toExpr.app)

  def anynegp : Boolean = anyapp && pfct == GlobalSig.not_op

  def truep : Boolean = this == GlobalSig.true_op

  def falsep : Boolean = this == GlobalSig.false_op
}
