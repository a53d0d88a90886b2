/*
 * Rule argument carrying a list of terms; prep passes container, position and itself to
 * Prepenv.prep_termlistarg.
 */
package kiv.rule

import kiv.expr.Expr
import kiv.printer.Prepenv
import kiv.printer.Prepobj

case class Termlistarg(override val thetermlist : List[Expr]) extends Rulearg {
  override def termlistargp = true;
  override def prep(container : Any,pos : Int,pe : Prepenv) : Prepobj = pe.prep_termlistarg(container,pos,this); 
}
