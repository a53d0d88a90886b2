/*
 * Choose is the plain choice among the AnyChoose kinds. It supplies both constructors, the choosep
 * flag and its own printing case.
 */
package kiv.prog

import kiv.expr.{Expr, PExpr, Xov}
import kiv.printer.{Prepenv, Prepobj}

case class Choose(override val choosevl : List[Xov], override val simplebxp : Expr, override val prog : PExpr,
                  override val prog2 : PExpr) extends AnyChoose {
  def AnyChoose(nvl : List[Xov], nbxp : Expr, nprog : PExpr, nprog2 : PExpr) : AnyChoose =
    // If all four parts are the same objects (eq), this Choose is kept rather than copied.
    if (sameparts(nvl, nbxp, nprog, nprog2)) this else Choose(nvl, nbxp, nprog, nprog2)
  def AnyChoose_noeqcheck(nvl : List[Xov], nbxp : Expr, nprog : PExpr, nprog2 : PExpr) : AnyChoose = Choose(nvl, nbxp, nprog, nprog2)
  override def choosep = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_choose(container, pos, this)
}
