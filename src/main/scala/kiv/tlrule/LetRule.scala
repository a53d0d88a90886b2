/*
 * Eliminates a let or let* statement at the head of a temporal program formula (a plain program
 * formula, a rely-guarantee box or a rely-guarantee diamond) on either side of a sequent. Each
 * modify function renames the declared variables to fresh ones that avoid the sequent's variables,
 * and binds them to their initial terms in a formula tau. It then splices the renamed body in
 * place of the let and quantifies over the fresh variables. The test, rule and update wrappers
 * pass a predicate and one of these functions to the generic generators.
 * GlobalOptions.tlwithdefinedness decides whether definedness and exception conditions of the
 * initial terms enter the result, and which generator and update function are paired.
 */
package kiv.tlrule

import kiv.expr._
import kiv.expr.ExprConstrs._
import kiv.expr.Exprfuns._
import kiv.expr.FormulaFct._
import kiv.expr.FormulaPattern.Eq
import kiv.prog._
import kiv.proof._
import kiv.rule._
import kiv.rule.RuleGenerator._
import kiv.tlrule.TLRuleGenerator.{TLPremise, TlRuleResult, gen_tlrule_arg, generic_update_fun_with_step}
import kiv.util._
import kiv.util.Basicfuns._
import kiv.util.Primitive._

import kiv.signature.DefNewSig
import kiv.tl.Param
import kiv.kivstate.Devinfo

object LetRule {

  /**
   * True only when the leading statement of phi is an itllet; orl supplies false as the fallback
   * value.
   */
  def tl_itllet_pred(phi: Expr, devinfo: Devinfo): Boolean = orl(phi.leading_stm_tlphi.itlletp, false)
  /**
   * Without definedness conditions the leading let* is replaced by its renamed body, giving one
   * formula. For Varprogexpr the fresh variables are existentially bound and tau is conjoined. For
   * Rgbox and Rgdia they are universally bound with tau as the antecedent, and unch_vars is added
   * to the rely.
   */
  def modify_tl_itllet_fun_nodelta(phi: Expr, restseq: Seq, devinfo: Devinfo): List[Expr] =
  {
    val let = phi.leading_stm_tlphi
    val vdecls = let.vdl
    val vdecl_vars = vdecls map (_.vari)
    val progvl = phi.vl
    // Every variable of phi and of the rest of the sequent, used both as patterns and as forbidden
    // names, so no fresh name collides with any of them.
    val pats = detunion_eq(phi.vars, restseq.vars)
    val forbs = pats
    // The body replacement and tau below pair vdecl_vars with this list by position.
    val new_vdecl_vars = DefNewSig.new_xov_list(vdecl_vars, pats, forbs, true)
    // Only the flexible fresh variables are added to the variable list and constrained by
    // unch_vars.
    val new_vdecl_fvars = new_vdecl_vars.filter(_.flexiblep)
    // The body is wrapped in a Varprogexpr over progvl so that replace can rename the declared
    // variables; the program part is then taken back out.
    val new_vprog = mkvarprogexpr(progvl, let.prog).replace(vdecl_vars, new_vdecl_vars, true).prog
    // For example, declarations x = t and y = u with fresh x0 and y0 give x0 = t ∧ y0 = u; a
    // declaration for which vardeclp is false adds no conjunct.
    val tau = mk_conjunction(FlatMap2((vd : Vdecl, newx : Xov) => if (vd.vardeclp) List(Eq(newx, vd.termAsExpr)) else Nil, vdecls, new_vdecl_vars))
    // For each flexible fresh variable v this requires v' = v'', i.e. its primed and double-primed
    // values agree.
    val unch_vars : Expr = mk_conjunction(new_vdecl_fvars.map(v => Eq(mkprime(v), mkdprime(v))))
    val new_vl: List[Xov] = detunion_eq(progvl, new_vdecl_fvars)

    val new_phi = phi match {
      case Varprogexpr(progvl, prog) =>
        val new_varprogexpr = mkvarprogexpr(new_vl, prog.repl_leading_stm_nostep(Some(new_vprog)))
        // Existential form: some values of the fresh variables run the rewritten program, satisfy
        // tau and keep unch_vars in every state via the always operator.
        mkex(new_vdecl_vars, mkcon(new_varprogexpr, mkcon(tau, mkalw(unch_vars))))
      case Rgbox0(progvl, rely, guar, inv, prog, psi, excs) =>
        val new_rgbox = mkrgbox(new_vl, mkcon(rely, unch_vars), guar, inv, prog.repl_leading_stm_nostep(Some(new_vprog)), psi, excs)
        // Universal form: for all fresh values satisfying tau the box must hold, with the rely
        // extended by unch_vars.
        mkall(new_vdecl_vars, mkimp(tau, new_rgbox))
      case Rgdia0(progvl, rely, guar, inv, run, prog, psi, excs) =>
        val new_rgdia = mkrgdia(new_vl, mkcon(rely, unch_vars), guar, inv, run, prog.repl_leading_stm_nostep(Some(new_vprog)), psi, excs)
        mkall(new_vdecl_vars, mkimp(tau, new_rgdia))
      case _ =>
        // Only the three program-formula shapes are handled; anything else reaches the user as an
        // error.
        throw Usererror(List("unexpected formula in modify_tl_itllet_fun"))
    }
    List(new_phi)
  }
  /**
   * Definedness version of the let* rewrite. Each exception condition yields a variant of phi
   * whose leading statement is replaced by a throw of that exception. For Varprogexpr these are
   * disjuncts next to the normal case, giving one formula. For Rgbox and Rgdia they are separate
   * implications, so the list has one entry per combined exception condition followed by the
   * definedness entry.
   */
  def modify_tl_itllet_fun(phi: Expr, restseq: Seq, devinfo: Devinfo): List[Expr] =
  {
    val let = phi.leading_stm_tlphi
    val letType = let.prog.typ
    val vdecls = let.vdl
    val vdecl_vars = vdecls map (_.vari)
    val progvl = phi.vl
    val pats = detunion_eq(phi.vars, restseq.vars)
    val forbs = pats
    val vdeclTerms = vdecls.filter(_.vardeclp).map(_.termAsExpr)
    // deltaEpsilon splits each initialising term into its definedness condition and a list of
    // (exception op, condition) pairs.
    val (vdeclDeltas,vdeclEpsilons) = vdeclTerms.map(_.deltaEpsilon).unzip
    // Conjuncts are pooled across all terms and duplicates dropped, e.g. deltas d1 ∧ d2 and d2 ∧
    // d3 give d1 ∧ d2 ∧ d3.
    val fullDelta = mk_t_f_conjunction(vdeclDeltas.flatMap(_.split_conjunction).distinct)
    // merge the exception conditions of all declarations, each condition reduced to distinct conjuncts
    val combinedEpsilons = vdeclEpsilons.foldLeft(List[(Op, Expr)]())((comb_eps, eps) => {
      // For example, a condition c ∧ c ∧ e becomes c ∧ e before merging.
      val reducedEps = eps.map(opEps => (opEps._1, mk_t_f_conjunction(opEps._2.split_conjunction.distinct)))
      detunion(reducedEps, comb_eps)
    })
    val new_vdecl_vars = DefNewSig.new_xov_list(vdecl_vars, pats, forbs, true)
    val new_vdecl_fvars = new_vdecl_vars.filter(_.flexiblep)
    val new_vprog = mkvarprogexpr(progvl, let.prog).replace(vdecl_vars, new_vdecl_vars, true).prog
    val tau = mk_conjunction(FlatMap2((vd : Vdecl, newx : Xov) => if (vd.vardeclp) List(Eq(newx, vd.termAsExpr)) else Nil, vdecls, new_vdecl_vars))
    val unch_vars : Expr = mk_conjunction(new_vdecl_fvars.map(v => Eq(mkprime(v), mkdprime(v))))
    val new_vl: List[Xov] = detunion_eq(progvl, new_vdecl_fvars)

    phi match {
      case Varprogexpr(progvl, prog) =>
        // Each exception condition is conjoined with phi whose leading let* is replaced by a throw
        // of that op, typed like the let's program.
        val eps_elems = combinedEpsilons.map(opeps =>
          mkcon(opeps._2, phi.repl_leading_stm_phi(Some(Throw0(opeps._1, letType)), true)))
        val new_varprogexpr = mkvarprogexpr(new_vl, prog.repl_leading_stm_nostep(Some(new_vprog)))
        val delta_elem = mkex(new_vdecl_vars,
          mk_t_f_conjunction(List(new_varprogexpr, tau, fullDelta, mkalw(unch_vars))))
        // The normal case comes first; with no exception conditions the disjunction holds only
        // delta_elem.
        List(mk_t_f_disjunction(delta_elem :: eps_elems))
      case Rgbox0(progvl, rely, guar, inv, prog, psi, excs) =>
        val eps_prems = combinedEpsilons.map(opeps =>
          mkimp(opeps._2, phi.repl_leading_stm_phi(Some(Throw0(opeps._1, letType)), true)))
        val new_rgbox = mkrgbox(new_vl, mkcon(rely, unch_vars), guar, inv, prog.repl_leading_stm_nostep(Some(new_vprog)), psi, excs)
        // The normal case is guarded by fullDelta, so it applies only when every initialising term
        // is defined.
        val delta_prem = mkimp(fullDelta, mkall(new_vdecl_vars, mkimp(tau, new_rgbox)))
        // Exception implications come first, then the definedness premise.
        eps_prems ::: List(delta_prem)
      case Rgdia0(progvl, rely, guar, inv, run, prog, psi, excs) =>
        val eps_prems = combinedEpsilons.map(opeps =>
          mkimp(opeps._2, phi.repl_leading_stm_phi(Some(Throw0(opeps._1, letType)), true)))
        val new_rgdia = mkrgdia(new_vl, mkcon(rely, unch_vars), guar, inv, run, prog.repl_leading_stm_nostep(Some(new_vprog)), psi, excs)
        val delta_prem = mkimp(fullDelta, mkall(new_vdecl_vars, mkimp(tau, new_rgdia)))
        eps_prems ::: List(delta_prem)
      case _ =>
        throw Usererror(List("unexpected formula in modify_tl_itllet_fun"))
    }
  }
  /**
   * The four test functions check the leading-let* predicate on the right or left, with or without
   * a rule argument.
   */
  def tl_itllet_r_test_arg(x0: Seq, x1: Goalinfo, x2: Devinfo, x3: Rulearg): Testresult =
    gen_test_arg_right(tl_itllet_pred)(x0, x1, x2, x3)
  def tl_itllet_l_test_arg(x0: Seq, x1: Goalinfo, x2: Devinfo, x3: Rulearg): Testresult =
    gen_test_arg_left(tl_itllet_pred)(x0, x1, x2, x3)
  def tl_itllet_r_test(x0: Seq, x1: Goalinfo, x2: Devinfo): Testresult =
    gen_test_right(tl_itllet_pred)(x0, x1, x2)
  def tl_itllet_l_test(x0: Seq, x1: Goalinfo, x2: Devinfo): Testresult =
    gen_test_left(tl_itllet_pred)(x0, x1, x2)
  /**
   * tlwithdefinedness chooses between the exception-aware and the plain rewrite; both go through
   * the nosplit generator.
   */
  def tl_itllet_r_rule_arg(x0: Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo, x4: Rulearg): Ruleresult =
    if (GlobalOptions.tlwithdefinedness) {
      gen_r_rule_arg_nosplit("tl let* right", modify_tl_itllet_fun) (x0, x1, x2, x3, x4)
    } else {
      gen_r_rule_arg_nosplit("tl let* right", modify_tl_itllet_fun_nodelta) (x0, x1, x2, x3, x4)
    }
  def tl_itllet_l_rule_arg(x0: Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo, x4: Rulearg): Ruleresult =
    if (GlobalOptions.tlwithdefinedness) {
      gen_l_rule_arg_nosplit("tl let* left", modify_tl_itllet_fun) (x0, x1, x2, x3, x4)
    } else {
      gen_l_rule_arg_nosplit("tl let* left", modify_tl_itllet_fun_nodelta) (x0, x1, x2, x3, x4)
    }

  /**
   * Generic right rule driven by the predicate, delegating the rewrite to the matching rule_arg
   * function.
   */
  def tl_itllet_r_rule(x0: Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo): Ruleresult =
    gen_rule_right("tl let* right", tl_itllet_pred, tl_itllet_r_rule_arg)(x0, x1, x2, x3)
  def tl_itllet_l_rule(x0: Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo): Ruleresult =
    gen_rule_left("tl let* left", tl_itllet_pred, tl_itllet_l_rule_arg)(x0, x1, x2, x3)

  /**
   * Both let* directions use the plain generic update, matching their nosplit generators.
   */
  def update_tl_itllet_r_rule(x0: Tree, x1: Goalinfo, x2: Rulerestarg): List[Goalinfo] =
    generic_update_fun(x0, x1, x2)
  def update_tl_itllet_l_rule(x0: Tree, x1: Goalinfo, x2: Rulerestarg): List[Goalinfo] =
    generic_update_fun(x0, x1, x2)

  /**
   * True only when the leading statement of phi is a let; orl supplies false as the fallback
   * value.
   */
  def tl_let_pred(phi: Expr, devinfo: Devinfo): Boolean = orl(phi.leading_stm_tlphi.letp, false)
  /**
   * Like the let* rewrite without definedness, but the renamed body is prefixed with Skip. The
   * result is wrapped as a single TLPremise in a TlRuleResult for the TL rule generator.
   */
  def modify_tl_let_fun_nodelta(phi: Expr, restseq: Seq, rotginfo: Goalinfo, devinfo: Devinfo): TlRuleResult =
  {
    val let = phi.leading_stm_tlphi
    val vdecls = let.vdl
    val vdecl_vars = vdecls map (_.vari)
    val progvl = phi.vl
    val pats = detunion_eq(phi.vars, restseq.vars)
    val forbs = pats
    val new_vdecl_vars = DefNewSig.new_xov_list(vdecl_vars, pats, forbs, true)
    val new_vdecl_fvars = new_vdecl_vars.filter(_.flexiblep)
    // The Skip before the renamed body is what separates this let rewrite from the let* one.
    val new_skipvprog = Comp(Skip, mkvarprogexpr(progvl, let.prog).replace(vdecl_vars, new_vdecl_vars, true).prog)
    val tau = mk_conjunction(FlatMap2((vd : Vdecl, newx : Xov) => if (vd.vardeclp) List(Eq(newx, vd.termAsExpr)) else Nil, vdecls, new_vdecl_vars))
    val unch_vars : Expr = mk_conjunction(new_vdecl_fvars.map(v => Eq(mkprime(v), mkdprime(v))))
    val new_vl: List[Xov] = detunion_eq(progvl, new_vdecl_fvars)
    val new_phi = phi match {
      case Varprogexpr(progvl, prog) =>
        val new_varprogexpr = mkvarprogexpr(new_vl, prog.repl_leading_stm_nostep(Some(new_skipvprog)))
        mkex(new_vdecl_vars, mkcon(new_varprogexpr, mkcon(tau, mkalw(unch_vars))))
      case Rgbox0(progvl, rely, guar, inv, prog, psi, excs) =>
        val new_rgbox = mkrgbox(new_vl, mkcon(rely, unch_vars), guar, inv, prog.repl_leading_stm_nostep(Some(new_skipvprog)), psi, excs)
        mkall(new_vdecl_vars, mkimp(tau, new_rgbox))
      case Rgdia0(progvl, rely, guar, inv, run, prog, psi, excs) =>
        val new_rgdia = mkrgdia(new_vl, mkcon(rely, unch_vars), guar, inv, run, prog.repl_leading_stm_nostep(Some(new_skipvprog)), psi, excs)
        mkall(new_vdecl_vars, mkimp(tau, new_rgdia))
      case _ =>
        throw Usererror(List("unexpected formula in modify_tl_let_fun"))
    }
    // Single premise with flags true, false; the other two result lists stay empty.
    val prem = TLPremise(new_phi, true, false)
    val prem_step_dropmain_list = List(prem)
    new TlRuleResult(prem_step_dropmain_list, Nil, Nil)
  }
  /**
   * Definedness version of the let rewrite, curried on right so that the left and right rules
   * share it. Varprogexpr yields one disjunctive premise. Rgbox and Rgdia yield one premise per
   * exception condition, then either two step premises (right) or one premise with a Skip-prefixed
   * body (left).
   */
  def modify_tl_let_fun(right: Boolean)(phi: Expr, restseq: Seq, rotginfo: Goalinfo, devinfo: Devinfo): TlRuleResult =
  {
    val let = phi.leading_stm_tlphi
    val vdecls = let.vdl
    val letType = let.prog.typ
    val vdecl_vars = vdecls map (_.vari)
    val progvl = phi.vl
    val pats = detunion_eq(phi.vars, restseq.vars)
    val forbs = pats
    val vdeclTerms = vdecls.filter(_.vardeclp).map(_.termAsExpr)
    val (vdeclDeltas,vdeclEpsilons) = vdeclTerms.map(_.deltaEpsilon).unzip
    val fullDelta = mk_t_f_conjunction(vdeclDeltas.flatMap(_.split_conjunction).distinct)
    // merge the exception conditions of all declarations, each condition reduced to distinct conjuncts
    val combinedEpsilons = vdeclEpsilons.foldLeft(List[(Op, Expr)]())((comb_eps, eps) => {
      val reducedEps = eps.map(opEps => (opEps._1, mk_t_f_conjunction(opEps._2.split_conjunction.distinct)))
      detunion(reducedEps, comb_eps)
    })
    val new_vdecl_vars = DefNewSig.new_xov_list(vdecl_vars, pats, forbs, true)
    val new_vdecl_fvars = new_vdecl_vars.filter(_.flexiblep)
    val new_vprog = mkvarprogexpr(progvl, let.prog).replace(vdecl_vars, new_vdecl_vars, true).prog
    val tau = mk_conjunction(FlatMap2((vd : Vdecl, newx : Xov) => if (vd.vardeclp) List(Eq(newx, vd.termAsExpr)) else Nil, vdecls, new_vdecl_vars))
    val unch_vars = mk_conjunction(new_vdecl_fvars.map(v => Eq(mkprime(v), mkdprime(v))))
    val new_vl: List[Xov] = detunion_eq(progvl, new_vdecl_fvars)
    val prem_step_dropmain_list = phi match {
      case Varprogexpr(progvl, prog) =>
        val eps_elems = combinedEpsilons.map(opeps =>
          mkcon(opeps._2, phi.repl_leading_stm_phi(Some(Comp(Skip, Throw0(opeps._1, letType))), true)))
        val new_varprogexpr = mkvarprogexpr(new_vl, prog.repl_leading_stm_nostep(Some(Comp(Skip, new_vprog))))
        val delta_elem = mkex(new_vdecl_vars,
          mk_t_f_conjunction(List(new_varprogexpr, tau, fullDelta, mkalw(unch_vars))))
        // Unlike the Rgbox and Rgdia cases, the exception cases stay inside one premise as
        // disjuncts.
        val prem = TLPremise(mk_t_f_disjunction(delta_elem :: eps_elems), true, false)
        List(prem)
      case Rgbox0(progvl, rely, guar, inv, prog, psi, excs) =>
        val eps_prems = combinedEpsilons.map(opeps =>
          TLPremise(mkimp(opeps._2, phi.repl_leading_stm_phi(Some(Throw0(opeps._1, letType)), true)), false, false))
        // The right rule unfolds the Skip step explicitly: one premise proves the guarantee for
        // that step, the other proves the rewritten box from the next state on.
        val delta_prems = if (right) {
          val new_rgbox = mkrgbox(new_vl, mkcon(rely, unch_vars), guar, inv, prog.repl_leading_stm_nostep(Some(new_vprog)), psi, excs)
          val extrely = new_rgbox.fullrely
          val extguar = new_rgbox.fullguar
          // Not the last step, not blocked, plus the primed equations over new_vl built by
          // Param.mkprimedeqs.
          val nblveq = mkcon(mkneg(Laststep), mkcon(mkneg(Blocked), Param.mkprimedeqs(new_vl)))
          // The step assumption combines nblveq with the box's full guarantee and full rely.
          val skipphi = mkcon(nblveq, mkcon(extguar, extrely))
          // Both premises are guarded by fullDelta and quantify over the fresh variables with tau
          // in the antecedent.
          List(TLPremise(mkimp(fullDelta, mkall(new_vdecl_vars, mkimp(mkcon(tau, nblveq), guar))), true, false),
               TLPremise(mkimp(fullDelta, mkall(new_vdecl_vars, mkimp(mkcon(tau, skipphi), Snx(new_rgbox)))), true, false))
        } else {
          // The left rule keeps the Skip inside the program instead of splitting off the step.
          val new_rgbox = mkrgbox(new_vl, mkcon(rely, unch_vars), guar, inv, prog.repl_leading_stm_nostep(Some(Comp(Skip, new_vprog))), psi, excs)
          List(TLPremise(mkimp(fullDelta, mkall(new_vdecl_vars, mkimp(tau, new_rgbox))), true, false))
        }
        // Exception premises first, then the one or two definedness premises.
        eps_prems ::: delta_prems
      case Rgdia0(progvl, rely, guar, inv, run, prog, psi, excs) =>
        val eps_prems = combinedEpsilons.map(opeps =>
          TLPremise(mkimp(opeps._2, phi.repl_leading_stm_phi(Some(Throw0(opeps._1, letType)), true)), false, false))
        // Same split as the Rgbox case, built on the diamond with its run argument kept.
        val delta_prems = if (right) {
          val new_rgdia = mkrgdia(new_vl, mkcon(rely, unch_vars), guar, inv, run, prog.repl_leading_stm_nostep(Some(new_vprog)), psi, excs)
          val extrely = new_rgdia.fullrely
          val extguar = new_rgdia.fullguar
          val nblveq = mkcon(mkneg(Laststep), mkcon(mkneg(Blocked), Param.mkprimedeqs(new_vl)))
          val skipphi = mkcon(nblveq, mkcon(extguar, extrely))
          List(TLPremise(mkimp(fullDelta, mkall(new_vdecl_vars, mkimp(mkcon(tau, nblveq), guar))), true, false),
               TLPremise(mkimp(fullDelta, mkall(new_vdecl_vars, mkimp(mkcon(tau, skipphi), Snx(new_rgdia)))), true, false))
        } else {
          val new_rgdia = mkrgdia(new_vl, mkcon(rely, unch_vars), guar, inv, run, prog.repl_leading_stm_nostep(Some(Comp(Skip, new_vprog))), psi, excs)
          List(TLPremise(mkimp(fullDelta, mkall(new_vdecl_vars, mkimp(tau, new_rgdia))), true, false))
        }
        eps_prems ::: delta_prems
      case _ =>
        throw Usererror(List("unexpected formula in modify_tl_let_fun"))
    }
    new TlRuleResult(prem_step_dropmain_list, Nil, Nil)
  }
  /**
   * Returns a plain formula list with the same content as modify_tl_let_fun_nodelta, as needed by
   * the nosplit generator used by the right rule without definedness.
   */
  def modify_tl_let_fun_old(phi: Expr, restseq: Seq, devinfo: Devinfo): List[Expr] =
  {
    val let = phi.leading_stm_tlphi
    val vdecls = let.vdl
    val vdecl_vars = vdecls map (_.vari)
    val progvl = phi.vl
    val pats = detunion_eq(phi.vars, restseq.vars)
    val forbs = pats
    val new_vdecl_vars = DefNewSig.new_xov_list(vdecl_vars, pats, forbs, true)
    val new_vdecl_fvars = new_vdecl_vars.filter(_.flexiblep)
    val new_skipvprog = Comp(Skip, mkvarprogexpr(progvl, let.prog).replace(vdecl_vars, new_vdecl_vars, true).prog)
    val tau = mk_conjunction(FlatMap2((vd : Vdecl, newx : Xov) => if (vd.vardeclp) List(Eq(newx, vd.termAsExpr)) else Nil, vdecls, new_vdecl_vars))
    val unch_vars : Expr = mk_conjunction(new_vdecl_fvars.map(v => Eq(mkprime(v), mkdprime(v))))
    val new_vl: List[Xov] = detunion_eq(progvl, new_vdecl_fvars)
    val new_phi = phi match {
      case Varprogexpr(progvl, prog) =>
        val new_varprogexpr = mkvarprogexpr(new_vl, prog.repl_leading_stm_nostep(Some(new_skipvprog)))
        mkex(new_vdecl_vars, mkcon(new_varprogexpr, mkcon(tau, mkalw(unch_vars))))
      case Rgbox0(progvl, rely, guar, inv, prog, psi, excs) =>
        val new_rgbox = mkrgbox(new_vl, mkcon(rely, unch_vars), guar, inv, prog.repl_leading_stm_nostep(Some(new_skipvprog)), psi, excs)
        mkall(new_vdecl_vars, mkimp(tau, new_rgbox))
      case Rgdia0(progvl, rely, guar, inv, run, prog, psi, excs) =>
        val new_rgdia = mkrgdia(new_vl, mkcon(rely, unch_vars), guar, inv, run, prog.repl_leading_stm_nostep(Some(new_skipvprog)), psi, excs)
        mkall(new_vdecl_vars, mkimp(tau, new_rgdia))
      case _ =>
        throw Usererror(List("unexpected formula in modify_tl_let_fun"))
    }
    List(new_phi)
  }
  def tl_let_r_test_arg(x0: Seq, x1: Goalinfo, x2: Devinfo, x3: Rulearg): Testresult =
    gen_test_arg_right(tl_let_pred)(x0, x1, x2, x3)
  def tl_let_l_test_arg(x0: Seq, x1: Goalinfo, x2: Devinfo, x3: Rulearg): Testresult =
    gen_test_arg_left(tl_let_pred)(x0, x1, x2, x3)
  def tl_let_r_test(x0: Seq, x1: Goalinfo, x2: Devinfo): Testresult =
    gen_test_right(tl_let_pred)(x0, x1, x2)
  def tl_let_l_test(x0: Seq, x1: Goalinfo, x2: Devinfo): Testresult =
    gen_test_left(tl_let_pred)(x0, x1, x2)
  /**
   * With definedness the TL generator gets the curried right variant; otherwise the nosplit
   * generator gets the list-returning rewrite.
   */
  def tl_let_r_rule_arg(x0: Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo, x4: Rulearg): Ruleresult =
    if (GlobalOptions.tlwithdefinedness) {
      gen_tlrule_arg("tl let right", modify_tl_let_fun(true), true) (x0, x1, x2, x3, x4)
    } else {
      gen_r_rule_arg_nosplit("tl let right", modify_tl_let_fun_old) (x0, x1, x2, x3, x4)
    }
  /**
   * The left rule always uses the TL generator, only the rewrite changes with tlwithdefinedness.
   */
  def tl_let_l_rule_arg(x0: Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo, x4: Rulearg): Ruleresult =
    if (GlobalOptions.tlwithdefinedness) {
      gen_tlrule_arg("tl let left", modify_tl_let_fun(false), true) (x0, x1, x2, x3, x4)
    } else {
      gen_tlrule_arg("tl let left", modify_tl_let_fun_nodelta, true) (x0, x1, x2, x3, x4)
    }

  def tl_let_r_rule(x0: Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo): Ruleresult =
    gen_rule_right("tl let right", tl_let_pred, tl_let_r_rule_arg)(x0, x1, x2, x3)
  def tl_let_l_rule(x0: Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo): Ruleresult =
    gen_rule_left("tl let left", tl_let_pred, tl_let_l_rule_arg)(x0, x1, x2, x3)

  /**
   * The update function follows the generator chosen in tl_let_r_rule_arg: with step for
   * gen_tlrule_arg, plain otherwise.
   */
  def update_tl_let_r_rule(x0: Tree, x1: Goalinfo, x2: Rulerestarg): List[Goalinfo] =
    if (GlobalOptions.tlwithdefinedness) generic_update_fun_with_step(x0, x1, x2) else generic_update_fun(x0, x1, x2)
  /**
   * Always with step, since the left rule always goes through gen_tlrule_arg.
   */
  def update_tl_let_l_rule(x0: Tree, x1: Goalinfo, x2: Rulerestarg): List[Goalinfo] =
    generic_update_fun_with_step(x0, x1, x2)
}
