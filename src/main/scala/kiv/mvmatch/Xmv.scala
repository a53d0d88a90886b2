/*
 * Defines a match variable holding a symbol, a type and two matching flags, reported through the
 * expression and entry queries.
 */
package kiv.mvmatch

/* Matchvariables signify expressions. */

import kiv.expr._
import kiv.printer._
import kiv.util._
import kiv.signature._

case class Xmv(xmvsym : Symbol, override val typ : Type, matchflexiblep: Boolean, matchrigidp: Boolean) extends KivType with PatExpr with MVentry {
  def entrysym = xmvsym
 
  override def xmvp = true
  /**
   * Preparation is handed to the environment's match-variable handler.
   */
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_xmv(container, pos, this)
  /**
   * Only the flexible flag is reported here.
   */
  override def flexiblep = matchflexiblep
}
