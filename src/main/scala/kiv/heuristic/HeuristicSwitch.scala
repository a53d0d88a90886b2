package kiv.heuristic

import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Seq, Treeinfo}
import kiv.rule.{KivRules, Rulearg, Testresult, Update}
import kiv.util.Basicfuns.{fail, orl, print_error_anyfail}

/** How a heuristic applies a rule to the current goal. */
object HeuristicSwitch {

  /**
   * Applies the rule of this name to the goal (seq with its info): with the argument, or asking
   * the user if there is none; with the test result the heuristic found, or the rule's own test.
   * The step is recorded under the heuristic's name. Fails if the rule does not apply.
   */
  def heu_switch(rulename: String, optarg: Option[Rulearg], opttestres: Option[Testresult], heuname: String,
                 seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo = {
    val sysinfo = devinfo.devinfosysinfo
    val rule = KivRules.get_rule(rulename, sysinfo.allrulebags)
    val testres = opttestres.getOrElse(optarg match {
      case Some(arg) => rule.checkArguments(seq, goalinfo, devinfo, arg)
      case None => rule.check(seq, goalinfo, devinfo)
    })
    if (testres.notestresp) fail
    val ruleres = optarg match {
      case Some(arg) => rule.noninteractiveApply(seq, goalinfo, testres, devinfo, arg)
      case None => rule.interactiveApply(seq, goalinfo, testres, devinfo)
    }
    val (restree, newinfos, stopbuttonpressed) =
      Update.UPDATE(heuname, ruleres, goalinfo, rule.update, sysinfo, devinfo.devinfobase)
    val newtree = orl(seq.combine(1, restree), print_error_anyfail("Combine failed in heu_switch"))
    val devinfo0 = devinfo.update_treeinfo(Treeinfo(newtree, newinfos), goalinfo.goaltreepath)
    if (stopbuttonpressed) devinfo0.update_devinfo_on_stop else devinfo0
  }
}
