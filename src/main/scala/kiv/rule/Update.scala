package kiv.rule

import kiv.heuristic.Lheuinfo
import kiv.kivstate.Systeminfo
import kiv.lemmabase.Lemmabase
import kiv.printer.Prettyprint.lformat
import kiv.proof._
import kiv.util.Primitive.Map3

/**
 * After a rule application: the infos of the new goals (through the rule's update function), their
 * simplifier and predicate-test flags, and the comment of the new node of the proof tree.
 */
object Update {

  /* The rules by how they set the simplifier and predicate-test flags of the new main goals
     (see UpdateGoalinfo.update_simpheu_and_predtest). */

  /** Rules that change no formula of predicate logic: the flags stay. */
  val unchanged_predtest_simp_list: List[String] =
    List("donot consider", "switch", "rotate", "insert proof lemma")

  /** Rules of the succedent's program: the flags are set unless the new first formula still holds a program. */
  val enable_predtest_and_simp_if_first_right_is_not_diabox_list: List[String] =
    List("assign right", "if right", "if positive right", "if negative right", "skip right", "abort right",
         "call right", "let right", "loop right", "loop unwind right", "loop exit right", "proc omega right",
         "proc fix right", "split right", "atomic right", "throw right", "try-catch right", "when right",
         "when split right", "if-then-else right", "while fix right", "while unwind right", "while exit right", "omega right", "contract call right", "assert right",
         "trace right")

  /** As above, for the antecedent. */
  val enable_predtest_and_simp_if_first_left_is_not_diabox_list: List[String] =
    List("assign left", "if left", "if positive left", "if negative left", "skip left", "abort left",
         "call left", "let left", "loop left", "loop unwind left", "loop exit left", "proc omega left",
         "proc fix left", "split left", "atomic left", "throw left", "try-catch left", "when left",
         "when split left", "if-then-else left", "while fix left", "contract call left", "assert left", "trace left")

  /** The simplifier's own result needs neither the simplifier nor the predicate test again. */
  val no_predtest_no_simp_list: List[String] = List("simplifier", "prop_simplification")

  /** Rules that only drop formulas: the sequent is no more provable than before. */
  val no_predtest_unchanged_simp_list: List[String] = List("weakening")

  /** Rules whose first premises get the simplifier but not the predicate test (by number, parallel). */
  val no_predtest_enable_simp_list: List[String] = List("cut formula")
  val no_predtest_enable_simp_nos: List[Int] = List(1)

  /** Rules after which both are used. */
  val enable_predtest_enable_simp_list: List[String] =
    List("axiom", "false left", "true right", "reflexivity right", "conjunction left", "conjunction right",
         "disjunction left", "disjunction right", "implication left", "implication right", "equivalence left",
         "equivalence right", "negation left", "negation right", "apply axiom", "apply spec-axiom", "apply elim lemma", "apply proof lemma", "apply rg lemma",
         "apply ilv rg lemma", "apply lemma", "insert spec-lemma", "insert rewrite lemma", "insert elim lemma",
         "all right", "all left", "exists right", "exists left", "choice left", "choice right", "expand left",
         "expand right", "expand tuple", "flip equation", "reduce equation", "subst equation", "insert equation",
         "case distinction", "constructor cut", "structural induction", "induction", "apply induction", "unfold", "execute while",
         "execute loop", "execute call", "establish invariant", "establish precondition", "execute always",
         "execute eventually", "abstract tlwhile left", "rg weakening",
         "rg invariant right", "decompose", "TL", "Z3", "CVC4", "smt")

  /** The heuristic infos that are kept in the comment of a node (the others hold data of the run only). */
  def comment_localheuinfos(infos: List[(String, Lheuinfo)]): List[(String, Lheuinfo)] =
    infos.filterNot(x => List("pl-simplify", "Replay", "statistic").contains(x._1))

  /** Warns if the infos of the n-th new goal, a main goal, do not fit its formulas. */
  def check_allfmainfos_goalinfo(seq: Seq, ginfo: Goalinfo, n: Int): Unit =
    if (ginfo.goaltype == Maingoaltype && (ginfo.antfmainfos.length != seq.ant.length || ginfo.sucfmainfos.length != seq.suc.length))
      println(lformat("WARNING: goal ~A has ~A/~A formula infos for ~A/~A formulas",
        n, ginfo.antfmainfos.length, ginfo.sucfmainfos.length, seq.ant.length, seq.suc.length))

  /** The extras a rule recorded in its test result. */
  private def proofextras(testres: Testresult): List[Proofextra] =
    if (testres.proofextrasp) testres.theproofextras
    else if (testres.extrasimplifierresultp) testres.simpresproofextras
    else if (testres.simplifierresultp && testres.simpresused.nonEmpty) List(Concretesimprules(testres.simpresused))
    else Nil

  /**
   * The tree of a rule application (commented with the history of the step and the goal's info),
   * the infos of its premises, and whether the stop button was pressed meanwhile. Premises whose
   * number is in nopredtest_prems get no predicate test.
   */
  def update_plus_comment(heuname: String, ruleres: Ruleresult, goalinfo: Goalinfo, nopredtest_prems: Option[List[Int]],
                          updatefun: (Tree, Goalinfo, Rulerestarg) => List[Goalinfo], sysinfo: Systeminfo,
                          base: Lemmabase, comtext: String): (Tree, List[Goalinfo], Boolean) = {
    val Ruleresult(rulename, tree, _, rulearg, _, testres) = ruleres
    val prems = tree.prems
    val infos1 = goalinfo.update_goalinfos(heuname, ruleres, updatefun, sysinfo, base)
    val infos2 = goalinfo.update_simpheu_and_predtest(infos1, prems, rulename)
    val infos3 = nopredtest_prems match {
      case Some(nos) => infos2.map(gi => if (nos.contains(gi.fromrule))
                                           gi.set_simpheupredtest_flags(kiv.heuristic.Lsimpheuinfo(gi.get_simpheuflag_goalinfo, false))
                                         else gi)
      case None => infos2
    }
    // the premises of a step are its sons: their paths go on from the goal's
    val infos4 = GoalinfoFct.update_new_goalinfos(rulename, prems, infos3)
    val infos = if (tree.seqp) infos4 else GoalinfoFct.set_treepaths_in_goalinfos(goalinfo.goaltreepath, infos4)
    Map3(check_allfmainfos_goalinfo, prems, infos, (1 to prems.length).toList)
    val restree =
      if (tree.seqp) tree
      else tree.setComment(Cosicomment(History(goalinfo.goalno, heuname, rulename, rulearg, prems.length, proofextras(testres)),
                                       goalinfo.cosicomment_info, comtext))
    (restree, infos, Thread.interrupted())
  }

  def UPDATE(heuname: String, ruleres: Ruleresult, goalinfo: Goalinfo,
             updatefun: (Tree, Goalinfo, Rulerestarg) => List[Goalinfo], sysinfo: Systeminfo,
             base: Lemmabase): (Tree, List[Goalinfo], Boolean) =
    update_plus_comment(heuname, ruleres, goalinfo, None, updatefun, sysinfo, base, "")
}
