package kiv.prog

import kiv.expr.{Expr, Op}

/**
 * Which exceptions a program may throw, whether it surely terminates, and its calls bounded. A
 * call may throw any exception and need not terminate.
 */
trait ThrowsProg { self: Prog =>

  def bound_calls_of_prog(kappa: Expr): Prog = this match {
    case Call(proc, apl) => Bcall(proc, apl, kappa)
    case Parasg1(ass) =>
      val sass = ass.map {
        case asg @ Asg(x, t) => val st = t.bound_calls_of_prog(kappa); if (st eq t) asg else Asg(x, st)
        case asg => asg
      }
      if (sass.lazyZip(ass).forall(_ eq _)) this else Parasg1(sass)
    case _ => map_subprogs((p, _) => p.bound_calls_of_prog(kappa))
  }

  def toplevel_callasg: Option[Asg] = this match {
    case Comp(p1, _) => p1.toplevel_callasg
    case Parasg1(List(asg @ Asg(_, t))) if !t.exprp => Some(asg)
    case _ => None
  }

  def nothrow_op(ops: List[Op]): Boolean =
    !subprograms.exists(p => (p.throwp && ops.contains(p.op)) || p.anycallp || p.precallp)

  def has_no_exceptions: Boolean = !subprograms.exists(p => p.throwp || p.anycallp || p.precallp)

  def trivially_terminates: Boolean =
    !subprograms.exists(p => p.anywhilep || p.pstarp || p.anycallp || p.precallp || p.abortp || p.awaitp || p.pblockedp)
}
