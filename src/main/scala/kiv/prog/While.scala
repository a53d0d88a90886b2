/*
 * Represents a while loop: AnyWhile rebuilds it only when the condition or body changed by
 * reference, while AnyWhile_noeqcheck always builds a new one.
 */
package kiv.prog

import kiv.expr.PExpr
import kiv.printer.{Prepenv, Prepobj}

case class While(override val bxp : PExpr, override val prog : PExpr) extends AnyWhile {
  def AnyWhile(nbxp : PExpr, nprog : PExpr) : AnyWhile = if ((nbxp eq bxp) && (nprog eq prog)) this else While(nbxp, nprog)
  def AnyWhile_noeqcheck(nbxp : PExpr, nprog : PExpr) : AnyWhile = While(nbxp, nprog)
  override def whilep = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_while(container, pos, this)
}
