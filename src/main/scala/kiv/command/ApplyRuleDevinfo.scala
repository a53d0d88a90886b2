package kiv.command

import kiv.heuristic.HeuristicSwitch
import kiv.kivstate.{Devinfo, Goalstate}
import kiv.proof.Seq
import kiv.util.Basicfuns.print_info_anyfail

trait ApplyRuleDevinfo {
  this: Devinfo =>

  /**
   * Applies the rule with the given argument and test result to the current goal (after a
   * backtrack point when the parameter asks for one); the step is recorded under the given
   * heuristic's name. Fails if there is no goal or the rule does not apply.
   */
  def devinput_apply_rule_arg(param: Applyrulecmdparam): Devinfo = {
    if (!devinfosysinfo.sysstate.isInstanceOf[Goalstate])
      print_info_anyfail("Apply rule", "There is no goal to apply a rule to.")
    val devinfo0 = if (param.applyrulebacktrackp) set_a_backtrackpoint_devinfo else this
    HeuristicSwitch.heu_switch(param.applyrulename, Some(param.applyrulearg), Some(param.applyruletestres),
                               param.applyruleheuname, devinfo0.devinfoseq, devinfo0.devinfogoalinfo, devinfo0)
  }

  /** The window command: a rule with its argument, chosen in a context menu or a dialog; then the heuristics, if on. */
  def ApplyRuleArg(param: Applyrulecmdparam): Devinfo =
    devinput_apply_rule_arg(param).after_user_step(devinfoctree.prems)

  /**
   * After a step of the user (the open goals before it): the heuristics, if on, on the goals it
   * leaves; then the tree window of the proof shows the result (as the options on updating it say).
   */
  def after_user_step(before: List[Seq]): Devinfo = {
    val devinfo = heuristics_after_step(before)
    devinfo.set_devinfosysinfo(
      devinfo.devinfoctree.update_tree_window(devinfo.get_unitinfo.unitinfoseqinfo, devinfo.devinfosysinfo, true, true))
  }
}
