package kiv.kivstate

import kiv.command.ReplaySysteminfo
import kiv.gui.{OutputFunctions, OutputFunctionsSysteminfo}
import kiv.heuristic.Heuinfo
import kiv.lemmabase.Lemmabase
import kiv.lemmabase.LemmainfoList.toLemmainfoList
import kiv.project.{Devgraph, Unitname}
import kiv.proof._
import kiv.simplifier.{GenerateRules, RewriteFct, SeqWithFeatures}
import kiv.util.{Basicfuns, KivType, Primitive}

/**
 * The state of the unit that is worked on: its data and options, the current proof (name, kind,
 * current goal, counters, backtrack points), the heuristics, the tree windows and the status line.
 */
case class Systeminfo(sysunitname : Unitname,
                      sysstate : Sysstate,
                      prooftype : Prooftype,
                      proofname : String,
                      provedstatep : Boolean,
                      sysdatas : Datas,
                      sysoptions : Options,
                      currentgoal : Int,
                      outcurrentgoal : Int,
                      sysopengoals : Int,
                      sysproofsteps : Int,
                      proofunchangedp : Boolean,
                      basemodifiedp : Boolean,
                      // newest first: the tree, its goal infos, the theorem base and the current goal
                      sysbacktrackpoints : List[(Tree, List[Goalinfo], Lemmabase, Int)],
                      globalheuinfos : List[(String, Heuinfo)],
                      currentheuristics : List[(String, Devinfo => Devinfo, (Seq, Goalinfo, Devinfo) => Devinfo)],
                      heuristicsoffp : Boolean,
                      treewindow : Int,
                      proofwindows : List[Treewininfo],
                      sysstatustext : List[(String, String)])
  extends KivType
  with SysteminfoFctSysteminfo
  with OutputFunctionsSysteminfo
  with ReplaySysteminfo {

  def setSysdatas(x : Datas) : Systeminfo = copy(sysdatas = x)
  def setSysoptions(x : Options) : Systeminfo = copy(sysoptions = x)
  def setProofname(x : String) : Systeminfo = copy(proofname = x)
  def setCurrentgoal(x : Int) : Systeminfo = copy(currentgoal = x)
  def setOutcurrentgoal(x : Int) : Systeminfo = copy(outcurrentgoal = x)
  def setSysopengoals(x : Int) : Systeminfo = copy(sysopengoals = x)
  def setSysproofsteps(x : Int) : Systeminfo = copy(sysproofsteps = x)
  def setProofunchangedp(x : Boolean) : Systeminfo = copy(proofunchangedp = x)
  def setBasemodifiedp(x : Boolean) : Systeminfo = copy(basemodifiedp = x)
  def setGlobalheuinfos(x : List[(String, Heuinfo)]) : Systeminfo = copy(globalheuinfos = x)
  def setCurrentheuristics(x : List[(String, Devinfo => Devinfo, (Seq, Goalinfo, Devinfo) => Devinfo)]) : Systeminfo =
    copy(currentheuristics = x)
  def setHeuristicsoffp(x : Boolean) : Systeminfo = copy(heuristicsoffp = x)
  def setTreewindow(x : Int) : Systeminfo = copy(treewindow = x)
  def setProofwindows(x : List[Treewininfo]) : Systeminfo = copy(proofwindows = x)
  def setSysstatustext(x : List[(String, String)]) : Systeminfo = copy(sysstatustext = x)

  def backtrackpoints : Int = sysbacktrackpoints.length

  /** The bags of the rules that the proofs of the unit may use. */
  def allrulebags : List[kiv.rule.KivRules.Rulebag] = kiv.rule.KivRules.allrulebags

  /**
   * Asks which heuristics to use beside the fixed ones (there is no goal to look at): the names
   * of the fixed ones, then those chosen.
   */
  def select_heuristics_nogoal_xtras(fixed : List[String]) : List[String] = {
    val extras = kiv.heuristic.Heuristics.all_heuristics.map(_._1).filterNot(fixed.contains)
    fixed ::: kiv.gui.DialogFct.select_set("Heuristics", "Heuristics to use beside " + fixed.mkString(", ") + ":",
                                           extras.map(name => (name, name)))
  }

  def set_a_backtrackpoint(tree : Tree, infos : List[Goalinfo], base : Lemmabase) : Systeminfo =
    copy(sysbacktrackpoints = (tree, infos, base, currentgoal) :: sysbacktrackpoints)

  /** Fails with a message when the unit is in proved state: its theorem base may not change. */
  def check_proofstate() : Unit =
    if (provedstatep)
      Basicfuns.print_info_fail("Proved state",
        "The unit is in proved state. Leave the proved state first and retry the command.")

  /** Fails with a message while a proof is open. */
  def check_currentproof() : Unit =
    if (current_proofp)
      Basicfuns.print_info_fail("Current proof",
        "There is a current proof. Save or discard it first and retry the command.")

  /****** lemma hierarchy *******/

  def compute_lemma_hierarchy_sysinfo(base : Lemmabase) : Systeminfo =
    setSysdatas(sysdatas.copy(lemmahierarchy = base.compute_lemma_hierarchy))

  /** The lemmas that use lem_name, directly or transitively. */
  def trans_users_of(lem_name : String) : List[String] =
    sysdatas.lemmahierarchy._2.getOrElse(lem_name, Nil)

  /** The lemmas of base that are unproved or use an unproved lemma, directly or transitively. */
  def all_trans_unproved(base : Lemmabase) : List[String] = {
    val trans_pros = base.all_trans_proved_hierarchy(sysdatas.lemmahierarchy)
    base.thelemmas.map(_.lemmaname).filterNot(trans_pros.contains)
  }

  /****** simplifier rules *******/

  /**
   * Adds and removes global and local simplifier and forward rules, and adjusts the compiled
   * simplifier data to them.
   */
  def set_sysinfo_simpstuff(add_simps : List[SeqWithFeatures], del_simps : List[SeqWithFeatures],
                            add_forws : List[Seq], del_forws : List[Seq],
                            add_locsimps : List[SeqWithFeatures], del_locsimps : List[SeqWithFeatures],
                            add_locforws : List[Seq], del_locforws : List[Seq],
                            base : Lemmabase, dvg : Devgraph) : Systeminfo = {
    val datas = sysdatas
    val simps = GenerateRules.detunion_swf(add_simps, GenerateRules.detdifference_swf(datas.datacurrentsimps, del_simps))
    val forws = Primitive.detunion(add_forws, Primitive.detdifference(datas.datacurrentforwards, del_forws))
    val locsimps = GenerateRules.detunion_swf(add_locsimps, GenerateRules.detdifference_swf(datas.datacurrentlocsimps, del_locsimps))
    val locforws = Primitive.detunion(add_locforws, Primitive.detdifference(datas.datacurrentlocforwards, del_locforws))
    val datasimp = datas.datasimp.adjust_datasimpstuff(add_simps ::: add_locsimps, del_simps ::: del_locsimps,
                                                       add_forws ::: add_locforws, del_forws ::: del_locforws,
                                                       base, dvg)
    setSysdatas(datas.copy(datasimp = datasimp,
                           datacurrentsimps = simps, datacurrentforwards = forws,
                           datacurrentlocsimps = locsimps, datacurrentlocforwards = locforws))
  }

  /**
   * In a proof of a specification lemma, the local simplifier and forward rules are the theorems
   * of base marked as such that the current proof may use.
   */
  def adjust_local_sysinfo_simpstuff(base : Lemmabase, dvg : Devgraph) : Systeminfo = {
    val goodlinfos = base.thelemmas.filter_good_lemmainfos_for_current_proof(this, base)._1
    val seqlinfos = goodlinfos.filter(_.lemmagoal.seqgoalp)
    val newlocsimps = seqlinfos.filter(_.is_localsimprule).map(_.thelemmawithlocalsimpfeatures)
    val newlocforws = seqlinfos.filter(_.is_localforwardrule).map(_.thelemma)
    val curlocsimps = sysdatas.datacurrentlocsimps
    val curlocforws = sysdatas.datacurrentlocforwards
    set_sysinfo_simpstuff(Nil, Nil, Nil, Nil,
                          GenerateRules.detdifference_swf(newlocsimps, curlocsimps),
                          GenerateRules.detdifference_swf(curlocsimps, newlocsimps),
                          Primitive.detdifference(newlocforws, curlocforws),
                          Primitive.detdifference(curlocforws, newlocforws),
                          base, dvg)
  }

  /****** rewrite and unfold tables of the context rules *******/

  def compute_context_rewrite_sysinfo(base : Lemmabase, recdefs : List[kiv.lemmabase.RecDef]) : Systeminfo = {
    val specbases = sysdatas.speclemmabases
    // (uses, users) of each defined operation that the unit sees (its own and those of the used
    // specifications): the defined operations that its definition calls
    val seenrecdefs = recdefs ::: specbases.flatMap(_.speclbbases.flatMap(_.instlbrecdefs))
    val defops = seenrecdefs.map(_.defop).distinct
    val uses = defops.map(op => (op, seenrecdefs.filter(_.defop == op).flatMap(_.calledops).filter(defops.contains).distinct))
    def table(rows : List[(kiv.spec.AnyDefOp, List[kiv.spec.AnyDefOp])]) =
      scala.collection.mutable.HashMap(rows.map { case (op, ops) => (op, scala.collection.mutable.HashSet(ops : _*)) } : _*)
    setSysdatas(sysdatas.copy(rewritelemmas = RewriteFct.generate_rewrite_hashtable(base, specbases),
                              unfoldlemmas = RewriteFct.generate_unfold_hashtable(recdefs, specbases),
                              defophierarchy = (table(uses), table(defops.map(op => (op, uses.filter(_._2.contains(op)).map(_._1)))))))
  }

  def adjust_context_rewrite_sysinfo_base(old_base : Lemmabase, new_base : Lemmabase) : Systeminfo =
    setSysdatas(sysdatas.copy(rewritelemmas =
      RewriteFct.adjust_context_rewrite_hashtable_base("", "", old_base, new_base, sysdatas.rewritelemmas)))

  /****** goals *******/

  /**
   * After a rule step: the current goal stays at its number (the first new premise takes the place
   * of the refined goal) if it is an open main goal, else the next one that the heuristics
   * consider (Misc.select_goal), else the first open main goal. Premises of applied lemmas are no
   * goals: without open main goals the proof is in Nogoalstate.
   */
  def select_next_goal(tree : Tree, infos : List[Goalinfo]) : Systeminfo = {
    val good = kiv.util.Misc.select_goal((currentgoal max 1) min infos.length, infos)
    val goal = if (good > 0) good else infos.indexWhere(_.goaltype == Maingoaltype) + 1
    if (goal == 0) copy(sysstate = Nogoalstate(sysstate.cntexp), currentgoal = 0, outcurrentgoal = 0)
    else copy(sysstate = Goalstate(sysstate.cntexp), currentgoal = goal, outcurrentgoal = infos(goal - 1).goalno)
  }

  /**
   * After a rule step at the goal with path oldpath, each global heuristic info takes the step
   * (its tree and goal infos) into account.
   */
  def update_global_heuinfo(treeinfo_rulestep : Treeinfo, oldpath : Treepath) : Systeminfo =
    setGlobalheuinfos(globalheuinfos.map { case (name, heuinfo) =>
      (name, heuinfo.update_global_heuinfo(treeinfo_rulestep, oldpath)) })

  /** After the stop button: the heuristics are switched off, so that the user takes over. */
  def stop_sysinfo : Systeminfo = setHeuristicsoffp(true)

  /**
   * Shows the names of the entries of a context menu and gives the one the user chooses. A single
   * entry whose name is in dontasklist is taken without asking.
   */
  def cmenu_display_sysinfo(entries : List[(String, () => Devinfo)], dontasklist : List[String]) : (String, () => Devinfo) =
    if (entries.isEmpty) Basicfuns.fail
    else if (entries.length == 1 && dontasklist.contains(entries.head._1)) entries.head
    else {
      val (ix, _) = OutputFunctions.print_buttonlist("Context menu", "Apply which rule?", entries.map(_._1))
      entries(ix - 1)
    }
}
