/*
 * Por is the AnyPor node that porp flags and that is printed via prep_por. It has the same shape
 * as Itlpor but is a distinct class.
 */
package kiv.prog

import kiv.expr.PExpr
import kiv.printer.{Prepenv, Prepobj}

case class Por (override val prog1: PExpr, override val prog2: PExpr) extends AnyPor {
  def AnyPor(nprog1 : PExpr, nprog2 : PExpr): AnyPor = {
    if ((prog1 eq nprog1) && (prog2 eq nprog2)) this else new Por(nprog1, nprog2)
  }
  /**
   * Builds a new node even when both children are identical to the current ones.
   */
  def AnyPor_noeqcheck(nprog1 : PExpr, nprog2 : PExpr): AnyPor = new Por(nprog1, nprog2)

  override def porp = true
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_por(container, pos, this)
}
