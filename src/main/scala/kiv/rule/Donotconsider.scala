/*
 * Supplies the applicability tests and the rule for the "donot consider" step. Both tests accept
 * only main goals.
 */
package kiv.rule

import kiv.kivstate.Devinfo
import kiv.proof._

// donotconsider special rule
object Donotconsider {
  // test rd.
  def donot_consider_test[A](seq : A, info : Goalinfo, devinfo : Devinfo) : Testresult = {
    val gty = info.goaltype
    val devinfosysinfo = devinfo.devinfosysinfo
    val res = gty == Maingoaltype
    val res2 = devinfo.is_counterexample_proof
    // Besides being a main goal, the proof must be a counterexample proof.
    if (res && res2) Oktestres else Notestres
  }

  // test rd.
  def donot_consider_test_arg[A, B, C](seq : A, info : Goalinfo, devinfo : B, arg : C) : Testresult = {
    val gty = info.goaltype
    // This variant ignores the dev info and instead requires the goal info to pass is_good_goal.
    val res = kiv.util.Misc.is_good_goal(info) && gty == Maingoaltype
    if (res) Oktestres else Notestres
  }

  def donot_consider_rule_arg[A, B, C](seq: Seq, goalinfo : A, testres : B, devinfo : C, arg : Rulearg) : Ruleresult =
    // The result carries the same sequent, the given argument, an empty restarg and empty proof
    // extras.
    Ruleresult("donot consider", seq, Refineredtype, arg, Emptyrestarg, Proofextras(List()))

  def donot_consider_rule[A, B, C](seq: Seq, goalinfo : A, testres : B, devinfo : C) : Ruleresult =
    donot_consider_rule_arg(seq, goalinfo,testres,devinfo,Emptyarg)

}
