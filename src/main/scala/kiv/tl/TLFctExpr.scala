package kiv.tl

import kiv.expr.{Blocked, Expr, LastExc, Laststep}
import kiv.signature.GlobalSig

/**
 * Temporal-logic functions on formulas: which kind of temporal formula a formula is, and the parts
 * of its normal form tl-dnf(tau, blck, phi) / tl-cnf(tau, blck, phi).
 */
trait TLFctExpr {
  this: Expr =>

  /** last, blocked and lastexc(...): the atoms that talk about the current step. */
  def tl_atomp: Boolean = this == Laststep || this == Blocked || this.isInstanceOf[LastExc]

  /** A predicate logic formula that may use the atoms of the step. */
  def tl_plfmap: Boolean =
    plfmap || tl_atomp || (app && apexprs.forall(_.tl_plfmap)) || ((allp || exp) && fma.tl_plfmap)

  /** The atoms of the step that the formula contains. */
  def tl_atoms: List[Expr] =
    if (tl_atomp) List(this)
    else if (app) apexprs.flatMap(_.tl_atoms).distinct
    else if (allp || exp) fma.tl_atoms
    else Nil

  /** Independent of the trace: a predicate logic formula over static variables. */
  def tl_staticp: Boolean = plfmap && free.forall(!_.flexiblep)

  def tl_dynp: Boolean = !tl_staticp

  /** A condition on the current state: no primed variables, and not about blocking. */
  def tl_condp: Boolean =
    tl_plfmap && primedvars.isEmpty && dprimedvars.isEmpty && !tl_atoms.contains(Blocked)

  /** A step formula: it relates the current state, the state after the program step (primed) and
   * the one after the environment step (double primed). */
  def tl_steptaup: Boolean = tl_plfmap

  /** A step formula about the program step alone: no double primed variables, not about blocking. */
  def tl_wtaup: Boolean = tl_plfmap && dprimedvars.isEmpty && !tl_atoms.contains(Blocked)

  def tl_lastexcs: List[LastExc] = tl_atoms.collect { case e: LastExc => e }

  /** A program formula of temporal logic: [: vl | alpha], rely-guarantee box or diamond. */
  def tlprogfmap: Boolean = varprogexprp || rgboxp || rgdiap

  def tl_dnfp: Boolean = app && fct == GlobalSig.tl_dnf_op && termlist.length == 3
  def tl_cnfp: Boolean = app && fct == GlobalSig.tl_cnf_op && termlist.length == 3
  def tl_nf_tau: Expr = termlist.head
  def tl_nf_blck: Expr = termlist(1)
  def tl_nf_phi: Expr = termlist(2)
}
