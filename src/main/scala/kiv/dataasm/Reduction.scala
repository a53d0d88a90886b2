package kiv.dataasm

import kiv.expr.Expr
import kiv.prog.{Atomic, AtomicMoverType, Proc}
import kiv.util.KivType

/** A reduction of a data ASM reduction specification: something that moves (left, right or
 *  both) over the steps of the other threads. */
sealed abstract class Reduction extends KivType {
  def movertype: AtomicMoverType
}

/** Calls of the procedure proc are movers. */
case class ProcedureReduction(movertype: AtomicMoverType, proc: Proc) extends Reduction

/** The atomic statement atomic is a mover wherever it occurs. */
case class AtomicReduction(movertype: AtomicMoverType, atomic: Atomic) extends Reduction

/** Reading the expression expr is a mover. */
case class ReadReduction(movertype: AtomicMoverType, expr: Expr) extends Reduction
