package kiv.mvmatch

import kiv.expr.InstOp

trait PatConstrsExpr { this: PatExpr =>
  /** An equation or equivalence pattern: an application of an equality or of the equivalence. */
  def pateqp : Boolean = patapp && (patfct match {
    case op: InstOp => op.eqopp || op == kiv.signature.GlobalSig.equiv_op
    case _ => false
  })
  /** pre: pateqp */
  def patterm1 : PatExpr = pattermlist.head
  /** pre: pateqp */
  def patterm2 : PatExpr = pattermlist.tail.head
}
