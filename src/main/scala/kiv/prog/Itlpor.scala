/*
 * Itlpor is the AnyPor node that itlporp flags and that is printed via prep_itlpor. Unlike Apar,
 * its constructor checks no branch types.
 */
package kiv.prog

import kiv.expr.PExpr
import kiv.printer.{Prepenv, Prepobj}

case class Itlpor (override val prog1: PExpr, override val prog2: PExpr) extends AnyPor {
  def AnyPor(nprog1 : PExpr, nprog2 : PExpr): AnyPor = {
    // Keeps the current node when neither child object changed, and allocates only otherwise.
    if ((prog1 eq nprog1) && (prog2 eq nprog2)) this else new Itlpor(nprog1, nprog2)
  }
  def AnyPor_noeqcheck(nprog1 : PExpr, nprog2 : PExpr): AnyPor = new Itlpor(nprog1, nprog2)

  override def itlporp = true
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_itlpor(container, pos, this)
}
