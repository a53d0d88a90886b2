/*
 * Tuple pattern whose type is the tuple of its sub-patterns' types.
 */
package kiv.mvmatch

import kiv.expr._
import kiv.util._

case class PatTup(override val pattermlist: List[PatExpr]) extends KivType with PatExpr {
  /**
   * Element types keep the order of pattermlist.
   */
  override def typ: Type = Type.mktupty(pattermlist.map(_.typ))
  override def pattupp = true
}
