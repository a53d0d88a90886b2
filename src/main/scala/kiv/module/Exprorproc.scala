package kiv.module

import kiv.expr.{Expr, Type}
import kiv.prog.Proc
import kiv.signature.CurrentsigExprorproc
import kiv.util.{KivType, Typeerror}

/** What a mapping maps an operation to: an expression, or a procedure that computes it. */
sealed abstract class Exprorproc extends KivType with CurrentsigExprorproc {
  def isexprp: Boolean = false
  def isprocp: Boolean = false
  def expr: Expr = throw Typeerror(List(simpleClassName + ".expr undefined"))
  def proc: Proc = throw Typeerror(List(simpleClassName + ".proc undefined"))
  /** The types of the procedure's value parameters: the operation's arguments. */
  def argtypelist: List[Type] = throw Typeerror(List(simpleClassName + ".argtypelist undefined"))
  /** The types of the procedure's out parameters: the operation's results. */
  def tartypelist: List[Type] = throw Typeerror(List(simpleClassName + ".tartypelist undefined"))
}

case class Isexpr(override val expr: Expr) extends Exprorproc {
  override def isexprp = true
}

case class Isproc(override val proc: Proc) extends Exprorproc {
  override def isprocp = true
  override def argtypelist: List[Type] = proc.proctype.mvalueparams
  override def tartypelist: List[Type] = proc.proctype.moutparams
}
