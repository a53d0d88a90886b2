package kiv.prog

import kiv.expr.PExpr

/**
 * A program with one subprogram, prog (When, Pstar). UnaryProg rebuilds the same kind around a new
 * subprogram, keeping this when it is unchanged (eq).
 */
abstract class UnaryProg extends Prog {
  def UnaryProg(nprog : PExpr) : UnaryProg
  def UnaryProg_noeqcheck(nprog : PExpr) : UnaryProg
}

object UnaryProg {
  def unapply(p : UnaryProg) : Option[PExpr] = Some(p.prog)
}
