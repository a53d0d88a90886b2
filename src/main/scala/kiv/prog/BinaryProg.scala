package kiv.prog

import kiv.expr.PExpr

/**
 * A program with two subprograms, prog1 and prog2 (Comp and the parallel and or-programs).
 * BinaryProg rebuilds the same kind around new subprograms, keeping this when both are unchanged
 * (eq).
 */
abstract class BinaryProg extends Prog {
  def BinaryProg(nprog1 : PExpr, nprog2 : PExpr) : BinaryProg
  def BinaryProg_noeqcheck(nprog1 : PExpr, nprog2 : PExpr) : BinaryProg
}

object BinaryProg {
  def unapply(p : BinaryProg) : Option[(PExpr, PExpr)] = Some((p.prog1, p.prog2))
}
