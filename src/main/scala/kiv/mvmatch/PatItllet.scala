/*
 * Pattern of the starred let; it takes its body pattern's type unchanged.
 */
package kiv.mvmatch

import kiv.expr.Type
import kiv.util.KivType

/* let* vdl in prog */
case class PatItllet(override val patvdl : PatVdl, override val patprog : PatPExpr) extends KivType with PatProg {
  override def patitlletp = true
  def typ : Type = patprog.typ
}
