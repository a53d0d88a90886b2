/*
 * Labelled program pattern; the label is a plain string and the type is the body's.
 */
package kiv.mvmatch

import kiv.expr.Type
import kiv.util.KivType

/* label: prog */
case class PatLabprog(override val patlabel : String, override val patprog : PatPExpr) extends KivType with PatProg {
  override def patlabprogp = true
  def typ : Type = patprog.typ
}
