package kiv.proofreuse

import kiv.expr.{Expr, Xov}
import kiv.heuristic.Replayheuinfo
import kiv.kivstate.{Devinfo, Options, Systeminfo}
import kiv.proof.{Goalinfo, History, Seq, Tree, Treepath}
import kiv.rule._
import kiv.spec.Morphism
import kiv.util.Basicfuns.orl

/**
 * How one step of an old proof is replayed on a new goal: the old rule argument is adjusted to
 * the new goal (variables renamed, formula positions found again) and the rule is applied. The
 * message of the result says what happened: param_no_message (the rule was applied), a leave-out
 * message (the goal is already what the old step gave, so the step is left out) or a give-up
 * message (the step cannot be replayed; with param_replay_later it is tried once more later).
 */
object ReplayAdjust {

  val param_no_message = ""
  val param_left_out = "Step left out: the goal is already the old premise.~*"
  val param_replay_later = "Rule application failed; replay later.~*"
  val param_rule_unknown = "The rule is unknown.~*"
  val param_formula_not_found = "Found no formula for the rule argument.~*"
  val param_rule_not_applicable = "The rule is not applicable.~*"

  def leave_out_message(mess: String): Boolean = mess == param_left_out

  def giveup_message(mess: String): Boolean =
    mess == param_replay_later || mess == param_rule_unknown || mess == param_formula_not_found ||
      mess == param_rule_not_applicable

  /** The old formula at fpos, renamed to the new variables. */
  private def old_formula(oldconcl: Seq, fpos: Fmapos, optren: Option[(List[Xov], List[Xov])]): Expr = {
    val phi = oldconcl.select_fpos(fpos)
    optren match {
      case Some((oldvs, newvs)) => phi.repl_adjust(oldvs, newvs, true)
      case None => phi
    }
  }

  /**
   * The position of the old formula in the new sequent, on the same side: the same formula, else
   * one almost equal to it, else one equal up to renaming; the old position is preferred.
   */
  def adjust_fmapos(oldconcl: Seq, seq: Seq, fpos: Fmapos, optren: Option[(List[Xov], List[Xov])]): Option[Fmapos] = {
    val phi = old_formula(oldconcl, fpos, optren)
    val fmas = if (fpos.theloc.leftlocp) seq.ant else seq.suc
    val candidates = fmas.zipWithIndex
    val samepos = candidates.filter(_._2 == fpos.thepos - 1)
    val tests: List[Expr => Boolean] =
      List(_ == phi, _.almost_equal_fma(phi), _.equal_mod_renaming(phi))
    tests.iterator.map(test => (samepos ::: candidates).find(x => test(x._1)))
         .collectFirst { case Some((_, ix)) => Fmapos(fpos.theloc, ix + 1) }
  }

  /** The old rule argument for the new goal: variables renamed, formula positions found again. */
  def adjust_rulearg(arg: Rulearg, oldconcl: Seq, seq: Seq, optren: Option[(List[Xov], List[Xov])]): Option[Rulearg] = {
    val renamed = optren match {
      case Some((oldvs, newvs)) => arg.adjust_renaming_rulearg(oldvs, newvs, Some((seq.vars, seq.allvars)))
      case None => arg
    }
    renamed match {
      case Fmaposarg(fpos) => adjust_fmapos(oldconcl, seq, fpos, optren).map(Fmaposarg(_))
      case Fmaposlistarg(fposses) =>
        val newfposses = fposses.map(adjust_fmapos(oldconcl, seq, _, optren))
        if (newfposses.forall(_.isDefined)) Some(Fmaposlistarg(newfposses.map(_.get))) else None
      case other => Some(other)
    }
  }

  /**
   * Replays the old step (its history hist, at old_tree) on the goal seq. Gives the rule's result,
   * the message, a text for the replay protocol and the system info after the step.
   */
  def adjust_apply_rule_on_goal(hist: History, seq: Seq, goalinfo: Goalinfo, old_tree: Tree, old_treepath: Treepath,
                                optren: Option[(List[Xov], List[Xov])], oldinfo: Goalinfo, devinfo: Devinfo,
                                all_rules: List[KivRules.Rulebag], options: Options, global_heu_info: Replayheuinfo,
                                old_infos_split: List[List[Goalinfo]], optmorphism: Option[Morphism])
      : (Ruleresult, String, String, Systeminfo) = {
    val sysinfo = devinfo.devinfosysinfo
    val rule_name = hist.histrulename
    val oldconcl = old_tree.concl
    def giveup(mess: String): (Ruleresult, String, String, Systeminfo) =
      (Ruleresult(rule_name, seq, Adjustredtype, hist.histrulearg, Emptyrestarg, Notestres), mess, rule_name, sysinfo)
    val old_prems = old_tree.subtr
    if (old_prems.length == 1 && !old_prems.head.seqp && seq.almost_equal_seq(old_prems.head.concl) &&
        !seq.almost_equal_seq(oldconcl))
      (Ruleresult(rule_name, seq, Adjustredtype, hist.histrulearg, Emptyrestarg, Oktestres), param_left_out, rule_name, sysinfo)
    else orl({
      val rule = KivRules.get_rule(rule_name, all_rules)
      adjust_rulearg(hist.histrulearg, oldconcl, seq, optren) match {
        case None => giveup(param_formula_not_found)
        case Some(arg) =>
          val testres = orl(rule.checkArguments(seq, goalinfo, devinfo, arg), Notestres)
          if (testres.notestresp) giveup(param_rule_not_applicable)
          else orl((rule.noninteractiveApply(seq, goalinfo, testres, devinfo, arg), param_no_message, rule_name, sysinfo),
                   giveup(param_replay_later))
      }
    }, giveup(param_rule_unknown))
  }

  /**
   * The new goals of a step of a pattern heuristic take over the heuristic infos of the old goals
   * at the same position that they do not have (the replay info is kept apart).
   */
  def update_patterns_heuinfos(seq: Seq, old_stepinfos: List[Goalinfo], new_infos: List[Goalinfo], oldinfo: Goalinfo,
                               devinfo: Devinfo): List[Goalinfo] =
    new_infos.zipWithIndex.map { case (newinfo, ix) =>
      if (ix >= old_stepinfos.length) newinfo
      else old_stepinfos(ix).localheuinfos.foldLeft(newinfo) { case (info, (name, lheuinfo)) =>
        if (name == "Replay" || info.localheuinfos.exists(_._1 == name)) info
        else info.set_goal_heuristic_info(name, lheuinfo)
      }
    }
}
