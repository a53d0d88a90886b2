package kiv.prog

import kiv.expr.{Expr, PAp, PExpr, Xov}
import kiv.util.Primitive.detunionmap_eq

/**
 * The variables that a program expression assigns: those of a program (see AsgvProg), none for an
 * expression, and those of the function and the arguments of a pseudo application.
 */
trait AsgvPExpr { this: PExpr =>
  def asgv : List[Xov] = this match {
    case p : Prog => p.asgv_prog
    case _ : Expr => Nil
    case pap : PAp => detunionmap_eq((x : PExpr) => x.asgv, pap.pfct :: pap.ptermlist)
  }
  def asgvars : List[Xov] = asgv
}
