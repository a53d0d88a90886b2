/*
 * Unwind, omega and loop-exit heuristics that only fire on main goals. Each runs rule tests in a
 * fixed order and passes the first result not marked notestresp to HeuristicSwitch.heu_switch,
 * together with a display name and a heuristic name. When no test applies, or the goal has another
 * type, it throws Basicfuns.fail.
 */
package kiv.heuristic

import kiv.proof._
import kiv.rule._
import kiv.kivstate.Devinfo
import kiv.util.Basicfuns
//---------------------
object Loops {

  // heuristics built from the tests of rules:
  //------------------------------------------------------------

  def h_unwind(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Devinfo = {
    val goaltype = goalinfo.goaltype

    if (goaltype != Maingoaltype) throw Basicfuns.fail

    val Devinfo(devinfosysinfo, devinfobase) = devinfo

    // While unwinding is tried before loop unwinding, so a sequent where both apply is reported as
    // "while unwind right".
    val testres = WhileRules.dl_while_unw_r_test(seq, goalinfo, devinfo)
    if (!testres.notestresp) HeuristicSwitch.heu_switch("while unwind right", None, Some(testres), "unwind", seq, goalinfo, devinfo)
    else {
      val testres = LoopRules.strong_loop_unwind_r_test(seq, goalinfo, devinfo)
      if (!testres.notestresp) HeuristicSwitch.heu_switch("loop unwind right", None, Some(testres), "unwind", seq, goalinfo, devinfo)
      else throw Basicfuns.fail
    }
  }

  def h_omega(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Devinfo = {
    val goaltype = goalinfo.goaltype

    if (goaltype != Maingoaltype) throw Basicfuns.fail

    val Devinfo(devinfosysinfo, devinfobase) = devinfo

    val testres = WhileRules.omega_r_test(seq, goalinfo, devinfo)
    // Besides a positive test, omega also requires that the first succedent formula is not sdiap;
    // the test is checked first, so head is only reached once the test applied.
    if (!testres.notestresp && !seq.suc.head.sdiap) HeuristicSwitch.heu_switch("omega right", None, Some(testres), "omega", seq, goalinfo, devinfo)
      else throw Basicfuns.fail
  }

  def h_loop_exit(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Devinfo = {
    val goaltype = goalinfo.goaltype

    if (goaltype != Maingoaltype) throw Basicfuns.fail

    val Devinfo(devinfosysinfo, devinfobase) = devinfo

    val testres = LoopRules.strong_loop_exit_r_test(seq, goalinfo, devinfo)
    // The order is loop exit right, then loop exit left, then while exit right; all three report
    // the heuristic name "loop exit".
    if (!testres.notestresp) HeuristicSwitch.heu_switch("loop exit right", None, Some(testres), "loop exit", seq, goalinfo, devinfo)
    else {
      val testres = LoopRules.loop_exit_l_test(seq, goalinfo, devinfo)
      if (!testres.notestresp) HeuristicSwitch.heu_switch("loop exit left", None, Some(testres), "loop exit", seq, goalinfo, devinfo)
      else {
        val testres = WhileRules.dl_while_exit_r_test(seq, goalinfo, devinfo)
        if (!testres.notestresp) HeuristicSwitch.heu_switch("while exit right", None, Some(testres), "loop exit", seq, goalinfo, devinfo)
        else throw Basicfuns.fail
      }
    }
  }

}
