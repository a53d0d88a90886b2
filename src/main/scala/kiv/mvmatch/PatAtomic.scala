/*
 * Pattern for an atomic block with mover type, guard and body; its type is the body pattern's.
 */
package kiv.mvmatch

import kiv.expr.Type
import kiv.prog.AtomicMoverType
import kiv.util.KivType

/* atomic movertype bxp { prog } */
case class PatAtomic(override val patmovertype : AtomicMoverType, override val patsimplebxp : PatExpr, override val patprog : PatPExpr) extends KivType with PatProg {
  override def patatomp = true
  def typ : Type = patprog.typ
}
