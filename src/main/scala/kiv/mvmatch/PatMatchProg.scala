/*
 * Pattern of a match program, typed by its first case, so it needs at least one case.
 */
package kiv.mvmatch

import kiv.expr.Type
import kiv.util.KivType

/* match var with cases */
case class PatMatchProg(override val patMatchVar : PatExpr, override val patMatchCases : List[PatMatchCase]) extends KivType with PatProg {
  override def patmatchprogp = true
  def typ : Type = patMatchCases.head.typ
}
