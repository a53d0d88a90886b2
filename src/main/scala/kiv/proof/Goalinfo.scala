package kiv.proof

import kiv.heuristic.{Lheuinfo, Lsimpheuinfo}
import kiv.printer.Prettyprint
import kiv.proofreuse.Fmaidentifier
import kiv.rule.{Fmapos, UpdateFunctionsGoalinfo, UpdateGoalinfo}
import kiv.util.{Basicfuns, KivType, ListFct}

/**
 * What the system knows about a goal (a premise) of a proof beyond its sequent:
 *  - goaltypeinfo: what the goal stands for; its goal type is the one of this info (a main
 *    goal, or a goal closed by a lemma),
 *  - goalno: the number of the goal among the goals of the proof,
 *  - fromrule: the number of the premise of the rule application that made the goal (0 before
 *    the goals of a rule application are numbered),
 *  - goaltreepath: the path of the goal in the proof tree,
 *  - maxfmaiden: the next free formula identifier,
 *  - antfmainfos, sucfmainfos: the infos of the antecedent and succedent formulas, in the order
 *    of the formulas; in a main goal with an induction hypothesis the hypothesis is the last of
 *    the antecedent formulas with an info,
 *  - indhypinfos: the infos of the induction hypothesis (none if the goal has none),
 *  - appliedindhypp: whether the induction hypothesis was applied,
 *  - donotconsiderp: whether the heuristics leave the goal alone,
 *  - localheuinfos: the heuristic infos of the goal, by name.
 * Immutable; every setter returns a modified copy.
 */
case class Goalinfo(goaltypeinfo : Goaltypeinfo,
                    goalno : Int,
                    fromrule : Int,
                    goaltreepath : Treepath,
                    maxfmaiden : Int,
                    antfmainfos : List[Fmainfo0],
                    sucfmainfos : List[Fmainfo0],
                    indhypinfos : List[Any],
                    appliedindhypp : Boolean,
                    donotconsiderp : Boolean,
                    localheuinfos : List[(String, Lheuinfo)]) extends KivType with UpdateGoalinfo with UpdateFunctionsGoalinfo {

  def goaltype : Goaltype = goaltypeinfo.goaltype

  def setGoaltypeinfo(x : Goaltypeinfo) : Goalinfo = copy(goaltypeinfo = x)
  def setGoalno(x : Int) : Goalinfo = copy(goalno = x)
  def setFromrule(x : Int) : Goalinfo = copy(fromrule = x)
  def setGoaltreepath(x : Treepath) : Goalinfo = copy(goaltreepath = x)
  def setMaxfmaiden(x : Int) : Goalinfo = copy(maxfmaiden = x)
  def setAntfmainfos(x : List[Fmainfo0]) : Goalinfo = copy(antfmainfos = x)
  def setSucfmainfos(x : List[Fmainfo0]) : Goalinfo = copy(sucfmainfos = x)
  def setIndhypinfos(x : List[Any]) : Goalinfo = copy(indhypinfos = x)
  def setAppliedindhypp(x : Boolean) : Goalinfo = copy(appliedindhypp = x)
  def setDonotconsiderp(x : Boolean) : Goalinfo = copy(donotconsiderp = x)
  def setLocalheuinfos(x : List[(String, Lheuinfo)]) : Goalinfo = copy(localheuinfos = x)

  /** Whether the goal has an induction hypothesis. */
  def indhypp : Boolean = indhypinfos.nonEmpty

  /** The number of the main antecedent formulas, those with an info except the induction hypothesis. */
  def antmainfmano : Int = antfmainfos.length - (if (indhypp) 1 else 0)

  /** The number of the main succedent formulas. */
  def sucmainfmano : Int = sucfmainfos.length

  /* formula infos */

  def del_antfmainfos : Goalinfo = setAntfmainfos(Nil)

  /** Moves the info of the formula at fmapos to the front of its side. */
  def rotate_fmapos(fmapos : Fmapos) : Goalinfo = rotate_info(List(fmapos))

  def inc_maxfmaiden : Goalinfo = setMaxfmaiden(maxfmaiden + 1)

  /** Adds the info of a new first antecedent formula. */
  def add_antfmainfo(finfo : Fmainfo0) : Goalinfo = setAntfmainfos(finfo :: antfmainfos)

  /** Adds the info of a new first succedent formula. */
  def add_sucfmainfo(finfo : Fmainfo0) : Goalinfo = setSucfmainfos(finfo :: sucfmainfos)

  /** Adds the info of a new last antecedent formula. */
  def add_antfmainfo_end(finfo : Fmainfo0) : Goalinfo = setAntfmainfos(antfmainfos :+ finfo)

  /** Replaces the info of the first antecedent formula. */
  def subst_antfmainfo(finfo : Fmainfo0) : Goalinfo = setAntfmainfos(finfo :: antfmainfos.tail)

  /** Replaces the info of the first succedent formula. */
  def subst_sucfmainfo(finfo : Fmainfo0) : Goalinfo = setSucfmainfos(finfo :: sucfmainfos.tail)

  /** Adds an info with a fresh identifier for a new first antecedent formula. */
  def add_new_ant_finfo : Goalinfo =
    inc_maxfmaiden.add_antfmainfo(Fmainfo.default_fmainfo(true).setFmaid(Fmaidentifier.new_fmaid(maxfmaiden)))

  /** Adds an info with a fresh identifier for a new first succedent formula. */
  def add_new_suc_finfo : Goalinfo =
    inc_maxfmaiden.add_sucfmainfo(Fmainfo.default_fmainfo(false).setFmaid(Fmaidentifier.new_fmaid(maxfmaiden)))

  def add_new_ant_finfos(no : Int) : Goalinfo =
    if (no <= 0) this else add_new_ant_finfo.add_new_ant_finfos(no - 1)

  def add_new_suc_finfos(no : Int) : Goalinfo =
    if (no <= 0) this else add_new_suc_finfo.add_new_suc_finfos(no - 1)

  /** Moves the infos of the formulas at the positions to the front, as the rotate rule does with the formulas. */
  def rotate_info(fmaposses : List[Fmapos]) : Goalinfo = {
    val (antinfos, sucinfos) = ListFct.rotate_fmaposlist(fmaposses, antfmainfos, sucfmainfos)
    setAntfmainfos(antinfos).setSucfmainfos(sucinfos)
  }

  /**
   * ginfo with the goal type, number, rule premise, tree path and heuristic infos of this goal;
   * its formula infos stay.
   */
  def copy_goalinfo(ginfo : Goalinfo) : Goalinfo =
    ginfo.copy(goaltypeinfo = goaltypeinfo, goalno = goalno, fromrule = fromrule,
               goaltreepath = goaltreepath, localheuinfos = localheuinfos)

  /** The goal info as it is before a rule is applied to the goal: its premises are not numbered yet. */
  def set_initial_goalinfo() : Goalinfo = setFromrule(0)

  /* heuristic infos */

  /** The heuristic info of this name; fails if there is none. */
  def get_goal_heuristic_info[A <: Lheuinfo](name : String) : Lheuinfo =
    localheuinfos.find(_._1 == name) match {
      case Some((_, info)) => info
      case None => Basicfuns.fail
    }

  def set_goal_heuristic_info(name : String, info : Lheuinfo) : Goalinfo =
    setLocalheuinfos(ListFct.set_assoc(name, info, localheuinfos))

  def remove_goal_heuristic_info(name : String) : Goalinfo =
    setLocalheuinfos(localheuinfos.filterNot(_._1 == name))

  def remove_statistic_lheuinfo : Goalinfo = remove_goal_heuristic_info("statistic")

  /** Sets whether the simplifier and the predicate test are to be applied to the goal. */
  def set_simpheupredtest_flags(flags : Lsimpheuinfo) : Goalinfo = set_goal_heuristic_info("simplifier", flags)

  /** Whether the simplifier is to be applied to the goal; so it is unless set otherwise. */
  def get_simpheuflag_goalinfo : Boolean =
    localheuinfos.collectFirst { case ("simplifier", Lsimpheuinfo(simpflag, _)) => simpflag }.getOrElse(true)

  /** Whether the predicate test is to be applied to the goal; so it is unless set otherwise. */
  def get_predtestflag_goalinfo : Boolean =
    localheuinfos.collectFirst { case ("simplifier", Lsimpheuinfo(_, predtestflag)) => predtestflag }.getOrElse(true)

  def pp_goalinfo : String =
    Prettyprint.lformat("goal type:        ~A~%goal number:      ~A~%from rule:        ~A~%tree path:        ~A~%max. fma. ident.: ~A~%antecedent infos: ~{~A~}~%succedent infos:  ~{~A~}~%ind. hypothesis:  ~A~%applied ind.hyp.: ~A~%do not consider:  ~A~%heuristic infos:  ~{~A~^, ~}~%",
      goaltypeinfo, goalno, fromrule, goaltreepath.thetreepath, maxfmaiden,
      antfmainfos.map(_.print_finfo), sucfmainfos.map(_.print_finfo), indhypp, appliedindhypp, donotconsiderp,
      localheuinfos.map(_._1))
}

object Goalinfo {
  /** The info of a new main goal without formula infos. */
  def default_goalinfo() : Goalinfo =
    Goalinfo(Maingoaltypeinfo, 0, 0, Treepath(Nil), 1, Nil, Nil, Nil, false, false, Nil)

  /** The info of a goal closed by the lemma of this name. */
  def lemma_goalinfo(name : String) : Goalinfo = default_goalinfo().setGoaltypeinfo(Lemmagoaltypeinfo(name))

  /** The info of a goal closed by the lemma of this name used as a local simplifier rule. */
  def localsimp_goalinfo(name : String) : Goalinfo = default_goalinfo().setGoaltypeinfo(Localsimptypeinfo(name))

  /** The info of a goal closed by a lemma of a used specification. */
  def speclemma_goalinfo(gti : Goaltypeinfo) : Goalinfo = default_goalinfo().setGoaltypeinfo(gti)

  /** The info of a goal closed by the proof lemma at this tree path. */
  def prooflemma_goalinfo(path : List[Int]) : Goalinfo = default_goalinfo().setGoaltypeinfo(Prooflemmagoaltypeinfo(path))
}
