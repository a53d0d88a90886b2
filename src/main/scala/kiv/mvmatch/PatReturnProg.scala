/*
 * Pattern form of a return with an optional label and an optional returned pattern expression.
 */
package kiv.mvmatch

import kiv.expr.Type
import kiv.signature._
import kiv.util._

case class PatReturnProg(returnlabel: Option[String],
                         override val patreturnexpr: Option[PatPExpr])
    extends KivType
    with PatProg
    with Product
    with Serializable {
  override def patreturnprogp = true
  /**
   * Uses the returned expression's type, or the global unit type when no expression is returned.
   */
  def typ: Type = patreturnexpr map { _.typ } getOrElse GlobalSig.unit_type
}
