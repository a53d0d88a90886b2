/*
 * Pattern of a when program, carrying its body's type unchanged.
 */
package kiv.mvmatch

import kiv.expr.Type
import kiv.util.KivType

/* when prog */
case class PatWhen(override val patprog : PatPExpr) extends KivType with PatProg {
  override def patwhenp = true
  def typ : Type = patprog.typ
}
