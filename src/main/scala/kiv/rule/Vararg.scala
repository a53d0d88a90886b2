/*
 * Rule argument holding a single Xov; varargp answers true and prep is delegated to Prepenv.
 */
package kiv.rule

import kiv.expr.Xov
import kiv.printer.Prepenv
import kiv.printer.Prepobj

case class Vararg(override val thevar : Xov) extends Rulearg {
  override def varargp = true;
  override def prep(container : Any,pos : Int,pe : Prepenv) : Prepobj = pe.prep_vararg(container,pos,this); 
}
