package kiv.tl

import kiv.proof.{Goalinfo, Seq}

/**
 * The temporal-logic step at the top level, as the tl rules call it after they have rewritten a
 * program formula.
 */
object TLToplevel {

  /** The goal info of a goal that is stepped: the heuristic infos of the old state go. */
  def tl_calculate_step_update(ginfo: Goalinfo): Goalinfo =
    ginfo.remove_goal_heuristic_info("tl induction").remove_goal_heuristic_info("forward")

  /**
   * Each sequent (with its goal info) splits into the case that the current state is the last one
   * and the case that a step follows, which is taken; the result holds all premises with their
   * infos.
   */
  def tl_calculate_step_fun(st: Tlstate[List[Seq]]): Tlstate[List[Seq]] =
    PrepareToplevel.seq_calc_cnf_once_fun(st)
}
