/*
 * Rule argument pairing one Xov with a term; vartermargp answers true and prep defers to
 * Prepenv.prep_vartermarg.
 */
package kiv.rule

import kiv.expr.Expr
import kiv.expr.Xov
import kiv.printer.Prepenv
import kiv.printer.Prepobj

case class Vartermarg(override val thevar : Xov,override val theterm : Expr) extends Rulearg {
  override def vartermargp = true;
  override def prep(container : Any,pos : Int,pe : Prepenv) : Prepobj = pe.prep_vartermarg(container,pos,this); 
}
