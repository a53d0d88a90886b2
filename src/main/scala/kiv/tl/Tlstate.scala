package kiv.tl

import kiv.expr.Xov
import kiv.kivstate.Devinfo
import kiv.proof.Goalinfo
import kiv.rule.Rulearg
import kiv.simplifier.Csimprule
import kiv.util.KivType

/**
 * The state that the temporal-logic rules work on: the object under work (a Tlseq, a sequent
 * list, a match table ...), the weakening direction (0 strengthen, 1 weaken, 2 equivalence), the
 * dnf/cnf flag, the path of the rule's position, the rule argument, the simplifier rules used,
 * the goal infos, the variables of the goal and the system state. Every setter returns a new
 * state; setSt_obj may change the type of the object.
 */
case class Tlstate[A](st_obj: A,
                      st_weakenp: Int,
                      st_dnfp: Boolean,
                      st_path: List[Int],
                      st_thearg: Rulearg,
                      st_used: List[Csimprule],
                      st_infos: List[Goalinfo],
                      st_vars: List[Xov],
                      st_allvars: List[Xov],
                      st_devinfo: Devinfo) extends KivType {
  def setSt_obj[B](obj: B): Tlstate[B] =
    Tlstate(obj, st_weakenp, st_dnfp, st_path, st_thearg, st_used, st_infos, st_vars, st_allvars, st_devinfo)
  def setSt_weakenp(weakenp: Int): Tlstate[A] = copy(st_weakenp = weakenp)
  def setSt_dnfp(dnfp: Boolean): Tlstate[A] = copy(st_dnfp = dnfp)
  def setSt_path(path: List[Int]): Tlstate[A] = copy(st_path = path)
  def setSt_thearg(arg: Rulearg): Tlstate[A] = copy(st_thearg = arg)
  def setSt_used(used: List[Csimprule]): Tlstate[A] = copy(st_used = used)
  def setSt_infos(infos: List[Goalinfo]): Tlstate[A] = copy(st_infos = infos)
}

