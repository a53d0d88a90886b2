/*
 * Builds an SMT heuristic step that calls heu_switch with the given timeout and a true flag,
 * returning the updated devinfo.
 */
package kiv.smt

import kiv.heuristic.HeuristicSwitch
import kiv.kivstate.Devinfo
import kiv.proof.{Seq, Goalinfo}
import kiv.rule.Intboolarg

object Heuristic {

  def apply(timeout : Int)(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Devinfo = {
    HeuristicSwitch.heu_switch("SMT", Some(Intboolarg(timeout, true)), None, "SMT", seq, goalinfo, devinfo)
  }

}
