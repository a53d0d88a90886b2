package kiv.rule

import kiv.kivstate.Devinfo
import kiv.proof.{Basicgoaltype, Goalinfo, Goaltype, Lemmagoaltype, Maingoaltype, Seq, Speclemmagoaltype}
import kiv.simplifier.PLSimplifier
import kiv.util.Basicfuns.fail

/**
 * The rules of the system, in bags (predicate logic, programs, ...); a rule is found by its name.
 */
object KivRules {

  type Rulebag = List[Anyrule]

  private val allgoaltypes: Set[Goaltype] = Set(Maingoaltype, Lemmagoaltype, Speclemmagoaltype, Basicgoaltype)
  private val maingoaltypes: Set[Goaltype] = Set(Maingoaltype)

  import UpdateFunctions._

  /** The rules of predicate logic and the simplifier. */
  val predlogicrules: Rulebag = List(
    RuleWrapper("axiom", allgoaltypes, PredRules.axiom_test, PredRules.axiom_rule, PredRules.axiom_test_arg,
                PredRules.axiom_rule_arg, update_any_generic),
    RuleWrapper("false left", allgoaltypes, PredRules.false_left_test, PredRules.false_left_rule,
                PredRules.false_left_test_arg, PredRules.false_left_rule_arg, update_any_generic),
    RuleWrapper("true right", allgoaltypes, PredRules.true_right_test, PredRules.true_right_rule,
                PredRules.true_right_test_arg, PredRules.true_right_rule_arg, update_any_generic),
    RuleWrapper("reflexivity right", allgoaltypes, PredRules.refl_right_test, PredRules.refl_right_rule,
                PredRules.refl_right_test_arg, PredRules.refl_right_rule_arg, update_any_generic),
    RuleWrapper("conjunction left", allgoaltypes, PredRules.con_left_test, PredRules.con_left_rule,
                PredRules.con_left_test_arg, PredRules.con_left_rule_arg, update_any_generic),
    RuleWrapper("disjunction left", allgoaltypes, PredRules.dis_left_test, PredRules.dis_left_rule,
                PredRules.dis_left_test_arg, PredRules.dis_left_rule_arg, update_any_generic),
    RuleWrapper("implication left", allgoaltypes, PredRules.imp_left_test, PredRules.imp_left_rule,
                PredRules.imp_left_test_arg, PredRules.imp_left_rule_arg, update_any_generic),
    RuleWrapper("equivalence left", allgoaltypes, PredRules.equiv_left_test, PredRules.equiv_left_rule,
                PredRules.equiv_left_test_arg, PredRules.equiv_left_rule_arg, update_any_generic),
    RuleWrapper("negation left", allgoaltypes, PredRules.neg_left_test, PredRules.neg_left_rule,
                PredRules.neg_left_test_arg, PredRules.neg_left_rule_arg, update_any_generic),
    RuleWrapper("conjunction right", allgoaltypes, PredRules.con_right_test, PredRules.con_right_rule,
                PredRules.con_right_test_arg, PredRules.con_right_rule_arg, update_any_generic),
    RuleWrapper("disjunction right", allgoaltypes, PredRules.dis_right_test, PredRules.dis_right_rule,
                PredRules.dis_right_test_arg, PredRules.dis_right_rule_arg, update_any_generic),
    RuleWrapper("implication right", allgoaltypes, PredRules.imp_right_test, PredRules.imp_right_rule,
                PredRules.imp_right_test_arg, PredRules.imp_right_rule_arg, update_any_generic),
    RuleWrapper("equivalence right", allgoaltypes, PredRules.equiv_right_test, PredRules.equiv_right_rule,
                PredRules.equiv_right_test_arg, PredRules.equiv_right_rule_arg, update_any_generic),
    RuleWrapper("negation right", allgoaltypes, PredRules.neg_right_test, PredRules.neg_right_rule,
                PredRules.neg_right_test_arg, PredRules.neg_right_rule_arg, update_any_generic),
    RuleWrapper("weakening", allgoaltypes, Proprules.weakening_formulas_test, Proprules.weakening_formulas_rule,
                Proprules.weakening_formulas_test_arg, Proprules.weakening_formulas_rule_arg, update_weakening_formulas),
    RuleWrapper("cut formula", allgoaltypes, Proprules.cut_formula_test[kiv.proof.Seq, kiv.kivstate.Devinfo],
                Proprules.cut_formula_rule, Proprules.cut_formula_test_arg, Proprules.cut_formula_rule_arg, update_cut_formula),
    RuleWrapper("case distinction", allgoaltypes, Proprules.case_distinction_test, Proprules.case_distinction_rule,
                Proprules.case_distinction_test_arg, Proprules.case_distinction_rule_arg, update_case_distinction),
    RuleWrapper("all left", allgoaltypes, Quants.all_l_test, Quants.all_l_rule, Quants.all_l_test_arg,
                Quants.all_l_rule_arg, update_all_l_rule),
    RuleWrapper("all right", allgoaltypes, Quants.all_r_test, Quants.all_r_rule, Quants.all_r_test_arg,
                Quants.all_r_rule_arg, update_all_r_rule),
    RuleWrapper("exists left", allgoaltypes, Quants.ex_l_test[kiv.proof.Goalinfo, kiv.kivstate.Devinfo], Quants.ex_l_rule,
                Quants.ex_l_test_arg, Quants.ex_l_rule_arg, update_ex_l_rule),
    RuleWrapper("exists right", allgoaltypes, Quants.ex_r_test, Quants.ex_r_rule, Quants.ex_r_test_arg,
                Quants.ex_r_rule_arg, update_ex_r_rule),
    RuleWrapper("simplifier", allgoaltypes, PLSimplifier.pl_simplify_test, PLSimplifier.pl_simplify_rule,
                PLSimplifier.pl_simplify_test_arg, PLSimplifier.pl_simplify_rule_arg, update_pl_simplify),
    RuleWrapper("apply lemma", allgoaltypes, Lemma.apply_lemma_test[Seq], Lemma.apply_lemma_rule, Lemma.apply_lemma_test_arg,
                Lemma.apply_lemma_rule_arg, update_apply_lemma),
    RuleWrapper("induction", allgoaltypes, Lemma.apply_induction_lemma_test[Seq], Lemma.apply_induction_lemma_rule,
                Lemma.apply_induction_lemma_test_arg, Lemma.apply_induction_lemma_rule_arg, update_apply_induction_lemma),
    RuleWrapper("apply proof lemma", allgoaltypes, Prooflemma.apply_proof_lemma_test[Seq, Goalinfo, Devinfo],
                Prooflemma.apply_proof_lemma_rule[Seq, Goalinfo, Testresult, Devinfo],
                Prooflemma.apply_proof_lemma_test_arg[Seq, Goalinfo], Prooflemma.apply_proof_lemma_rule_arg,
                update_apply_proof_lemma),
    RuleWrapper("subst equation", allgoaltypes, Equation.subst_equation_rule_test, Equation.subst_equation_rule,
                Equation.subst_equation_rule_arg_test, Equation.subst_equation_rule_arg, update_subst_equation),
    RuleWrapper("flip equation", allgoaltypes, Equation.flip_equation_rule_test, Equation.flip_equation_rule[Goalinfo, Devinfo],
                Equation.flip_equation_rule_arg_test, Equation.flip_equation_rule_arg[Goalinfo, Devinfo], update_any_generic),
    RuleWrapper("apply elim lemma", allgoaltypes, ElimRule.apply_elim_test, ElimRule.apply_elim_rule, ElimRule.apply_elim_test_arg,
                ElimRule.apply_elim_rule_arg, update_apply_elim_lemma),
    RuleWrapper("apply axiom", allgoaltypes, Proprules.apply_axiom_test, Proprules.apply_axiom_rule, Proprules.apply_axiom_test_arg,
                Proprules.apply_axiom_rule_arg, update_apply_axiom),
    RuleWrapper("apply spec-axiom", allgoaltypes, Proprules.apply_spec_axiom_test, Proprules.apply_spec_axiom_rule,
                Proprules.apply_spec_axiom_test_arg, Proprules.apply_spec_axiom_rule_arg, update_apply_spec_axiom),
    RuleWrapper("expand left", allgoaltypes, Quants.expand_l_test, Quants.expand_l_rule, Quants.expand_l_test_arg,
                Quants.expand_l_rule_arg, update_expand_l_rule),
    RuleWrapper("expand right", allgoaltypes, Quants.expand_r_test, Quants.expand_r_rule, Quants.expand_r_test_arg,
                Quants.expand_r_rule_arg, update_expand_r_rule),
    RuleWrapper("constructor cut", allgoaltypes, ConstructorCutRule.constructor_cut_test, ConstructorCutRule.constructor_cut_rule,
                ConstructorCutRule.constructor_cut_test_arg, ConstructorCutRule.constructor_cut_rule_arg, update_constructor_cut),
    RuleWrapper("donot consider", allgoaltypes, Donotconsider.donot_consider_test[Seq],
                Donotconsider.donot_consider_rule[Goalinfo, Testresult, Devinfo], Donotconsider.donot_consider_test_arg[Seq, Devinfo, Rulearg],
                Donotconsider.donot_consider_rule_arg[Goalinfo, Testresult, Devinfo], update_donot_consider),
    RuleWrapper("unfold", allgoaltypes, PLUnfold.unfold_test, PLUnfold.unfold_rule, PLUnfold.unfold_test_arg,
                PLUnfold.unfold_rule_arg, update_unfold))

  /** The rules of programs (dynamic logic). */
  val dlrules: Rulebag = List(
    RuleWrapper("if right", maingoaltypes, IfRules.if_r_test, IfRules.if_r_rule, IfRules.if_r_test_arg,
                IfRules.if_r_rule_arg, IfRules.update_if_r_rule),
    RuleWrapper("if left", maingoaltypes, IfRules.if_l_test, IfRules.if_l_rule, IfRules.if_l_test_arg,
                IfRules.if_l_rule_arg, IfRules.update_if_l_rule),
    RuleWrapper("if positive right", maingoaltypes, IfRules.if_r_pos_test, IfRules.if_r_pos_rule, IfRules.if_r_pos_test_arg,
                IfRules.if_r_pos_rule_arg, IfRules.update_if_r_pos_rule),
    RuleWrapper("if positive left", maingoaltypes, IfRules.if_l_pos_test, IfRules.if_l_pos_rule, IfRules.if_l_pos_test_arg,
                IfRules.if_l_pos_rule_arg, IfRules.update_if_l_pos_rule),
    RuleWrapper("if negative right", maingoaltypes, IfRules.if_r_neg_test, IfRules.if_r_neg_rule, IfRules.if_r_neg_test_arg,
                IfRules.if_r_neg_rule_arg, IfRules.update_if_r_neg_rule),
    RuleWrapper("if negative left", maingoaltypes, IfRules.if_l_neg_test, IfRules.if_l_neg_rule, IfRules.if_l_neg_test_arg,
                IfRules.if_l_neg_rule_arg, IfRules.update_if_l_neg_rule),
    RuleWrapper("let right", maingoaltypes, LetRule.dl_let_r_test, LetRule.dl_let_r_rule, LetRule.dl_let_r_test_arg,
                LetRule.dl_let_r_rule_arg, LetRule.update_dl_let_r_rule),
    RuleWrapper("let left", maingoaltypes, LetRule.dl_let_l_test, LetRule.dl_let_l_rule, LetRule.dl_let_l_test_arg,
                LetRule.dl_let_l_rule_arg, LetRule.update_dl_let_l_rule),
    RuleWrapper("loop right", maingoaltypes, LoopRules.loop_r_test, LoopRules.loop_r_rule, LoopRules.loop_r_test_arg,
                LoopRules.loop_r_rule_arg, LoopRules.update_loop_r_rule),
    RuleWrapper("loop left", maingoaltypes, LoopRules.loop_l_test, LoopRules.loop_l_rule, LoopRules.loop_l_test_arg,
                LoopRules.loop_l_rule_arg, LoopRules.update_loop_l_rule),
    RuleWrapper("loop unwind right", maingoaltypes, LoopRules.loop_unwind_r_test, LoopRules.loop_unwind_r_rule,
                LoopRules.loop_unwind_r_test_arg, LoopRules.loop_unwind_r_rule_arg, LoopRules.update_loop_unwind_r_rule),
    RuleWrapper("loop unwind left", maingoaltypes, LoopRules.loop_unwind_l_test, LoopRules.loop_unwind_l_rule,
                LoopRules.loop_unwind_l_test_arg, LoopRules.loop_unwind_l_rule_arg, LoopRules.update_loop_unwind_l_rule),
    RuleWrapper("loop exit right", maingoaltypes, LoopRules.loop_exit_r_test, LoopRules.loop_exit_r_rule,
                LoopRules.loop_exit_r_test_arg, LoopRules.loop_exit_r_rule_arg, LoopRules.update_loop_exit_r_rule),
    RuleWrapper("loop exit left", maingoaltypes, LoopRules.loop_exit_l_test, LoopRules.loop_exit_l_rule,
                LoopRules.loop_exit_l_test_arg, LoopRules.loop_exit_l_rule_arg, LoopRules.update_loop_exit_l_rule),
    RuleWrapper("split right", maingoaltypes, Split.split_r_test, Split.split_r_rule, Split.split_r_test_arg,
                Split.split_r_rule_arg, Split.update_split_r_rule),
    RuleWrapper("split left", maingoaltypes, Split.split_l_test, Split.split_l_rule, Split.split_l_test_arg,
                Split.split_l_rule_arg, Split.update_split_l_rule),
    RuleWrapper("while unwind right", maingoaltypes, WhileRules.dl_while_unw_r_test, WhileRules.dl_while_unw_r_rule,
                WhileRules.dl_while_unw_r_test_arg, WhileRules.dl_while_unw_r_rule_arg, WhileRules.update_dl_while_r_rule),
    RuleWrapper("while exit right", maingoaltypes, WhileRules.dl_while_exit_r_test, WhileRules.dl_while_exit_r_rule,
                WhileRules.dl_while_exit_r_test_arg, WhileRules.dl_while_exit_r_rule_arg, WhileRules.update_dl_while_r_rule),
    RuleWrapper("omega right", maingoaltypes, WhileRules.omega_r_test, WhileRules.omega_r_rule,
                WhileRules.omega_r_test_arg, WhileRules.omega_r_rule_arg, update_omega_r_rule),
    RuleWrapper("call right", maingoaltypes, CallRule.call_right_test, CallRule.call_right_rule, CallRule.call_right_test_arg,
                CallRule.call_right_rule_arg, update_call_right),
    RuleWrapper("call left", maingoaltypes, CallRule.call_left_test, CallRule.call_left_rule, CallRule.call_left_test_arg,
                CallRule.call_left_rule_arg, update_call_left),
    RuleWrapper("proc omega right", maingoaltypes, ProcOmega.proc_omega_r_test, ProcOmega.proc_omega_r_rule,
                ProcOmega.proc_omega_r_test_arg, ProcOmega.proc_omega_r_rule_arg, update_proc_omega_r_rule),
    RuleWrapper("proc omega left", maingoaltypes, ProcOmega.proc_omega_l_test, ProcOmega.proc_omega_l_rule,
                ProcOmega.proc_omega_l_test_arg, ProcOmega.proc_omega_l_rule_arg, update_proc_omega_l_rule),
    RuleWrapper("assert right", maingoaltypes, AssertRule.assert_r_test, AssertRule.assert_r_rule, AssertRule.assert_r_test_arg,
                AssertRule.assert_r_rule_arg, AssertRule.update_assert_r_rule),
    RuleWrapper("assert left", maingoaltypes, AssertRule.assert_l_test, AssertRule.assert_l_rule, AssertRule.assert_l_test_arg,
                AssertRule.assert_l_rule_arg, AssertRule.update_assert_l_rule),
    SkipLeft, SkipRight, AbortLeft, AbortRight, AtomicLeft, AtomicRight, ThrowLeft, ThrowRight,
    TryCatchLeft, TryCatchRight, SkipCallRule, IteSplitLeft, IteSplitRight,
    WhenLeftRule, WhenRightRule, WhenSplitLeftRule, WhenSplitRightRule,
    RgWeakeningRule, ApplyGivenProgramLemmaRule)

  /** The rules that hand the goal to an SMT solver. */
  val smtrules: Rulebag = {
    import kiv.smt._
    List(Z3RuleSMT, Z3RuleDebug, Z3RuleQE, CVC4RuleSMT, CVC4RuleDebug, CVC4RuleQE)
  }

  /** All bags of rules. */
  val allrulebags: List[Rulebag] = List(predlogicrules, dlrules, smtrules)

  /** The rule of this name (the first one in the bags); fails if there is none. */
  def get_rule(name: String, bags: List[Rulebag]): Rule =
    bags.iterator.flatMap(_.iterator).collectFirst { case r: Rule if r.name == name => r }.getOrElse(fail)
}
