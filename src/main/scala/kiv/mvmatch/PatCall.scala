/*
 * Pattern for a procedure call; its type is the procedure's result type.
 */
package kiv.mvmatch

import kiv.expr.Type
import kiv.prog.Proc
import kiv.util.KivType

/* proc(apl) */
case class PatCall(proc : Proc, override val patapl : PatApl) extends KivType with PatProg {
  override def patcallp = true
  def typ : Type = proc.resulttype
}
