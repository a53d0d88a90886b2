package kiv.dataasm

import kiv.expr.{Expr, NamedExpr, Xov}
import kiv.expr.FormulaFct.{mk_t_f_conjunction, mk_t_f_imp}
import kiv.expr.FormulaPattern.{Eq, Neg}
import kiv.parser.Machine
import kiv.spec.{DataASMSpec7, DataASMType}

/** The selection of all formulas of a data ASM type: the explicit and the established ones. */
case object AllFormulas

/**
 * Rely, guarantee and invariant of a data ASM. A guarantee or rely relates the state before a
 * step (X) to the state after it (X'). The guarantee of a thread is that of its ASM type with
 * those of the submachines, and it keeps the invariants; with a thread identifier the rely of a
 * thread is the guarantee of every other thread.
 */
object RGIDefinitions {

  def namedInvariants(dataasmtype: DataASMType, submachines: List[Machine], formulas: AllFormulas.type): List[NamedExpr] =
    (dataasmtype.invariants ::: dataasmtype.establishedInvariants ::: submachines.flatMap(_.namedInvariants)).distinct

  def invariants(dataasmtype: DataASMType, submachines: List[Machine], formulas: AllFormulas.type): List[Expr] =
    namedInvariants(dataasmtype, submachines, formulas).map(_.expr).distinct

  def invariant(dataasmtype: DataASMType, submachines: List[Machine], formulas: AllFormulas.type): Expr =
    mk_t_f_conjunction(invariants(dataasmtype, submachines, formulas))

  private def stepGuarantee(dataasmtype: DataASMType, submachines: List[Machine]): Expr =
    mk_t_f_conjunction((dataasmtype.explicitGuarantee :: dataasmtype.establishedGuarantee ::
      submachines.map(unquantifiedGuarantee)).filterNot(_.truep).distinct)

  /** The guarantee of a step of the machine, for its thread identifier (free). */
  def unquantifiedGuarantee(machine: Machine): Expr = stepGuarantee(machine.dataasmtype, machine.submachines)

  def unquantifiedGuarantee(spec: DataASMSpec7): Expr = stepGuarantee(spec.dataasmtype, spec.submachines)

  /** The guarantee of a step: that of the ASM type and the submachines, and the invariant is kept. */
  def guarantee(spec: DataASMSpec7): Expr = {
    val inv = spec.invariant
    val keepinv = if (inv.truep) inv else mk_t_f_imp(inv, PredLogicPOs.primeExpr(inv))
    mk_t_f_conjunction(List(unquantifiedGuarantee(spec), keepinv).filterNot(_.truep))
  }

  /** The rely of a thread: the guarantee of every other thread; without a thread identifier the
   *  guarantee itself. */
  def rely(spec: DataASMSpec7): Expr = {
    val guar = guarantee(spec)
    spec.threadid match {
      case None => guar
      case Some(tid) =>
        val other = kiv.signature.DefNewSig.newxov(tid.xovsym.name, tid.typ, false, Nil, guar.vars ::: spec.globalFullState, false)
        kiv.expr.ExprConstrs.mkall(List(other),
          mk_t_f_imp(Neg(Eq(other, tid)), guar.subst(List(tid), List(other), true, false)))
    }
  }
}
