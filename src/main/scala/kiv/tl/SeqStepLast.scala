package kiv.tl

import kiv.expr.{Ap, Blocked, Dprime, Expr, FormulaFct, Laststep, Prime, Snx, Wnx, Xov}
import kiv.expr.ExprConstrs.{mkdprime, mkprime}
import kiv.expr.Variables
import kiv.kivstate.Devinfo
import kiv.proof.Seq
import kiv.proof.TreeConstrs.mkseq
import kiv.signature.{DefNewSig, GlobalSig}
import kiv.util.Primitive

/**
 * The two cases of a sequent whose formulas are in temporal normal form, tl-dnf(tau, blck, phi)
 * (tau and blck and phi) or tl-cnf(tau, blck, phi) (tau or blck or phi): the current state is the
 * last one, or a step to the next state follows.
 */
object SeqStepLast {

  private def nf_parts(phi: Expr): Option[(Boolean, Expr, Expr, Expr)] = phi match {
    case Ap(op, List(tau, blck, rest)) if op == GlobalSig.tl_dnf_op => Some((true, tau, blck, rest))
    case Ap(op, List(tau, blck, rest)) if op == GlobalSig.tl_cnf_op => Some((false, tau, blck, rest))
    case _ => None
  }

  private def mk_nf(dnfp: Boolean, parts: List[Expr]): Expr =
    if (dnfp) FormulaFct.mk_t_f_conjunction(parts) else FormulaFct.mk_t_f_disjunction(parts)

  /* the last state */

  // In the last state no step follows: \X phi is false, \W phi true, and the step formulas see
  // the current state as the next one.
  private def lst_rest(rest: Expr): Expr = rest match {
    case Snx(_) => GlobalSig.false_op
    case Wnx(_) => GlobalSig.true_op
    case Laststep => GlobalSig.true_op
    case _ => rest
  }

  def lst_fma(phi: Expr): Expr = nf_parts(phi) match {
    case Some((dnfp, tau, blck, rest)) =>
      mk_nf(dnfp, List(Param.param_last_tau(tau), Param.param_last_blck(blck), lst_rest(rest)))
    case None =>
      if (phi.conp) FormulaFct.mk_t_f_con(lst_fma(phi.fma1), lst_fma(phi.fma2))
      else if (phi.disp) FormulaFct.mk_t_f_dis(lst_fma(phi.fma1), lst_fma(phi.fma2))
      else if (phi.tl_plfmap) Param.param_last_tau(phi)
      else phi
  }

  def seq_lst_app(ant: List[Expr], suc: List[Expr], st: Tlstate[Seq]): Tlstate[Seq] =
    st.setSt_obj(mkseq(ant.map(lst_fma), suc.map(lst_fma)))

  /* the step */

  /**
   * The step formula tau in the next state: theta replaces the primed and double primed variables
   * (the values during and after the step) and bx stands for blocked.
   */
  def seq_noexc_stp_app_fma(tau: Expr, theta: List[(Expr, Xov)], bx: Expr, devinfo: Devinfo): Expr =
    tau.mapping_apply_expr((Blocked: Expr, bx) :: theta.map(p => (p._1, p._2: Expr)))

  /** With definedness the exceptions at the end of the step (lastexc) refer to the new state too. */
  def seq_exc_stp_app_fma(tau: Expr, theta: List[(Expr, Xov)], bx: Expr, devinfo: Devinfo): Expr =
    seq_noexc_stp_app_fma(tau, theta, bx, devinfo)

  // What holds after the step: phi of \X phi and \W phi; last has no next state.
  private def stp_rest(rest: Expr): Expr = rest match {
    case Snx(phi) => phi
    case Wnx(phi) => phi
    case Laststep => GlobalSig.false_op
    case _ => rest
  }

  /**
   * The sequent after the step. The flexible variables keep their names for the values in the new
   * state; their old values and those during the step get new static variables (xs0, xs1), and
   * the values after the step (double primed) are the new ones.
   */
  def seq_stp_app(ant: List[Expr], suc: List[Expr], st: Tlstate[Seq]): Tlstate[Seq] = {
    val devinfo = st.st_devinfo
    val seq = mkseq(ant, suc)
    val ys = seq.free.filter(_.flexiblep)
    val forbs = Primitive.detunion_eq(seq.allvars, st.st_allvars)
    val pats = Primitive.detunion_eq(seq.vars, st.st_vars)
    val xs0 = Variables.get_new_static_vars_if_needed(ys, pats, forbs, devinfo)
    val xs1 = Variables.get_new_static_vars_if_needed(ys, pats, Primitive.detunion_eq(xs0, forbs), devinfo)
    val bx = DefNewSig.new_xov_list(List(GlobalSig.bool_var), pats, Primitive.detunion_eq(xs0 ::: xs1, forbs), true).head
    val theta: List[(Expr, Xov)] =
      ys.zip(xs0).map(p => (p._1: Expr, p._2)) ::: ys.map(mkprime).zip(xs1) ::: ys.map(mkdprime).zip(ys)
    def stp_fma(phi: Expr, antp: Boolean): Expr = nf_parts(phi) match {
      case Some((dnfp, tau, blck, rest)) =>
        val stepfun = if (kiv.util.GlobalOptions.tlwithdefinedness) seq_exc_stp_app_fma _ else seq_noexc_stp_app_fma _
        mk_nf(dnfp, List(stepfun(tau, theta, bx, devinfo), stepfun(blck, theta, bx, devinfo), stp_rest(rest)))
      case None =>
        if (phi.conp) FormulaFct.mk_t_f_con(stp_fma(phi.fma1, antp), stp_fma(phi.fma2, antp))
        else if (phi.disp) FormulaFct.mk_t_f_dis(stp_fma(phi.fma1, antp), stp_fma(phi.fma2, antp))
        else if (phi == Laststep) GlobalSig.false_op
        else if (phi.negp && phi.fma == Laststep) GlobalSig.true_op
        else if (phi.plfmap && phi.free.forall(!_.flexiblep)) phi
        // a step formula outside the normal form (tau, blocked): it holds of the old values
        else if (phi.tl_plfmap) seq_noexc_stp_app_fma(phi, theta, bx, devinfo)
        else if (antp) GlobalSig.true_op else GlobalSig.false_op
    }
    // every formula keeps its place, so that the formula infos of the goal still fit
    st.setSt_obj(mkseq(ant.map(stp_fma(_, true)), suc.map(stp_fma(_, false))))
  }
}
