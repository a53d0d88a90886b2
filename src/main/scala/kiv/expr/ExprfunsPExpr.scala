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

  /** the conjuncts of a conjunction of program expressions, left to right */
  def split_anyconjunction : List[PExpr] =
    if (anyapp && pfct == GlobalSig.and_op) ptermlist.head.split_anyconjunction ::: ptermlist(1).split_anyconjunction
    else List(this)

  def truep : Boolean = this == GlobalSig.true_op

  def falsep : Boolean = this == GlobalSig.false_op
}
