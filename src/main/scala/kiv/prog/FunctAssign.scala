package kiv.prog

import kiv.expr.Xov
import kiv.util.Primitive.det_tunion
import Funct.tsubsetpdiff

/**
 * The functional analysis of a single assignment (see FunctProg): the variables read that are not
 * in vars, and the variables written, i.e. the assigned one together with those that the
 * right-hand side writes.
 */
trait FunctAssign { this: Assign =>
  def functionalp(vars: Option[List[Xov]]): (Option[List[Xov]], Option[List[Xov]]) = this match {
    case Asg(x, t) =>
      val (r, w) = t.functionalp(vars)
      (r, det_tunion(w, Some(List(x))))
    case Casg(x, ct) => (tsubsetpdiff(ct.free, vars), Some(List(x)))
    case Rasg(x) => (None, Some(List(x)))
  }
}
