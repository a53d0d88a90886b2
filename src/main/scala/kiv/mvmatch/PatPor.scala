/*
 * Pattern of a choice between two programs, typed by the first alternative alone.
 */
package kiv.mvmatch

import kiv.expr.Type
import kiv.util.KivType

/* prog1 or prog2 */
case class PatPor(override val patprog1 : PatPExpr, override val patprog2 : PatPExpr) extends KivType with PatProg {
  override def patporp = true
  def typ : Type = patprog1.typ
}
