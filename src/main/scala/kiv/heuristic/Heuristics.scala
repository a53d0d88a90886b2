package kiv.heuristic

import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Seq}

/**
 * The heuristics of this package by the name under which their steps are recorded, each with its
 * initialisation (none of them keeps global information) and the function that makes a step.
 */
object Heuristics {

  type Heuristic = (String, Devinfo => Devinfo, (Seq, Goalinfo, Devinfo) => Devinfo)

  private def heuristic(name: String, step: (Seq, Goalinfo, Devinfo) => Devinfo): Heuristic =
    (name, (devinfo: Devinfo) => devinfo, step)

  val all_heuristics: List[Heuristic] = List(
    heuristic("unwind", Loops.h_unwind),
    heuristic("omega", Loops.h_omega),
    heuristic("loop exit", Loops.h_loop_exit),
    heuristic("if-then-else split", CaseDistinction.h_ite_split),
    heuristic("pl case distinction", CaseDistinction.h_pl_cased),
    heuristic("dl case distinction", CaseDistinction.h_dl_cased),
    heuristic("PLUnfold", PLUnfold.h_plunfold))

  /** The heuristic of this name, if there is one. */
  def find_heuristic(name: String): Option[Heuristic] = all_heuristics.find(_._1 == name)
}
