package kiv.rule

import kiv.fileio.Directory
import kiv.heuristic.{HeuristicSwitch, PatternEntries}
import kiv.kivstate.{Datas, Devinfo, Goalstate, Options, Predlogiclemmapt, Systeminfo, Unitinfo}
import kiv.lemmabase.{Lemmabase, Lemmainfo, Seqgoal}
import kiv.lemmabase.LemmainfoList.toLemmainfoList
import kiv.parser.Parse
import kiv.project.{Devgraph, Specname}
import kiv.proof.{GoalinfoFct, Treeinfo}
import kiv.signature.{DefNewSig, GlobalSig}
import kiv.simplifier.Datasimpstuff
import kiv.spec.Spec
import scala.collection.mutable.HashMap

/**
 * Test support: the unit of a parsed data specification of natural numbers (its axioms in the
 * theorem base, those that rewrite marked as local simplifier rules) with a proof of one goal,
 * as opening a unit and beginning a proof leave the state.
 */
object TestGoal {
  val spec = Parse.parse_spec("data specification\n  nat = zero | succ(pred : nat);\n  variables n, m, k : nat;\nend data specification\n", "nat", Nil)

  def fma(str: String) = { DefNewSig.setcurrentsig(spec.specsignature); Parse.parse_expr(str, Nil, GlobalSig.readcurrentsig) }

  /**
   * The state with a proof whose only goal is the sequent, in the unit of the specification; the
   * theorems (name, sequent, simplifier feature) are added to its base.
   */
  def goal(str: String, lemmas: List[(String, String, String)] = Nil, spec: Spec = spec): Devinfo = {
    DefNewSig.setcurrentsig(spec.specsignature)
    val seq = Parse.parse_seq(str, Nil, GlobalSig.readcurrentsig)
    val un = Specname(spec.specname)
    val axioms = spec.get_all_axiom_linfos_spec(true)
    val base0 = Lemmabase.default_lemmabase.add_some_linfos_fast_nocheck(axioms ::: lemmas.map { case (name, lemma, feature) =>
      Lemmainfo.null_lemmainfo().copy(lemmaname = name, lemmagoal = Seqgoal(Parse.parse_seq(lemma, Nil, GlobalSig.readcurrentsig)),
                                      simpfeatures = List(feature)) })
    val base = base0.copy(thelemmas = base0.thelemmas.mark_simprules(true, true,
      axioms.filter(l => l.lemmagoal.seqgoalp && !List("case-nat", "elim-succ").contains(l.lemmaname))))
    val datas = Datas(spec.specname, Directory.null_directory, Directory.null_directory, spec, Nil, Datasimpstuff.datanosimp,
      Nil, Nil, Nil, Nil, Nil, Nil, (HashMap(), HashMap()), (HashMap(), HashMap()), HashMap(), HashMap(),
      PatternEntries(Nil), Nil, Nil, Nil)
    val sysinfo = Systeminfo(un, Goalstate(false), Predlogiclemmapt, "goal", false, datas, Options.default_options,
      1, 1, 1, 0, true, false, Nil, Nil, Nil, true, 0, Nil, Nil)
      .adjust_local_sysinfo_simpstuff(base, Devgraph.default_devgraph)
    val unitinfo = Unitinfo(un, sysinfo, base, Treeinfo(seq, List(GoalinfoFct.init_new_maininfo(seq.ant.length, 0, seq.suc.length))),
      spec.specsignature.toCurrentsigWithKeep, Nil)
    Devinfo.default_devinfo("test").copy(devinfounits = List(unitinfo), currentUnit = Some(un), devinfoswitchwindowsp = false)
  }

  /** The rule applied with the argument to the current goal, as the proof commands apply it. */
  def apply(devinfo: Devinfo, rule: String, arg: Rulearg): Devinfo =
    HeuristicSwitch.heu_switch(rule, Some(arg), None, "test", devinfo.devinfoseq, devinfo.devinfogoalinfo, devinfo)

  /** The open premises of the proof, printed. */
  def prems(devinfo: Devinfo): List[String] = devinfo.devinfoctree.prems.map(kiv.printer.Prettyprint.xpp(_))

  def L(n: Int) = Fmapos(Leftloc, n)
  def R(n: Int) = Fmapos(Rightloc, n)
}
