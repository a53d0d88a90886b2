/*
 * Builds sequent rules for temporal formulas whose leading statement is a while loop. It covers
 * the plain while and the while* form accepted by itlwhilep, each on the right and left of the
 * sequent and in three modes: full case split, unwind (test-true branch only) and exit (test-false
 * branch only). Predicates decide whether a rule applies, and the modify functions compute the
 * premise formulas. The *_rule_arg functions choose a definedness-aware builder or a nodelta
 * builder from GlobalOptions.tlwithdefinedness. The *_rule entry points pass a predicate and a
 * rule_arg function to RuleGenerator. For unwind and exit, the predicate also checks the loop
 * test, or its negation, against the sequent through RuleGenerator.logic_test_uniform.
 */
package kiv.tlrule

import kiv.expr.{Blocked, Expr, LastExc, Laststep, PExpr}
import kiv.expr.Exprfuns.{mkcon, mkimp, mkite, mkneg}
import kiv.expr.ExprConstrs.{mksnx, mkvarprogexpr}
import kiv.expr.FormulaFct.mk_t_f_conjunction
import kiv.kivstate.Devinfo
import kiv.prog.{Skip, Throw0}
import kiv.prog.ProgConstrs.{mkcomp, mkexprprog}
import kiv.proof.{Goalinfo, Seq, Tree}
import kiv.rule.{RuleGenerator, Rulearg, Rulerestarg, Ruleresult, Testresult}
import kiv.signature.GlobalSig
import kiv.tl.Param.mkprimedeqs
import kiv.tlrule.TLRuleGenerator._
import kiv.util.Basicfuns._
import kiv.util.GlobalOptions

/**
 * Holds no state. The three Boolean flags passed to the modify functions pick the side (leftp) and
 * the mode: justposp keeps only the test-true branch and justnegp keeps only the test-false
 * branch; with both false, both branches are produced.
 */
object WhileRules {

  /**
   * Applies when the leading statement of phi is a while whose test is an expression and satisfies
   * unprimedplfmap. Any failure while extracting the statement (for example, phi has no leading
   * statement) is caught by orl and yields false.
   */
  def tl_while_pred(phi : Expr, devinfo : Devinfo) : Boolean = orl({val stm=phi.leading_stm_tlphi; stm.whilep && stm.bxp.exprp && stm.bxp.unprimedplfmap }, false)
  /**
   * Performs the same shape check as tl_while_pred but signals a mismatch with fail instead of
   * false. It then asks logic_test_uniform about the loop test itself, so the Testresult reflects
   * whether the test-true (unwind) case fits the sequent.
   */
  def tl_while_unw_pred(phi : Expr, seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = {
    val stm=phi.leading_stm_tlphi
    if (!(stm.whilep && stm.bxp.exprp && stm.bxp.unprimedplfmap)) fail
    RuleGenerator.logic_test_uniform(stm.bxp.asInstanceOf[Expr], seq, goalinfo, devinfo, true)
  }
  /**
   * Mirror of tl_while_unw_pred, except that the condition handed to logic_test_uniform is the
   * negated loop test, matching the exit rule.
   */
  def tl_while_exit_pred(phi : Expr, seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = {
    val stm=phi.leading_stm_tlphi
    if (!(stm.whilep && stm.bxp.exprp && stm.bxp.unprimedplfmap)) fail
    RuleGenerator.logic_test_uniform(mkneg(stm.bxp.asInstanceOf[Expr]), seq, goalinfo, devinfo, true)
  }

  /**
   * Premise builder used when definedness is off. alpha1 is phi with the leading while replaced by
   * body;while (one unrolling). alpha2 is phi with the leading statement removed. nblveq states a
   * non-blocked step that leaves phi.vl unchanged. restseq, rotginfo and devinfo are ignored.
   * Every premise is wrapped as TLPremise(e, true, false).
   */
  def modify_tl_while_fun_nodelta[A,B](leftp : Boolean, justposp : Boolean, justnegp : Boolean)(phi : Expr, restseq : A, rotginfo : Goalinfo, devinfo : B) : TlRuleResult = {
    val whilestm=phi.leading_stm_tlphi
    val whileType = GlobalSig.unit_type
    val test = whilestm.bxp.asInstanceOf[Expr]

    // mkcomp(prog, whilestm) puts the whole loop back after the body, so the unrolled program
    // still loops when the body finishes.
    val alpha1 = phi.repl_leading_stm_phi(Some(mkcomp(whilestm.prog, whilestm)), false)
    // If removing the leading statement fails, orl falls back to a next-step formula. For a
    // variable-program expression that formula is just Laststep; otherwise it is Laststep implying
    // phi.fma, so phi's remaining obligation applies only at the end.
    val alpha2 = orl(phi.repl_leading_stm_phi(None, false), mksnx(if (phi.varprogexprp) Laststep else mkimp(Laststep, phi.fma)))
    val nblveq = mkcon(mkneg(Blocked), mkprimedeqs(phi.vl))

    // In the vpe case the left side splits into up to two premises while the right side builds one
    // premise, using an if-then-else when both branches are kept. In the other case the left side
    // builds one premise and the right side splits. Either way, nblveq is attached to both
    // branches.
    val prems : List[Expr] = {
      if (phi.varprogexprp) {
      /* case init and final state are in the same vpe */
        if (leftp) {
          (if (justnegp) Nil else List(mkcon(alpha1, mkcon(test, nblveq)))) ::: (if (justposp) Nil else List(mkcon(alpha2, mkcon(mkneg(test), nblveq))))
        } else {
            // Both flags false gives mkite(test, alpha1, alpha2): alpha1 when the test holds and
            // alpha2 otherwise. justposp takes precedence over justnegp when both are set.
            List(mkcon(if (justposp) mkcon(alpha1, test) else
                       if (justnegp) mkcon(alpha2, mkneg(test)) else
                         mkite(test, alpha1, alpha2), nblveq))
        }
      } else {
        // fullrely and fullguar carry phi's rely and guarantee parts; they appear only outside the
        // vpe case.
        val extrely = phi.fullrely
        val extguar = phi.fullguar
        if (leftp) {
          // Single left premise: under a non-blocked unchanging step that is not the last, the
          // guarantee holds, and the rely implies the chosen branch.
          List(mkimp(mkcon(nblveq, mkneg(Laststep)), mkcon(extguar, mkimp(extrely,
            if (justposp) mkcon(alpha1, test) else
            if (justnegp) mkcon(alpha2, mkneg(test)) else
            mkite(test, alpha1, alpha2)))))
        } else {
          // The right side splits into a premise proving the guarantee's fma1 for the step,
          // followed by one implication per kept branch. Each implication assumes the matching
          // test value, the stuttering non-last step and the rely. With both flags false this
          // gives three premises.
          mkimp(mkcon(nblveq, mkneg(Laststep)), extguar.fma1) ::
            (if (justnegp) Nil else List(mkimp(mkcon(test, mkcon(mkcon(nblveq, mkneg(Laststep)), extrely)),
              alpha1))) ::: (if (justposp) Nil else List(mkimp(mkcon(mkneg(test), mkcon(mkcon(nblveq,mkneg(Laststep)), extrely)), alpha2)))
        }
      }
    }

    TlRuleResult(prems map (e => TLPremise(e, true, false)), Nil, Nil)
  }

  /**
   * Definedness-aware counterpart of modify_tl_while_fun_nodelta. Besides the two loop branches,
   * it adds a case for each way evaluating the test can raise an exception.
   */
  def modify_tl_while_fun[A,B](leftp : Boolean, justposp : Boolean, justnegp : Boolean)(phi : Expr, restseq : A, rotginfo : Goalinfo, devinfo : B) : TlRuleResult = {
    val whilestm=phi.leading_stm_tlphi
    val whileType = GlobalSig.unit_type
    val test = whilestm.bxp.asInstanceOf[Expr]

    val alpha1 = phi.repl_leading_stm_phi(Some(mkcomp(whilestm.prog, whilestm)), false)
    val alpha2 = orl(phi.repl_leading_stm_phi(None, false), mksnx(if (phi.varprogexprp) Laststep else mkimp(Laststep, phi.fma)))
    val nblveq = mkcon(mkneg(Blocked), mkprimedeqs(phi.vl))
    // deltaEpsilon splits the test into testdelta, a definedness condition, and epslist, a list of
    // (exception operation, condition) pairs. Each pair becomes a case in which the leading
    // statement is replaced by a Throw0 of that operation, with unit type.
    val (testdelta, epslist) = test.deltaEpsilon

    val prem_list : List[TLPremise] = {
      if (phi.varprogexprp) {
      /* case init and final state are in the same vpe */
        if (leftp) {
          // Left vpe case: one premise per exception pair, flagged TLPremise(..., false, false)
          // unlike the branch premises. These are followed by the kept branches, each conjoined
          // with the test value, testdelta and nblveq. With two exception pairs and both flags
          // false this gives four premises.
          epslist.map(opeps =>
            TLPremise(mkcon(opeps._2,
              phi.repl_leading_stm_phi(Some(Throw0(opeps._1, whileType)), true)), false, false)) :::
          (if (justnegp) Nil else List(TLPremise(mk_t_f_conjunction(List(alpha1, test, testdelta, nblveq)), true, false))) ::: (if (justposp) Nil else List(TLPremise(mk_t_f_conjunction(List(alpha2, mkneg(test), testdelta, nblveq)), true, false)))
        } else {
          // deltacase is the non-exception formula; in this branch it does not include testdelta.
          val deltacase = if (justnegp) mk_t_f_conjunction(List(alpha2, mkneg(test), nblveq)) else if (justposp) mk_t_f_conjunction(List(alpha1, test, nblveq)) else
             mk_t_f_conjunction(List(mkite(test, alpha1, alpha2), nblveq))
          // foldRight nests exception cases outside deltacase in list order. For epslist
          // [(o1,c1),(o2,c2)] the result is ite(c1, T1, ite(c2, T2, deltacase)), so c1 is checked
          // first. Each Ti prefixes the Throw0 with Skip. An empty epslist leaves deltacase
          // unchanged.
          val prem = epslist.foldRight(deltacase)((opeps, expr) => mkite(opeps._2, phi.repl_leading_stm_phi(Some(mkcomp(Skip, Throw0(opeps._1, whileType))), true), expr))
          List(TLPremise(prem, true, false))
        }
      } else {
        val extrely = phi.fullrely
        val extguar = phi.fullguar
        if (leftp) {
          val deltacase =
           mkimp(mkcon(nblveq, mkneg(Laststep)), mkcon(extguar, mkimp(extrely,
             if (justposp) mkcon(alpha1, test) else
               if (justnegp) mkcon(alpha2, mkneg(test)) else
                 mkite(test, alpha1, alpha2))))
          // Same nesting as in the vpe right case, wrapped around the rely/guarantee implication
          // built for the left side of nodelta.
          val prem = epslist.foldRight(deltacase)((opeps, expr) => mkite(opeps._2, phi.repl_leading_stm_phi(Some(mkcomp(Skip, Throw0(opeps._1, whileType))), true), expr))
          List(TLPremise(prem, true, false))
        } else {
          // Right non-vpe case: exception premises (flagged false), then the guarantee premise,
          // then one implication per kept branch. The branches carry the rely but not testdelta.
          epslist.map(opeps =>
            TLPremise(mkcon(opeps._2,
              phi.repl_leading_stm_phi(Some(Throw0(opeps._1, whileType)), true)), false, false)) :::
          (TLPremise(mkimp(mkcon(nblveq, mkneg(Laststep)), extguar.fma1), true, false)) ::
            (if (justnegp) Nil else List(TLPremise(mkimp(mkcon(test, mkcon(mkcon(nblveq, mkneg(Laststep)), extrely)),
              alpha1), true, false))) ::: (if (justposp) Nil else List(TLPremise(mkimp(mkcon(mkneg(test), mkcon(mkcon(nblveq,mkneg(Laststep)), extrely)), alpha2), true, false)))
        }
      }
    }

    // Only the premise list is filled in; both other lists of TlRuleResult are empty.
    TlRuleResult(prem_list, Nil, Nil)
  }

  /**
   * Test wrappers for the plain while rule: argument and no-argument forms on each side, all
   * reduced to tl_while_pred by RuleGenerator.
   */
  def tl_while_r_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_right(tl_while_pred _)(x0, x1, x2, x3)
  def tl_while_l_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_left(tl_while_pred _)(x0, x1, x2, x3)
  def tl_while_r_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
    RuleGenerator.gen_test_right(tl_while_pred _)(x0, x1, x2)
  def tl_while_l_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
    RuleGenerator.gen_test_left(tl_while_pred _)(x0, x1, x2)

  /**
   * The premise builder is chosen at call time from GlobalOptions.tlwithdefinedness, so switching
   * the option changes rules applied afterwards. All three mode flags are false here: the
   * right-side full case split.
   */
  def tl_while_r_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult = {
    if (GlobalOptions.tlwithdefinedness)
      gen_tlrule_arg("tl while right",
        (phi : Expr, restseq : Seq, rotginfo : Goalinfo, devinfo : Devinfo) =>
          modify_tl_while_fun(false, false, false)(phi, restseq, rotginfo, devinfo),
        true)(x0, x1, x2, x3, x4) else
    gen_tlrule_arg("tl while right",
        (phi : Expr, restseq : Seq, rotginfo : Goalinfo, devinfo : Devinfo) =>
          modify_tl_while_fun_nodelta(false, false, false)(phi, restseq, rotginfo, devinfo),
        true)(x0, x1, x2, x3, x4)
  }

  /**
   * Left-side full case split. It is identical to the right version except leftp is true.
   */
  def tl_while_l_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult = {
    if (GlobalOptions.tlwithdefinedness)
      gen_tlrule_arg("tl while left",
        (phi : Expr, restseq : Seq, rotginfo : Goalinfo, devinfo : Devinfo) =>
          modify_tl_while_fun(true, false, false)(phi, restseq, rotginfo, devinfo),
        true)(x0, x1, x2, x3, x4) else
    gen_tlrule_arg("tl while left",
        (phi : Expr, restseq : Seq, rotginfo : Goalinfo, devinfo : Devinfo) =>
          modify_tl_while_fun_nodelta(true, false, false)(phi, restseq, rotginfo, devinfo),
        true)(x0, x1, x2, x3, x4)
  }

  /**
   * Entry points that combine tl_while_pred with the matching rule_arg function.
   */
  def tl_while_r_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_right("tl while right", tl_while_pred _, tl_while_r_rule_arg _)(x0, x1, x2, x3)
  def tl_while_l_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_left("tl while left", tl_while_pred _, tl_while_l_rule_arg _)(x0, x1, x2, x3)

  /**
   * The plain while rules update goal info with generic_update_fun_with_step, unlike the while*
   * rules further down.
   */
  def update_tl_while_r_rule(x0 : Tree, x1 : Goalinfo, x2 : Rulerestarg) : List[Goalinfo] = generic_update_fun_with_step(x0, x1, x2)
  def update_tl_while_l_rule(x0 : Tree, x1 : Goalinfo, x2 : Rulerestarg) : List[Goalinfo] = generic_update_fun_with_step(x0, x1, x2)



  /**
   * Unwind tests use the _testres generators, because tl_while_unw_pred returns a Testresult
   * rather than a Boolean.
   */
  def tl_while_unw_r_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_right_testres(tl_while_unw_pred _)(x0, x1, x2, x3)
  def tl_while_unw_l_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_left_testres(tl_while_unw_pred _)(x0, x1, x2, x3)
  def tl_while_unw_r_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
    RuleGenerator.gen_test_right_testres(tl_while_unw_pred _)(x0, x1, x2)
  def tl_while_unw_l_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
    RuleGenerator.gen_test_left_testres(tl_while_unw_pred _)(x0, x1, x2)

  /**
   * Unwind mode: justposp is true, so only the test-true branch (alpha1) survives. In definedness
   * mode the exception premises are still produced.
   */
  def tl_while_unw_r_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult = {
    if (GlobalOptions.tlwithdefinedness)
      gen_tlrule_arg("tl while unwind right",
        (phi : Expr, restseq : Seq, rotginfo : Goalinfo, devinfo : Devinfo) =>
          modify_tl_while_fun(false, true, false)(phi, restseq, rotginfo, devinfo),
        true)(x0, x1, x2, x3, x4) else
    gen_tlrule_arg("tl while unwind right",
        (phi : Expr, restseq : Seq, rotginfo : Goalinfo, devinfo : Devinfo) =>
          modify_tl_while_fun_nodelta(false, true, false)(phi, restseq, rotginfo, devinfo),
        true)(x0, x1, x2, x3, x4)
  }

  def tl_while_unw_l_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult = {
    if (GlobalOptions.tlwithdefinedness)
      gen_tlrule_arg("tl while unwind left",
        (phi : Expr, restseq : Seq, rotginfo : Goalinfo, devinfo : Devinfo) =>
          modify_tl_while_fun(true, true, false)(phi, restseq, rotginfo, devinfo),
        true)(x0, x1, x2, x3, x4) else
    gen_tlrule_arg("tl while unwind left",
        (phi : Expr, restseq : Seq, rotginfo : Goalinfo, devinfo : Devinfo) =>
          modify_tl_while_fun_nodelta(true, true, false)(phi, restseq, rotginfo, devinfo),
        true)(x0, x1, x2, x3, x4)
  }

  /**
   * The unwind entry points pass tl_while_unw_pred, so the loop test is checked against the
   * sequent when the rule is applied.
   */
  def tl_while_unw_r_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_right_testres("tl while unwind right", tl_while_unw_pred _, tl_while_unw_r_rule_arg _)(x0, x1, x2, x3)
  def tl_while_unw_l_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_left_testres("tl while unwind left", tl_while_unw_pred _, tl_while_unw_l_rule_arg _)(x0, x1, x2, x3)

  /**
   * Goal info update is the same as for the full while rules.
   */
  def update_tl_while_unw_r_rule(x0 : Tree, x1 : Goalinfo, x2 : Rulerestarg) : List[Goalinfo] =
    generic_update_fun_with_step(x0, x1, x2)
  def update_tl_while_unw_l_rule(x0 : Tree, x1 : Goalinfo, x2 : Rulerestarg) : List[Goalinfo] =
    generic_update_fun_with_step(x0, x1, x2)



  /**
   * Exit tests mirror the unwind tests but are backed by tl_while_exit_pred, which checks the
   * negated test.
   */
  def tl_while_exit_r_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_right_testres(tl_while_exit_pred _)(x0, x1, x2, x3)
  def tl_while_exit_l_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_left_testres(tl_while_exit_pred _)(x0, x1, x2, x3)
  def tl_while_exit_r_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
    RuleGenerator.gen_test_right_testres(tl_while_exit_pred _)(x0, x1, x2)
  def tl_while_exit_l_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
    RuleGenerator.gen_test_left_testres(tl_while_exit_pred _)(x0, x1, x2)

  /**
   * Exit mode: justnegp is true, so only the test-false branch (alpha2) survives.
   */
  def tl_while_exit_r_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult = {
    if (GlobalOptions.tlwithdefinedness)
      gen_tlrule_arg("tl while exit right",
        (phi : Expr, restseq : Seq, rotginfo : Goalinfo, devinfo : Devinfo) =>
          modify_tl_while_fun(false, false, true)(phi, restseq, rotginfo, devinfo),
        true)(x0, x1, x2, x3, x4) else
    gen_tlrule_arg("tl while exit right",
        (phi : Expr, restseq : Seq, rotginfo : Goalinfo, devinfo : Devinfo) =>
          modify_tl_while_fun_nodelta(false, false, true)(phi, restseq, rotginfo, devinfo),
        true)(x0, x1, x2, x3, x4)
  }

  def tl_while_exit_l_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult = {
    if (GlobalOptions.tlwithdefinedness)
      gen_tlrule_arg("tl while exit left",
        (phi : Expr, restseq : Seq, rotginfo : Goalinfo, devinfo : Devinfo) =>
          modify_tl_while_fun(true, false, true)(phi, restseq, rotginfo, devinfo),
        true)(x0, x1, x2, x3, x4) else
    gen_tlrule_arg("tl while exit left",
        (phi : Expr, restseq : Seq, rotginfo : Goalinfo, devinfo : Devinfo) =>
          modify_tl_while_fun_nodelta(true, false, true)(phi, restseq, rotginfo, devinfo),
        true)(x0, x1, x2, x3, x4)
  }

  /**
   * Exit entry points pass tl_while_exit_pred through the _testres generators.
   */
  def tl_while_exit_r_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_right_testres("tl while exit right", tl_while_exit_pred _, tl_while_exit_r_rule_arg _)(x0, x1, x2, x3)
  def tl_while_exit_l_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_left_testres("tl while exit left", tl_while_exit_pred _, tl_while_exit_l_rule_arg _)(x0, x1, x2, x3)

  def update_tl_while_exit_r_rule(x0 : Tree, x1 : Goalinfo, x2 : Rulerestarg) : List[Goalinfo] =
    generic_update_fun_with_step(x0, x1, x2)
  def update_tl_while_exit_l_rule(x0 : Tree, x1 : Goalinfo, x2 : Rulerestarg) : List[Goalinfo] =
    generic_update_fun_with_step(x0, x1, x2)



  /**
   * Predicate for the while* statement. It checks the test with isInstanceOf[Expr] where the other
   * predicates use exprp; a failure inside falls back to false through orl.
   */
  def tl_itlwhile_pred(phi : Expr, devinfo : Devinfo) : Boolean = orl({val stm=phi.leading_stm_tlphi; stm.itlwhilep && stm.bxp.isInstanceOf[Expr] && stm.bxp.unprimedplfmap }, false)
  /**
   * Unwind predicate for while*; shape check as in tl_while_unw_pred but with itlwhilep.
   */
  def tl_itlwhile_unw_pred(phi : Expr, seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = {
    val stm=phi.leading_stm_tlphi
    if (!(stm.itlwhilep && stm.bxp.exprp && stm.bxp.unprimedplfmap)) fail
    RuleGenerator.logic_test_uniform(stm.bxp.asInstanceOf[Expr], seq, goalinfo, devinfo, true)
  }
  /**
   * Exit predicate for while*, testing the negated loop test.
   */
  def tl_itlwhile_exit_pred(phi : Expr, seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = {
    val stm=phi.leading_stm_tlphi
    if (!(stm.itlwhilep && stm.bxp.exprp && stm.bxp.unprimedplfmap)) fail
    RuleGenerator.logic_test_uniform(mkneg(stm.bxp.asInstanceOf[Expr]), seq, goalinfo, devinfo, true)
  }

  /**
   * Returns a closure that maps a formula to its premise list for the nosplit generators. Unlike
   * the plain while builder, it adds no nblveq step, rely or guarantee, and replaces the leading
   * statement with flag true instead of false.
   */
  def modify_tl_itlwhile_fun_nodelta(leftp : Boolean, justposp : Boolean, justnegp : Boolean) : (Expr, Seq, Devinfo) => List[Expr] =
   (phi : Expr, restseq : Seq, devinfo : Devinfo) => {
    val whilestm=phi.leading_stm_tlphi
    val bdy = whilestm.prog
    val test = whilestm.bxp.asInstanceOf[Expr]
    // If prog_stepsp of the body is trup, the body is reused as is. Otherwise it is wrapped as a
    // variable-program expression over phi.vl, conjoined with not Laststep, so the unrolled
    // iteration cannot be the final state.
    val simpnotlast = bdy.prog_stepsp.trup
    val bdyandlast : PExpr = if (simpnotlast) bdy else (mkexprprog(mkcon(mkvarprogexpr(phi.vl, bdy), mkneg(Laststep))))

    val alpha1 = phi.repl_leading_stm_phi(Some(mkcomp(bdyandlast, whilestm)), true)
    // The fallback here has no mksnx wrapper, unlike the plain while builder.
    val alpha2 = orl(phi.repl_leading_stm_phi(None, true), if (phi.varprogexprp) Laststep else mkimp(Laststep, phi.fma))

    // Left side yields conjunctions (test with alpha1, negated test with alpha2). Right side
    // yields implications from the test value to the branch. Flags drop branches as in the plain
    // while case.
    if (leftp) {
      (if (justnegp) Nil else List(mkcon(alpha1, test))) ::: (if (justposp) Nil else List(mkcon(alpha2, mkneg(test))))
    } else {
      (if (justnegp) Nil else List(mkimp(test, alpha1))) ::: (if (justposp) Nil else List(mkimp(mkneg(test), alpha2)))
    }
   }

  /**
   * Definedness-aware while* builder. It adds testdelta to each branch and one Throw0 case per
   * exception pair from deltaEpsilon.
   */
  def modify_tl_itlwhile_fun(leftp : Boolean, justposp : Boolean, justnegp : Boolean) : (Expr, Seq, Devinfo) => List[Expr] =
   (phi : Expr, restseq : Seq, devinfo : Devinfo) => {
    val whilestm=phi.leading_stm_tlphi
    val whileType = GlobalSig.unit_type
    val bdy = whilestm.prog
    val test = whilestm.bxp.asInstanceOf[Expr]

    // testdelta is attached to both branches below. epslist supplies one extra formula per pair,
    // placed before the branches.
    val (testdelta, epslist) = test.deltaEpsilon
    val simpnotlast = bdy.prog_stepsp.trup
    val bdyandlast : PExpr = if (simpnotlast) bdy else (mkexprprog(mkcon(mkvarprogexpr(phi.vl, bdy), mkneg(Laststep))))

    val alpha1 = phi.repl_leading_stm_phi(Some(mkcomp(bdyandlast, whilestm)), true)
    // In the non-vpe fallback the final-state obligation applies only when the last step is not an
    // exception end: Laststep and not LastExc(None) imply phi.fma.
    val alpha2 = orl(phi.repl_leading_stm_phi(None, true), if (phi.varprogexprp) Laststep else mkimp(mkcon(Laststep, mkneg(LastExc(None))), phi.fma))

    // Left: each exception pair gives its condition conjoined with the thrown-state formula. The
    // branches then conjoin the test value with testdelta.
    if (leftp) {
      epslist.map(opeps =>
        mkcon(opeps._2,
          phi.repl_leading_stm_phi(Some(Throw0(opeps._1, whileType)), true)
        )) :::
      (if (justnegp) Nil else List(mkcon(alpha1, mkcon(test, testdelta)))) ::: (if (justposp) Nil else List(mkcon(alpha2, mkcon(mkneg(test), testdelta))))
    } else {
      // Right: the same cases as implications, with the test value and testdelta as premise.
      epslist.map(opeps =>
        mkimp(opeps._2,
          phi.repl_leading_stm_phi(Some(Throw0(opeps._1, whileType)), true)
        )) :::
      (if (justnegp) Nil else List(mkimp(mkcon(test, testdelta), alpha1))) ::: (if (justposp) Nil else List(mkimp(mkcon(mkneg(test), testdelta), alpha2)))
    }
   }



  /**
   * Test wrappers for while*, reduced to tl_itlwhile_pred.
   */
  def tl_itlwhile_r_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_right(tl_itlwhile_pred _)(x0, x1, x2, x3)
  def tl_itlwhile_l_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_left(tl_itlwhile_pred _)(x0, x1, x2, x3)
  def tl_itlwhile_r_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
    RuleGenerator.gen_test_right(tl_itlwhile_pred _)(x0, x1, x2)
  def tl_itlwhile_l_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
    RuleGenerator.gen_test_left(tl_itlwhile_pred _)(x0, x1, x2)

  /**
   * Chooses the while* builder by the definedness option. nosplit generators take the formula list
   * directly from the closure.
   */
  def tl_itlwhile_r_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult = {
    if (GlobalOptions.tlwithdefinedness)
      RuleGenerator.gen_r_rule_arg_nosplit("tl while* right", modify_tl_itlwhile_fun(false, false, false))(x0, x1, x2, x3, x4) else
      RuleGenerator.gen_r_rule_arg_nosplit("tl while* right", modify_tl_itlwhile_fun_nodelta(false, false, false))(x0, x1, x2, x3, x4)
  }

  def tl_itlwhile_l_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult = {
    if (GlobalOptions.tlwithdefinedness)
      RuleGenerator.gen_l_rule_arg_nosplit("tl while* left", modify_tl_itlwhile_fun(true, false, false))(x0, x1, x2, x3, x4) else
      RuleGenerator.gen_l_rule_arg_nosplit("tl while* left", modify_tl_itlwhile_fun_nodelta(true, false, false))(x0, x1, x2, x3, x4)
  }

  /**
   * Entry points for the full while* case split.
   */
  def tl_itlwhile_r_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_right("tl while* right", tl_itlwhile_pred _, tl_itlwhile_r_rule_arg _)(x0, x1, x2, x3)
  def tl_itlwhile_l_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_left("tl while* left", tl_itlwhile_pred _, tl_itlwhile_l_rule_arg _)(x0, x1, x2, x3)

  /**
   * while* rules update goal info with RuleGenerator.generic_update_fun, without the step variant
   * used for plain while.
   */
  def update_tl_itlwhile_r_rule(x0 : Tree, x1 : Goalinfo, x2 : Rulerestarg) : List[Goalinfo] = RuleGenerator.generic_update_fun(x0, x1, x2)
  def update_tl_itlwhile_l_rule(x0 : Tree, x1 : Goalinfo, x2 : Rulerestarg) : List[Goalinfo] = RuleGenerator.generic_update_fun(x0, x1, x2)



  /**
   * Unwind test wrappers for while*, backed by tl_itlwhile_unw_pred.
   */
  def tl_itlwhile_unw_r_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_right_testres(tl_itlwhile_unw_pred _)(x0, x1, x2, x3)
  def tl_itlwhile_unw_l_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_left_testres(tl_itlwhile_unw_pred _)(x0, x1, x2, x3)
  def tl_itlwhile_unw_r_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
    RuleGenerator.gen_test_right_testres(tl_itlwhile_unw_pred _)(x0, x1, x2)
  def tl_itlwhile_unw_l_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
    RuleGenerator.gen_test_left_testres(tl_itlwhile_unw_pred _)(x0, x1, x2)

  /**
   * While* unwind: justposp set, so only the test-true formula is produced.
   */
  def tl_itlwhile_unw_r_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult = {
    if (GlobalOptions.tlwithdefinedness)
      RuleGenerator.gen_r_rule_arg_nosplit("tl while* unwind right", modify_tl_itlwhile_fun(false, true, false))(x0, x1, x2, x3, x4) else
      RuleGenerator.gen_r_rule_arg_nosplit("tl while* unwind right", modify_tl_itlwhile_fun_nodelta(false, true, false))(x0, x1, x2, x3, x4)
  }

  def tl_itlwhile_unw_l_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult = {
    if (GlobalOptions.tlwithdefinedness)
      RuleGenerator.gen_l_rule_arg_nosplit("tl while* unwind left", modify_tl_itlwhile_fun(true, true, false))(x0, x1, x2, x3, x4) else
      RuleGenerator.gen_l_rule_arg_nosplit("tl while* unwind left", modify_tl_itlwhile_fun_nodelta(true, true, false))(x0, x1, x2, x3, x4)
  }

  /**
   * These entry points pass tl_itlwhile_pred through the non-testres generators, so the loop test
   * is checked only by the unwind test wrappers.
   */
  def tl_itlwhile_unw_r_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_right("tl while* unwind right", tl_itlwhile_pred _, tl_itlwhile_unw_r_rule_arg _)(x0, x1, x2, x3)
  def tl_itlwhile_unw_l_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_left("tl while* unwind left", tl_itlwhile_pred _, tl_itlwhile_unw_l_rule_arg _)(x0, x1, x2, x3)

  def update_tl_itlwhile_unw_r_rule(x0 : Tree, x1 : Goalinfo, x2 : Rulerestarg) : List[Goalinfo] =
    RuleGenerator.generic_update_fun(x0, x1, x2)
  def update_tl_itlwhile_unw_l_rule(x0 : Tree, x1 : Goalinfo, x2 : Rulerestarg) : List[Goalinfo] =
    RuleGenerator.generic_update_fun(x0, x1, x2)



  /**
   * Exit test wrappers for while*, backed by tl_itlwhile_exit_pred.
   */
  def tl_itlwhile_exit_r_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_right_testres(tl_itlwhile_exit_pred _)(x0, x1, x2, x3)
  def tl_itlwhile_exit_l_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_left_testres(tl_itlwhile_exit_pred _)(x0, x1, x2, x3)
  def tl_itlwhile_exit_r_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
    RuleGenerator.gen_test_right_testres(tl_itlwhile_exit_pred _)(x0, x1, x2)
  def tl_itlwhile_exit_l_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
    RuleGenerator.gen_test_left_testres(tl_itlwhile_exit_pred _)(x0, x1, x2)

  /**
   * While* exit: justnegp set, so only the test-false formula is produced.
   */
  def tl_itlwhile_exit_r_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult = {
    if (GlobalOptions.tlwithdefinedness)
      RuleGenerator.gen_r_rule_arg_nosplit("tl while* exit right", modify_tl_itlwhile_fun(false, false, true))(x0, x1, x2, x3, x4) else
      RuleGenerator.gen_r_rule_arg_nosplit("tl while* exit right", modify_tl_itlwhile_fun_nodelta(false, false, true))(x0, x1, x2, x3, x4)
  }

  def tl_itlwhile_exit_l_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult = {
    if (GlobalOptions.tlwithdefinedness)
      RuleGenerator.gen_l_rule_arg_nosplit("tl while* exit left", modify_tl_itlwhile_fun(true, false, true))(x0, x1, x2, x3, x4) else
      RuleGenerator.gen_l_rule_arg_nosplit("tl while* exit left", modify_tl_itlwhile_fun_nodelta(true, false, true))(x0, x1, x2, x3, x4)
  }

  /**
   * As with unwind, applicability here uses tl_itlwhile_pred and the plain generators.
   */
  def tl_itlwhile_exit_r_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_right("tl while* exit right", tl_itlwhile_pred _, tl_itlwhile_exit_r_rule_arg _)(x0, x1, x2, x3)
  def tl_itlwhile_exit_l_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_left("tl while* exit left", tl_itlwhile_pred _, tl_itlwhile_exit_l_rule_arg _)(x0, x1, x2, x3)

  /**
   * Same goal info update as the other while* rules.
   */
  def update_tl_itlwhile_exit_r_rule(x0 : Tree, x1 : Goalinfo, x2 : Rulerestarg) : List[Goalinfo] =
    RuleGenerator.generic_update_fun(x0, x1, x2)
  def update_tl_itlwhile_exit_l_rule(x0 : Tree, x1 : Goalinfo, x2 : Rulerestarg) : List[Goalinfo] =
    RuleGenerator.generic_update_fun(x0, x1, x2)

}
