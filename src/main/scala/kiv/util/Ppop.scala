/*
 * Wraps an Op so pretty printing dispatches to the environment's prep_ppop.
 */
package kiv.util

import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}

case class Ppop(theppop: Op) extends KivType {
  override def prep (container: Any, pos: Int, pe : Prepenv) : Prepobj = pe prep_ppop (container, pos, this)
}
