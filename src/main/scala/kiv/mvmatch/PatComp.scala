/*
 * Pattern for a sequence; its type is that of the second program.
 */
package kiv.mvmatch

import kiv.expr.Type
import kiv.util.KivType

/* prog1; prog2 */
case class PatComp(override val patprog1 : PatPExpr, override val patprog2 : PatPExpr) extends KivType with PatProg {
  override def patcompp = true
  def typ : Type = patprog2.typ
}
