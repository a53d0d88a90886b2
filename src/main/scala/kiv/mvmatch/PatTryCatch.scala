/*
 * Try-catch pattern typed by its body; the handler list pattern does not affect the type.
 */
package kiv.mvmatch

import kiv.expr.Type
import kiv.util.KivType

/* try prog catch handlers */
case class PatTryCatch(override val patprog : PatPExpr, override val patehl : PatEhl) extends KivType with PatProg {
  def typ : Type = patprog.typ
}
