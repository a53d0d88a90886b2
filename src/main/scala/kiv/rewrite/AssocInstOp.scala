package kiv.rewrite

import kiv.expr.{Ap, Expr, InstOp}
import kiv.util.Typeerror

/** Terms of an associative operation built from their flat argument lists. */
trait AssocInstOp {
  this: InstOp =>

  /** The arguments nested to the right: a, b, c gives f(a, f(b, c)); a single argument is itself. */
  def mkassocterm(args: List[Expr]): Expr = args match {
    case Nil => throw Typeerror(List("mkassocterm: no arguments for " + opsym.name))
    case List(arg) => arg
    case arg :: rest => Ap(this, List(arg, mkassocterm(rest)))
  }

  /** mkassocterm of the arguments in reverse order. */
  def mkrevassocterm(revargs: List[Expr]): Expr = mkassocterm(revargs.reverse)
}
