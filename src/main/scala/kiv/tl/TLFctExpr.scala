package kiv.tl

import kiv.expr.{Alw, Blocked, Dprime, Ev, Expr, FormulaFct, FormulaPattern, LastExc, Laststep, Op, Sustains, Xov}
import kiv.expr.Exprfuns.{mkcon, mkdis, mkimp, mkite, mkneg}
import kiv.prog.{Itllet, Let}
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

  /** [: vl | let ... in alpha]: a program formula whose program is a let. */
  def vlletp: Boolean = varprogexprp && prog.isInstanceOf[Let]

  /** [: vl | let* ... in alpha]: a program formula whose program is a let*. */
  def vlitlletp: Boolean = varprogexprp && prog.isInstanceOf[Itllet]

  // The parts of a rely-guarantee box or diamond [: vl | R, G, I, alpha] phi (as the rgbox and
  // rgdia expand lemmas of ExcRgboxdia unfold them): the full rely R and (I' -> I'') of the
  // environment step, the full guarantee G and (I -> I') of the program step. The accessors of
  // the tl rules take them apart as these nested binary formulas.

  def fullrely: Expr = mkcon(rely, mkimp(inv.prime_plfma, inv.dprime_plfma))

  def fullguar: Expr = mkcon(guar, mkimp(inv, inv.prime_plfma))

  /** fullrely, with true and false folded away */
  def fullrely_t_f: Expr = FormulaFct.mk_t_f_con(rely, FormulaFct.mk_t_f_imp(inv.prime_plfma, inv.dprime_plfma))

  def fullguar_t_f: Expr = FormulaFct.mk_t_f_con(guar, FormulaFct.mk_t_f_imp(inv, inv.prime_plfma))

  /**
   * The conjuncts of a rely: those over primed and double primed variables alone, the countdown
   * variables x of conjuncts x'' < x (x decreases over a program and an environment step), and
   * the conjuncts that use unprimed variables in any other way (not legal in a rely).
   */
  def split_rely_countdownvars: (Expr, List[Xov], List[Expr]) = {
    val (relys, others) = split_conjunction.partition(_.unprimedvars.isEmpty)
    val (countdowns, illegal) = others.partition {
      case FormulaPattern.Nat.Less(Dprime(x), y) => x == y
      case _ => false
    }
    (FormulaFct.mk_t_f_conjunction(relys),
     countdowns.map { case FormulaPattern.Nat.Less(Dprime(x), _) => x }.distinct,
     illegal)
  }

  /** fullrely_t_f without the conjuncts that use unprimed variables, and the countdown variables */
  def fullrely_nounprimed_t_f: (Expr, List[Xov]) = {
    val (rely0, countdownvs, _) = rely.split_rely_countdownvars
    (FormulaFct.mk_t_f_con(rely0, FormulaFct.mk_t_f_imp(inv.prime_plfma, inv.dprime_plfma)), countdownvs)
  }

  /** the formula that must hold after an exception op: its own specification or the default one */
  def exc_spec_phi(op: Op): Expr = RGbasic.param_exc_op_esl_app((exceptions, op))

  /**
   * The temporal formula that a rely-guarantee formula says of the runs of its program: the full
   * rely sustains the full guarantee in each step and the postcondition (with the exception
   * specifications) in the last one; a diamond also steps when run holds and terminates (or run
   * stays false) when the environment keeps rely and invariant.
   */
  def fullsus: Expr = {
    val phi0 = RGbasic.param_exc_phi_esl_app((fma, exceptions))
    if (rgdiap)
      mkcon(Sustains(fullrely, mkite(Laststep, phi0, mkcon(fullguar, mkimp(run, mkneg(Blocked))))),
            mkimp(Alw(mkcon(rely, mkcon(inv, inv.prime_plfma))), Ev(mkdis(Laststep, Alw(mkneg(run))))))
    else Sustains(fullrely, mkite(Laststep, phi0, fullguar))
  }

  /**
   * The variables of a postcondition that are read in later states: the primed and double primed
   * ones of a step formula, the flexible ones of a temporal formula.
   */
  def futurevars: List[Xov] =
    if (tl_plfmap) (primedvars ++ dprimedvars).distinct else free.filter(_.flexiblep)
}
