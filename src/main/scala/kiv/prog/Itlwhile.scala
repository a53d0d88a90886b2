package kiv.prog

import kiv.expr.PExpr
import kiv.printer.{Prepenv, Prepobj}

/**
 * The interleaved loop (while*): the test is a step of its own.
 */
case class Itlwhile(override val bxp : PExpr, override val prog : PExpr) extends AnyWhile {
  def AnyWhile(nbxp : PExpr, nprog : PExpr) : AnyWhile = if ((nbxp eq bxp) && (nprog eq prog)) this else Itlwhile(nbxp, nprog)
  def AnyWhile_noeqcheck(nbxp : PExpr, nprog : PExpr) : AnyWhile = Itlwhile(nbxp, nprog)
  override def itlwhilep = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_itlwhile(container, pos, this)
}
