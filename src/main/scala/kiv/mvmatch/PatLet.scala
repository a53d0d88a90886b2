/*
 * Pattern of a let block, typed by its body pattern, not by the declarations.
 */
package kiv.mvmatch

import kiv.expr.Type
import kiv.util.KivType

/* let vdl in prog */
case class PatLet(override val patvdl : PatVdl, override val patprog : PatPExpr) extends KivType with PatProg {
  override def patletp = true
  def typ : Type = patprog.typ
}
