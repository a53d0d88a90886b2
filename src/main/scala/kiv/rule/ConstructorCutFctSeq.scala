/*
 * Only a sequent with an empty antecedent and exactly one succedent formula is analysed as an
 * axiom; every other sequent gives None.
 */
package kiv.rule

import kiv.proof._

trait ConstructorCutFctSeq {
  self : Seq =>

  def get_defined_sym_of_recursive_ax(topsig:kiv.signature.Signature,genpair:(List[kiv.expr.InstOp],List[kiv.expr.InstOp])) : Option[(kiv.expr.Expr,List[Int])] =
    if(ant.isEmpty && suc.length==1)
      suc.head.get_defined_sym_of_recursive_axfma(topsig,genpair)
    else
      None
}
