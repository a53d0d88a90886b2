/*
 * Rule argument pairing a term with a Gen; termgenargp answers true and prep delegates to
 * Prepenv.prep_termgenarg.
 */
package kiv.rule

import kiv.expr.Expr
import kiv.printer.Prepenv
import kiv.printer.Prepobj
import kiv.spec.Gen

case class TermGenarg(override val theterm : Expr,override val thegen : Gen) extends Rulearg {
  override def termgenargp = true;
  override def prep(container : Any,pos : Int,pe : Prepenv) : Prepobj = pe.prep_termgenarg(container,pos,this); 
}
