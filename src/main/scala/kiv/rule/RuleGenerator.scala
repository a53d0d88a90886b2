package kiv.rule

import kiv.expr.{Expr, Xov}
import kiv.kivstate.{Devinfo, Unitinfo}
import kiv.proof.{Goalinfo, Seq, Text, Tree, TreeConstrs}
import kiv.simplifier.{Forwardsimpinfo, PLSimplifier}
import kiv.util.Basicfuns.{fail, orl}

/**
 * Builds the test, rule and update functions of the rules that work on one formula of the
 * sequent. A rule's premises hold the new formulas at the front of the formula's side, and its
 * rest argument is the formula's position, so generic_update_fun moves that formula's info to the
 * front as well.
 */
object RuleGenerator {

  type RuleArgFun = (Seq, Goalinfo, Testresult, Devinfo, Rulearg) => Ruleresult

  private def fmas_of(loc: Fmaloc, seq: Seq): List[Expr] = if (loc.leftlocp) seq.ant else seq.suc

  /** The sequent with phi put first on the side loc of restseq. */
  private def add_fma(loc: Fmaloc, phi: Expr, restseq: Seq): Seq =
    if (loc.leftlocp) Seq(phi :: restseq.ant, restseq.suc) else Seq(restseq.ant, phi :: restseq.suc)

  /** The 1-based positions on side loc whose formula satisfies pred; a failing pred counts as false. */
  private def good_positions(loc: Fmaloc, seq: Seq, pred: Expr => Boolean): List[Int] =
    fmas_of(loc, seq).zipWithIndex.collect { case (phi, i) if orl(pred(phi), false) => i + 1 }

  /** The position the argument names, which must lie on side loc of the sequent. */
  def getFmaPos(loc: Fmaloc, rulearg: Rulearg): Fmapos = {
    val fpos = rulearg.arg_fmapos
    if (fpos.theloc != loc) fail
    fpos
  }

  private def arg_fma(loc: Fmaloc, seq: Seq, arg: Rulearg): Option[Expr] =
    orl({
      val fpos = getFmaPos(loc, arg)
      val fmas = fmas_of(loc, seq)
      if (fpos.thepos >= 1 && fpos.thepos <= fmas.length) Some(fmas(fpos.thepos - 1)) else None
    }, None)

  /* tests */

  def gen_test(loc: Fmaloc)(pred: (Expr, Devinfo) => Boolean)(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    if (good_positions(loc, seq, pred(_, devinfo)).nonEmpty) Oktestres else Notestres

  def gen_test_arg(loc: Fmaloc)(pred: (Expr, Devinfo) => Boolean)(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    arg_fma(loc, seq, arg) match {
      case Some(phi) if orl(pred(phi, devinfo), false) => Oktestres
      case _ => Notestres
    }

  def gen_test_right(pred: (Expr, Devinfo) => Boolean)(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    gen_test(Rightloc)(pred)(seq, goalinfo, devinfo)
  def gen_test_left(pred: (Expr, Devinfo) => Boolean)(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    gen_test(Leftloc)(pred)(seq, goalinfo, devinfo)
  /** Either side: the predicate also gets the side of the formula. */
  def gen_test_both(pred: (Fmaloc, Expr, Devinfo) => Boolean)(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    if (gen_test_right(pred(Rightloc, _, _))(seq, goalinfo, devinfo) == Oktestres) Oktestres
    else gen_test_left(pred(Leftloc, _, _))(seq, goalinfo, devinfo)

  def gen_test_arg_right(pred: (Expr, Devinfo) => Boolean)(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    gen_test_arg(Rightloc)(pred)(seq, goalinfo, devinfo, arg)
  def gen_test_arg_left(pred: (Expr, Devinfo) => Boolean)(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    gen_test_arg(Leftloc)(pred)(seq, goalinfo, devinfo, arg)
  def gen_test_arg_both(pred: (Fmaloc, Expr, Devinfo) => Boolean)(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    orl({val loc = arg.arg_fmapos.theloc
         gen_test_arg(loc)(pred(loc, _, _))(seq, goalinfo, devinfo, arg)}, Notestres)

  /** Tests whose predicate gives the test result itself (Notestres or a failure: not applicable). */
  private def testres_of(pred: (Expr, Seq, Goalinfo, Devinfo) => Testresult, phi: Expr, seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    orl(pred(phi, seq, goalinfo, devinfo), Notestres)

  def gen_test_testres(loc: Fmaloc)(pred: (Expr, Seq, Goalinfo, Devinfo) => Testresult)(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    fmas_of(loc, seq).iterator.map(testres_of(pred, _, seq, goalinfo, devinfo)).find(!_.notestresp).getOrElse(Notestres)

  def gen_test_arg_testres(loc: Fmaloc)(pred: (Expr, Seq, Goalinfo, Devinfo) => Testresult)(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    arg_fma(loc, seq, arg) match {
      case Some(phi) => testres_of(pred, phi, seq, goalinfo, devinfo)
      case None => Notestres
    }

  def gen_test_right_testres(pred: (Expr, Seq, Goalinfo, Devinfo) => Testresult)(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    gen_test_testres(Rightloc)(pred)(seq, goalinfo, devinfo)
  def gen_test_left_testres(pred: (Expr, Seq, Goalinfo, Devinfo) => Testresult)(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    gen_test_testres(Leftloc)(pred)(seq, goalinfo, devinfo)
  def gen_test_arg_right_testres(pred: (Expr, Seq, Goalinfo, Devinfo) => Testresult)(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    gen_test_arg_testres(Rightloc)(pred)(seq, goalinfo, devinfo, arg)
  def gen_test_arg_left_testres(pred: (Expr, Seq, Goalinfo, Devinfo) => Testresult)(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    gen_test_arg_testres(Leftloc)(pred)(seq, goalinfo, devinfo, arg)

  /** Tests whose predicate also gets the side of the formula. */
  def gen_test_both_ext(pred: (Fmaloc, Expr, Seq, Goalinfo, Devinfo) => Testresult)(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = {
    val res = gen_test_testres(Rightloc)(pred(Rightloc, _, _, _, _))(seq, goalinfo, devinfo)
    if (!res.notestresp) res else gen_test_testres(Leftloc)(pred(Leftloc, _, _, _, _))(seq, goalinfo, devinfo)
  }
  def gen_test_arg_both_ext(pred: (Fmaloc, Expr, Seq, Goalinfo, Devinfo) => Testresult)(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    orl({val loc = arg.arg_fmapos.theloc
         gen_test_arg_testres(loc)(pred(loc, _, _, _, _))(seq, goalinfo, devinfo, arg)}, Notestres)

  /** Tests over both sides with a predicate that reads the unit (e.g. for equations). */
  def generic_test(pred: (Expr, Unitinfo) => Boolean, seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = {
    val unitinfo = devinfo.get_unitinfo
    if ((seq.ant ++ seq.suc).exists(phi => orl(pred(phi, unitinfo), false))) Oktestres else Notestres
  }
  def generic_test_arg(pred: (Expr, Unitinfo) => Boolean, seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    orl({val fpos = arg.arg_fmapos
         arg_fma(fpos.theloc, seq, arg) match {
           case Some(phi) if pred(phi, devinfo.get_unitinfo) => Oktestres
           case _ => Notestres
         }}, Notestres)

  /**
   * Whether the sequent implies phi by the simplifier: the simplifier result (with the rules it
   * used) if it does, else a failure.
   */
  def logic_test_uniform(phi: Expr, seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, dlprogp: Boolean): Testresult = {
    val sysinfo = devinfo.devinfosysinfo
    val simpstuff = sysinfo.sysdatas.datasimp
    PLSimplifier.testSeqImpliesPhi(seq, phi, simpstuff, sysinfo.sysoptions,
      Forwardsimpinfo(simpstuff.forwardrules, List()), dlprogp)
  }

  /* rules with an argument */

  /** One premise for each new formula, which replaces the formula at the position of the argument. */
  def gen_rule_arg_nosplit(loc: Fmaloc, rulename: String, modifyfun: (Expr, Seq, Devinfo) => List[Expr])
                          (seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {
    val fpos = getFmaPos(loc, arg)
    val phi = seq.select_fpos(fpos)
    val restseq = seq.remove_fpos(fpos)
    val prems = modifyfun(phi, restseq, devinfo).map(add_fma(loc, _, restseq))
    Ruleresult(rulename, TreeConstrs.mkvtree(seq, prems, Text(rulename)), Refineredtype, arg, Fmaposrestarg(fpos), testres)
  }

  def gen_r_rule_arg_nosplit(rulename: String, modifyfun: (Expr, Seq, Devinfo) => List[Expr])
                            (seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
    gen_rule_arg_nosplit(Rightloc, rulename, modifyfun)(seq, goalinfo, testres, devinfo, arg)

  def gen_l_rule_arg_nosplit(rulename: String, modifyfun: (Expr, Seq, Devinfo) => List[Expr])
                            (seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
    gen_rule_arg_nosplit(Leftloc, rulename, modifyfun)(seq, goalinfo, testres, devinfo, arg)

  /**
   * As gen_rule_arg_nosplit, for rules that rename variables (old to new) in the new formula; the
   * renaming of the first premise is kept in the rest argument for the old state variables.
   */
  def gen_rule_rename_arg(loc: Fmaloc, rulename: String, modifyfun: (Expr, Seq, Devinfo) => List[(Expr, List[Xov], List[Xov])])
                         (seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {
    val fpos = getFmaPos(loc, arg)
    val phi = seq.select_fpos(fpos)
    val restseq = seq.remove_fpos(fpos)
    val results = modifyfun(phi, restseq, devinfo)
    val prems = results.map(res => add_fma(loc, res._1, restseq))
    val renaming = results.headOption.map(res => (res._2, res._3)).getOrElse((Nil, Nil))
    Ruleresult(rulename, TreeConstrs.mkvtree(seq, prems, Text(rulename)), Refineredtype, arg, Asgrenrestarg(fpos, renaming), testres)
  }

  /* rules without an argument: the position is found by the predicate (asking the user if several fit) */

  private def select_position(loc: Fmaloc, rulename: String, seq: Seq, good: Expr => Boolean): Fmapos =
    Fmapos(loc, RuleIO.get_position(fmas_of(loc, seq), rulename, good))

  def gen_rule(loc: Fmaloc)(rulename: String, pred: (Expr, Devinfo) => Boolean, rulefun: RuleArgFun)
              (seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = {
    val fpos = select_position(loc, rulename, seq, phi => orl(pred(phi, devinfo), false))
    rulefun(seq, goalinfo, testres, devinfo, Fmaposarg(fpos))
  }

  def gen_rule_right(rulename: String, pred: (Expr, Devinfo) => Boolean, rulefun: RuleArgFun)
                    (seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    gen_rule(Rightloc)(rulename, pred, rulefun)(seq, goalinfo, testres, devinfo)
  def gen_rule_left(rulename: String, pred: (Expr, Devinfo) => Boolean, rulefun: RuleArgFun)
                   (seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    gen_rule(Leftloc)(rulename, pred, rulefun)(seq, goalinfo, testres, devinfo)

  /** Either side: the succedent is tried first. */
  def gen_rule_both(rulename: String, pred: (Fmaloc, Expr, Devinfo) => Boolean, rulefun: RuleArgFun)
                   (seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    if (good_positions(Rightloc, seq, pred(Rightloc, _, devinfo)).nonEmpty)
      gen_rule_right(rulename, pred(Rightloc, _, _), rulefun)(seq, goalinfo, testres, devinfo)
    else gen_rule_left(rulename, pred(Leftloc, _, _), rulefun)(seq, goalinfo, testres, devinfo)

  /** The rule function gets the test result of the chosen formula. */
  def gen_rule_testres(loc: Fmaloc)(rulename: String, pred: (Expr, Seq, Goalinfo, Devinfo) => Testresult, rulefun: RuleArgFun)
                      (seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = {
    val fpos = select_position(loc, rulename, seq, phi => !testres_of(pred, phi, seq, goalinfo, devinfo).notestresp)
    val restestres = testres_of(pred, seq.select_fpos(fpos), seq, goalinfo, devinfo)
    rulefun(seq, goalinfo, restestres, devinfo, Fmaposarg(fpos))
  }

  def gen_rule_right_testres(rulename: String, pred: (Expr, Seq, Goalinfo, Devinfo) => Testresult, rulefun: RuleArgFun)
                            (seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    gen_rule_testres(Rightloc)(rulename, pred, rulefun)(seq, goalinfo, testres, devinfo)
  def gen_rule_left_testres(rulename: String, pred: (Expr, Seq, Goalinfo, Devinfo) => Testresult, rulefun: RuleArgFun)
                           (seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    gen_rule_testres(Leftloc)(rulename, pred, rulefun)(seq, goalinfo, testres, devinfo)

  def gen_rule_both_ext(rulename: String, pred: (Fmaloc, Expr, Seq, Goalinfo, Devinfo) => Testresult, rulefun: RuleArgFun)
                       (seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    if (!gen_test_testres(Rightloc)(pred(Rightloc, _, _, _, _))(seq, goalinfo, devinfo).notestresp)
      gen_rule_testres(Rightloc)(rulename, pred(Rightloc, _, _, _, _), rulefun)(seq, goalinfo, testres, devinfo)
    else gen_rule_testres(Leftloc)(rulename, pred(Leftloc, _, _, _, _), rulefun)(seq, goalinfo, testres, devinfo)

  /* rules of predicate logic: the formula is replaced by formulas on both sides */

  def gany_left_test(pred: Expr => Boolean)(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    gen_test(Leftloc)((phi: Expr, _: Devinfo) => pred(phi))(seq, goalinfo, devinfo)
  def gany_right_test(pred: Expr => Boolean)(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    gen_test(Rightloc)((phi: Expr, _: Devinfo) => pred(phi))(seq, goalinfo, devinfo)
  def gany_left_test_arg(pred: Expr => Boolean)(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    gen_test_arg(Leftloc)((phi: Expr, _: Devinfo) => pred(phi))(seq, goalinfo, devinfo, arg)
  def gany_right_test_arg(pred: Expr => Boolean)(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    gen_test_arg(Rightloc)((phi: Expr, _: Devinfo) => pred(phi))(seq, goalinfo, devinfo, arg)

  /**
   * One premise for each pair of the modify function: its formulas are put first in the
   * antecedent and the succedent of the rest of the sequent. No pair closes the goal.
   */
  def gany_rule_arg(rulename: String, modifyfun: Expr => List[(List[Expr], List[Expr])])
                   (seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {
    val fpos = arg.arg_fmapos
    val phi = seq.select_fpos(fpos)
    val restseq = seq.remove_fpos(fpos)
    val prems = modifyfun(phi).map(newfmas => Seq(newfmas._1 ::: restseq.ant, newfmas._2 ::: restseq.suc))
    Ruleresult(rulename, TreeConstrs.mkvtree(seq, prems, Text(rulename)), Refineredtype, arg, Fmaposrestarg(fpos), testres)
  }

  def gany_left_rule(rulename: String, pred: Expr => Boolean, modifyfun: Expr => List[(List[Expr], List[Expr])])
                    (seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    gen_rule(Leftloc)(rulename, (phi: Expr, _: Devinfo) => pred(phi), gany_rule_arg(rulename, modifyfun))(seq, goalinfo, testres, devinfo)
  def gany_right_rule(rulename: String, pred: Expr => Boolean, modifyfun: Expr => List[(List[Expr], List[Expr])])
                     (seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    gen_rule(Rightloc)(rulename, (phi: Expr, _: Devinfo) => pred(phi), gany_rule_arg(rulename, modifyfun))(seq, goalinfo, testres, devinfo)

  /* update */

  /** The infos of the premises: the info of the changed formula moves to the front of its side. */
  def generic_update_fun(tree: Tree, goalinfo: Goalinfo, restarg: Rulerestarg): List[Goalinfo] =
    goalinfo.update_generic(tree, restarg)
}
