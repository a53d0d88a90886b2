package kiv.prog

import kiv.expr.{PExpr, Type}
import kiv.signature.GlobalSig

/**
 * The loops While and Itlwhile: repeat prog while the test bxp holds.
 */
abstract class AnyWhile extends Prog {
  def AnyWhile(nbxp : PExpr, nprog : PExpr) : AnyWhile
  def AnyWhile_noeqcheck(nbxp : PExpr, nprog : PExpr) : AnyWhile
  def typ : Type = GlobalSig.unit_type
  def optreturntype : Option[Type] = prog.optreturntype
}

object AnyWhile {
  def unapply(p : AnyWhile) : Option[(PExpr, PExpr)] = Some((p.bxp, p.prog))
}
