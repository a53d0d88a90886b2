package kiv.prog

import kiv.expr.{Expr, PExpr, Type, Xov}
import kiv.instantiation.Unify

/**
 * The choices Choose and Itlchoose: choose values for choosevl with simplebxp and run prog, or run
 * prog2 if there are none. prog1 is prog.
 */
abstract class AnyChoose extends Prog {
  def AnyChoose(nvl : List[Xov], nbxp : Expr, nprog : PExpr, nprog2 : PExpr) : AnyChoose
  def AnyChoose_noeqcheck(nvl : List[Xov], nbxp : Expr, nprog : PExpr, nprog2 : PExpr) : AnyChoose
  override def prog1 : PExpr = prog
  def typ : Type = prog.typ
  def optreturntype : Option[Type] = Unify.unifyopttype(prog.optreturntype, prog2.optreturntype, this)
  def sameparts(nvl : List[Xov], nbxp : Expr, nprog : PExpr, nprog2 : PExpr) : Boolean =
    (nvl eq choosevl) && (nbxp eq simplebxp) && (nprog eq prog) && (nprog2 eq prog2)
}

object AnyChoose {
  def unapply(p : AnyChoose) : Option[(List[Xov], Expr, PExpr, PExpr)] = Some((p.choosevl, p.simplebxp, p.prog, p.prog2))
}
