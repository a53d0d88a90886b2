package kiv.command

import kiv.kivstate.{Devinfo, Goalstate}
import kiv.rule.{ElimRule, Equation, KivRules}
import kiv.util.Basicfuns.fail

/** The rules that the context menu of a goal offers. */
object ContextRules {

  /** Weakening of the clicked formulas (one or several). */
  val weakening: ContextFct.CtxtSubfun =
    ContextFct.crule_convert2fmaposlistarg(ContextFct.shortkivrule2crule(("weakening",
      (seq, goalinfo, devinfo, arg) =>
        KivRules.get_rule("weakening", devinfo.devinfosysinfo.allrulebags).checkArguments(seq, goalinfo, devinfo, arg))))

  /** All entries for a click: substituting and flipping equations, elimination lemmas, weakening. */
  val goal_rules: ContextFct.CtxtSubfun =
    ContextFct.csubrule_flatten(List(Equation.subst_equation_rule_test_context _,
                                     Equation.flip_equation_rule_test_context _,
                                     ElimRule.crule_apply_elim_lemma_test_context _,
                                     weakening)) _
}

trait ContextDevinfo {
  this: Devinfo =>

  /**
   * The context menu of the current goal at the clicked place (a path into the sequent: side,
   * 0, formula index, then the place inside the formula): the applicable rules are offered and
   * the chosen one is applied (then the heuristics, if on, and the tree window follow). Fails when there is no goal or no rule applies.
   */
  def openGoalPopup(shiftPressed: Boolean, ctree_path: List[Int]): Devinfo =
    context_menu(Ctxtbasicarg(ctree_path, shiftPressed))

  /** The context menu for several clicked formulas. */
  def openGoalMultiplePopup(shiftPressed: Boolean, ctree_paths: List[List[Int]]): Devinfo =
    context_menu(Ctxtmultarg(ctree_paths, shiftPressed))

  private def context_menu(arg: Ctxtarg): Devinfo = {
    if (!devinfosysinfo.sysstate.isInstanceOf[Goalstate]) fail
    ContextFct.crule_apply(ContextRules.goal_rules, devinfoseq, devinfogoalinfo, this, arg, Nil).after_user_step(devinfoctree.prems)
  }
}
