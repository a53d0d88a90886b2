package kiv.prog

import kiv.expr.{PExpr, Type}

/**
 * The local declarations Let and Itllet: the variables of vdl are bound in prog.
 */
abstract class AnyLet extends Prog {
  def AnyLet(nvdl : List[Vdecl], nprog : PExpr) : AnyLet
  def AnyLet_noeqcheck(nvdl : List[Vdecl], nprog : PExpr) : AnyLet
  def typ : Type = prog.typ
  def optreturntype : Option[Type] = prog.optreturntype
}

object AnyLet {
  def unapply(p : AnyLet) : Option[(List[Vdecl], PExpr)] = Some((p.vdl, p.prog))
}
