/*
 * Turns stored sequent lemmas into temporal-logic rewrite rules and offers them as interactive
 * rules. Each lemma's sequent is folded into one implication, with a leading program formula
 * pulled out, by primlem_lemmainfo. The lemmainfos, instance, spec and local-base functions feed
 * that conversion. lem_rewrite_tst gathers the candidates, filters them by the rule argument, and
 * lem_rewrite_app runs the chosen one. The expand, apply-lemma and context rules compose these
 * with other rule combinators.
 */
package kiv.tl

import kiv.expr.ExprConstrs.mkalw
import kiv.expr.ExprConstrs.mkvarprogexpr
import kiv.expr.Exprfuns.mkimp
import kiv.expr.FormulaFct.mk_conjunction
import kiv.expr.FormulaFct.mk_disjunction
import kiv.expr.FormulaFct.mk_t_f_imp
import kiv.gui.OutputFunctions.print_buttonlist
import kiv.lemmabase.Instlemmabase
import kiv.lemmabase.Lemmainfo0
import kiv.lemmabase.Speclemmabase
import kiv.mvmatch.PatExpr
import kiv.parser.Parse.parse_patexpr
import kiv.printer.Prettyprint
import kiv.kivstate.Devinfo
import kiv.util.Basicfuns
import kiv.util.Basicfuns.fail
import kiv.util.ListFct.replace_equal_once
import kiv.util.Primitive.enumerate
import kiv.util.Primitive.find
import kiv.util.Primitive.remove
import kiv.util.Primitive.detintersection
import kiv.util.Primitive.FlatMap
import kiv.util.Primitive.fsts
import kiv.util.Primitive.mapremove
import kiv.util.Hashval.hashval_none

import Param._
import Genrule._
import OperatorFct._
import StrategyFct._
import PropBasic._

object Lem {

  /*****************************
   * Lemmas                    *
   *****************************/

  type Appfun = (Tlstate[Tlseq], InstandRXvl) => Tlstate[Tlseq]

  /* -----------------------
   * Tools                 |
   * ----------------------- */

  def primlem_lemmainfo(linfo: Lemmainfo0, optunitname: Option[String]) = {
    // A lemma with an invalid signature yields no rule. The name is qualified by the unit, e.g.
    // lemma "foo" from unit "S:I" becomes "foo (S:I)".
    if (linfo.is_siginvalid) Basicfuns.fail else {
      val lemname = if (optunitname.isEmpty) linfo.lemmaname else Prettyprint.lformat("~A (~A)", linfo.lemmaname, optunitname.get)
      val seq = linfo.thelemma

      // Only the first antecedent formula that is a program formula is used; indexWhere gives -1
      // when there is none.
      val progposp = seq.ant indexWhere (_.varprogexprp)
      val phi = if (progposp == -1) {
        val rgposp = seq.suc indexWhere (phi => (phi.rgboxp || phi.rgdiap))
        if (rgposp == -1) {
          // No program formula on either side: the whole sequent becomes conjunction of antecedent
          // implies disjunction of succedent.
          mk_t_f_imp(mk_conjunction(seq.ant), mk_disjunction(seq.suc))
        } else {
          val rgfma = seq.suc(rgposp)
          // Only the first succedent entry equal to the rely-guarantee formula is replaced by its
          // fullsus. Its program and variable list then become the premise of the outer
          // implication.
          val restseqfma = mk_t_f_imp(mk_conjunction(seq.ant), mk_disjunction(replace_equal_once(rgfma, rgfma.fullsus, seq.suc)))
          val progfma = mkvarprogexpr(rgfma.vl, rgfma.prog)
          mkimp(progfma, restseqfma)
        }
      } else {
        val progfma0 = seq.ant(progposp)
        val restseqfma0 = mk_t_f_imp(mk_conjunction(remove(progfma0, seq.ant)), mk_disjunction(seq.suc))
        // Variables assigned by the program stay in the program formula. The others are taken out
        // and constrained instead by an always-formula of primed equations placed in front of the
        // rest.
        val (nonextractablevars, extractablevars) = progfma0.vl partition (x => progfma0.prog.asgvars.contains(x))
        val progfma = mkvarprogexpr(nonextractablevars, progfma0.prog)
        val restseqfma = if (extractablevars.nonEmpty) mkimp(mkalw(Param.mkprimedeqs(extractablevars)), restseqfma0) else restseqfma0
        mkimp(progfma, restseqfma)
      }
      // The resulting rule also records the original sequent, through primr_add_usedtlseq.
      primr_add_usedtlseq(seq, primr_lem(lemname, phi))
    }
  }

  def primlems_lemmainfos(linfos0: List[Lemmainfo0], optunitname: Option[String]) = {
    // Keeps only lemmas whose simp features include "tl" or "tl rule". All others are not turned
    // into rules.
    val linfos = linfos0 filterNot { linfo => detintersection(List("tl", "tl rule"), linfo.simpfeatures).isEmpty }
    mapremove(linfo => primlem_lemmainfo(linfo, optunitname), linfos)
  }

  def primlems_instbase(spcname: String, instbase: Instlemmabase) = {
    // An empty instance-base name leaves just the spec name; otherwise units read "spec:instance".
    val unitname = if (("" == instbase.instlbname)) spcname else
      Prettyprint.lformat("~A:~A", spcname, instbase.instlbname)
    primlems_lemmainfos(instbase.instlbbase.theseqlemmas, Some(unitname))
  }

  def primlems_specbase(specbase: Speclemmabase) =
    FlatMap(primlems_instbase(specbase.speclbname, _: Instlemmabase), specbase.speclbbases)

  def primlems_localbase(devinfo: Devinfo) = {
    var linfos = devinfo.devinfobase.theseqlemmas
    val sysinfo = devinfo.devinfosysinfo
    val cur_lem = sysinfo.proofname
    val used_by = sysinfo.trans_users_of(cur_lem)
    // The lemma under proof and every lemma that transitively uses it are excluded, so a proof
    // cannot rely on itself.
    val bad_lems = cur_lem :: used_by
    linfos = linfos filterNot {linfo => bad_lems contains linfo.lemmaname}
    primlems_lemmainfos(linfos, None)
  }

  /**
   * The test function runs here, when the tuple is built. Only the application function is kept
   * for later.
   */
  def check_primrule[A, B](primrule: Primtlrule[Tlseq, A, B], state: Tlstate[Tlseq]) =
    (primrule.primr_name, (primrule.primr_testfunc(state), primrule.primr_appfunc))

  /* -----------------------
   * Rules                 |
   * ----------------------- */

  def lem_rewrite_tst(state: Tlstate[Tlseq]) = {
    val devinfo = state.st_devinfo
    val speclemmasprimlems = devinfo.devinfosysinfo.sysdatas.primlemmas
    // Candidate order is the tuple-expansion rule, then local lemmas, then the spec lemmas stored
    // in the system data. This order is what the user sees in the chooser.
    val prim_lems = primr_expandtuple :: (primlems_localbase(devinfo) ::: speclemmasprimlems)
    val nas_args_appfuns0 = mapremove(check_primrule(_: Primtlrule[Tlseq, Tlseq, InstandRXvl], state), prim_lems)

    val arg = state.st_thearg
    val nas_args_appfuns =
      // With no argument, or no candidates, every candidate is kept. A name or apply-lemma
      // argument narrows the list to the single candidate with that name.
      if (nas_args_appfuns0.isEmpty || arg.emptyargp) nas_args_appfuns0
      else if (arg.nameargp)
        List(find((x: (String, (InstandRXvl, Appfun))) => x._1 == arg.thename, nas_args_appfuns0))
      else if (arg.applylemmaargp)
        List(find((x: (String, (InstandRXvl, Appfun))) => x._1 == arg.applylemmaname, nas_args_appfuns0))
      else if (arg.rulearglistp) {
        System.err.println(Prettyprint.lformat("Warning rulearglist ~A in TL rewrite", arg))
        List()
      }
      else throw Basicfuns.print_error_anyfail(Prettyprint.lformat("Unknown rulearg ~A in TL rewrite", arg))

    // No remaining candidate, including the rule-list case, makes the test fail.
    if (nas_args_appfuns.isEmpty) Basicfuns.fail
    else nas_args_appfuns
  }

  def lem_rewrite_app(state: Tlstate[Tlseq], nas_args_appfuns: List[(String, (InstandRXvl, Appfun))]) = {
    // a single candidate with an explicit argument is taken directly, otherwise the user chooses (1-based)
    val (nr, _) =
      if (1 == nas_args_appfuns.length && ! state.st_thearg.emptyargp) (1, nas_args_appfuns.head._1)
      else print_buttonlist("Choose", "Choose:", fsts(nas_args_appfuns))

    // nr is 1-based, so choosing the second button gives nr = 2 and index 1.
    val (arg, appfun) = nas_args_appfuns(nr - 1)._2
    appfun(state, arg)
  }

  val lem_rewrite0: Primtlrule[Tlseq, Tlseq, List[(String, (InstandRXvl, Appfun))]] =
    Primtlrule("rewrite", primr_testfunc = lem_rewrite_tst _, primr_appfunc = lem_rewrite_app _, primr_hash = hashval_none)

  val lem_rewrite: Tlrule[Tlseq, Tlseq] =
    // The test result is computed when the rule is offered; the application stays deferred in the
    // thunk.
    Tlrule(lem_rewrite0.primr_hash, lem_rewrite0.primr_name, (state: Tlstate[Tlseq]) => {
      val rulearg = lem_rewrite0.primr_testfunc(state)
      List((lem_rewrite0.primr_name, () => lem_rewrite0.primr_appfunc(state, rulearg)))
    })

  /**
   * Pattern stating that a formula is equivalent to its conjunction with itself. The expand rule
   * is built from it.
   */
  private val parsedvalue_lem_expand_lem: PatExpr = parse_patexpr("$phi <-> $phi and $phi")

  val lem_expand_lem0 = primr_mlem("expand", parsedvalue_lem_expand_lem)

  val lem_expand_lem: Tlrule[Tlseq, Tlseq] =
    Tlrule(lem_expand_lem0.primr_hash, lem_expand_lem0.primr_name, (state: Tlstate[Tlseq]) => {
      val rulearg = lem_expand_lem0.primr_testfunc(state)
      List((lem_expand_lem0.primr_name, () => lem_expand_lem0.primr_appfunc(state, rulearg)))
    })

  /**
   * Runs the expand rule's test and application at once, without the Tlrule wrapper.
   */
  def lem_expand_lem_fun(state: Tlstate[Tlseq]) = {
    val rulearg = lem_expand_lem0.primr_testfunc(state)
    lem_expand_lem0.primr_appfunc(state, rulearg)
  }

  /**
   * Expands first, then applies lem_rewrite through s_apply with prop_con_lem_2, all under the
   * name "apply lemma".
   */
  val lem_apply_lemma = r_set_name("apply lemma", r_seq2(lem_expand_lem, s_apply(prop_con_lem_2, lem_rewrite)))

  def lem_rewrite_ctxt_rule(conc: Tlseq) = {
    val env = conc.tlseq_env
    val b = conc.tlseq_expr
    val psis = env.split_conjunction
    // One context-lemma rule per conjunct of the environment, named "fma" followed by its
    // enumerated position.
    val ruleswithfmas = mapremove((pos_psi: (Int, kiv.expr.Expr)) => (r_ctxtlem("fma" + pos_psi._1, pos_psi._2), pos_psi._2), enumerate(psis))
    // An environment with no usable conjunct makes the rule fail.
    if (ruleswithfmas.isEmpty) fail
    else {
      r_choose(ruleswithfmas)
    }
  }

  val lem_rewrite_ctxt =
    // The choice rule is rebuilt from the current sequent each time, so the offered formulas
    // follow the state being rewritten.
    r_make("rewrite with context",
      (state: Tlstate[Tlseq]) => List(("rewrite with context", () => r_apply(lem_rewrite_ctxt_rule(state.st_obj), state))),
      hashval_none)

}
