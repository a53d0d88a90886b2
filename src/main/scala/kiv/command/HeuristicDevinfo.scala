package kiv.command

import kiv.kivstate.{Devinfo, Goalstate}
import kiv.printer.Prettyprint.lformat
import kiv.proof.{Goalinfo, Maingoaltype, Seq}
import kiv.util.Basicfuns.{orl, print_info_anyfail}

trait HeuristicDevinfo {
  this: Devinfo =>

  /**
   * Selects the heuristics of these names (in this order) and switches them off or on as optoffp
   * says (None keeps the switch). Each selected heuristic is initialised; when they are on, they
   * run on the open goals (and the tree window follows). A name is found among the current
   * heuristics and the replay heuristic.
   */
  def devinput_heuristic_arg(heunames: List[String], optoffp: Option[Boolean]): Devinfo = {
    val sysinfo = devinfosysinfo
    val known = sysinfo.currentheuristics ::: Replay.replay_heuristic ::: kiv.heuristic.Heuristics.all_heuristics
    val heus = heunames.map(name => known.find(_._1 == name).getOrElse(
      print_info_anyfail("Heuristics", lformat("There is no heuristic ~A.", name))))
    val offp = optoffp.getOrElse(sysinfo.heuristicsoffp)
    val devinfo1 = set_devinfosysinfo(sysinfo.heuristics_set(offp, heus))
    val devinfo2 = heus.foldLeft(devinfo1)((devinfo, heu) => heu._2(devinfo))
    if (offp) devinfo2 else devinfo2.after_user_step(Nil)
  }

  /**
   * Runs the current heuristics while they are on: on the first open goal that not every heuristic
   * has failed on, the first heuristic that applies makes a step. It ends when the heuristics are
   * switched off (the stop button) or no heuristic applies to any open goal. A step that changes
   * nothing (tree, goal infos and heuristics stay) counts as not applied.
   */
  def run_heuristics: Devinfo = run_heuristics_except(Nil)

  /**
   * Runs the current heuristics, as run_heuristics does, on the open goals but those among the
   * sequents of except (the goals that were open before a step: it runs on the goals it leaves).
   */
  def run_heuristics_except(except: List[Seq]): Devinfo = {
    var devinfo: Devinfo = this
    var failed: List[Seq] = except
    var done = false
    while (!done) {
      val sysinfo = devinfo.devinfosysinfo
      val unitinfo = devinfo.get_unitinfo
      val infos = unitinfo.unitinfoseqinfo
      val prems = unitinfo.unitinfoctree.prems
      val goal = infos.indices.indexWhere(i => infos(i).goaltype == Maingoaltype && !failed.contains(prems(i))) + 1
      if (sysinfo.heuristics_disabledp || !sysinfo.sysstate.isInstanceOf[Goalstate] || goal == 0) done = true
      else {
        val info = infos(goal - 1)
        val seq = unitinfo.unitinfoctree.prem(goal)
        val devinfo0 = devinfo.set_devinfosysinfo(sysinfo.setCurrentgoal(goal).setOutcurrentgoal(info.goalno))
        val heus = sysinfo.currentheuristics
        def first(rest: List[(String, Devinfo => Devinfo, (Seq, Goalinfo, Devinfo) => Devinfo)]): Option[Devinfo] =
          rest match {
            case Nil => None
            case heu :: more => orl[Option[Devinfo]](Some(heu._3(seq, info, devinfo0)), first(more))
          }
        first(heus) match {
          case Some(next) if !(next.get_unitinfo.unitinfoctree eq unitinfo.unitinfoctree) ||
                             next.get_unitinfo.unitinfoseqinfo != infos ||
                             next.devinfosysinfo.currentheuristics.map(_._1) != heus.map(_._1) =>
            devinfo = next
          case _ =>
            failed = seq :: failed
        }
      }
    }
    devinfo
  }

  /** After a step of the user (the open goals before it): the heuristics, if they are on, on the goals it leaves. */
  def heuristics_after_step(before: List[Seq]): Devinfo =
    if (devinfosysinfo.heuristics_enabledp) run_heuristics_except(before) else this
}
