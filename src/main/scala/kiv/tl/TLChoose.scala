/*
 * Rewrites choose, choose* and program or / or* formulas of the temporal logic into equivalent
 * disjunctions, and provides monotonicity lemmas that change one operand of such a formula in
 * place. Each rewrite is a pattern equivalence built with primr_pmlem, primr_mlem or
 * prop_primmlem_pre. For the choose forms, param_exc_vl_chs_app computes the let declarations, the
 * delta part and the exceptional-exit disjunction that the right-hand side needs. Each rewrite
 * comes as a direct state function that tests and then applies, and as a Tlrule whose application
 * waits in a thunk. Each lemma runs down, then an inner rule, then up, and its path-prefixed
 * variants aim it at one operand.
 */
package kiv.tl  //Temporal logic


import kiv.signature.GlobalSig
import kiv.expr._
import kiv.expr.FormulaPattern.{Con, Neg}
import kiv.expr.FormulaFct.{mk_t_f_con, mk_t_f_ex, mk_t_f_disjunction}
import kiv.util.Basicfuns.fail
import kiv.util._
import kiv.tl.StrategyFct._
import kiv.tl.OperatorFct._
import kiv.mvmatch._
import kiv.parser.Parse
import kiv.prog.{Rvardecl, Vdecl}
import PropBasic._
import TLLet._
import TLFct.Primedeqs
import Genrule.r_make

/**
 * All pattern strings in this object are parsed once, when the object is first initialized, so a
 * parse error in any of them surfaces at the first access to any member.
 */
object TLChoose {
  // let declarations for the chosen variables, the delta part of psi and the disjunction of its exceptional exits
  def param_exc_vl_chs_app(in : (List[Xov], (List[Xov], Expr))) : (List[Vdecl], (Expr, Expr)) =
    // vl holds the variables matched by $vl2 and vl1 the chosen variables matched by $vl, in the
    // order sparam_exc_vl_chs pairs them; psi is the with-condition.
    in match { case (vl, (vl1, psi)) =>
      // One Rvardecl per chosen variable, in list order; for example $vl = x, y yields two
      // declarations for the let* on the right-hand side.
      val vdl0 = vl1 map (new Rvardecl(_))
      // deltaEpsilon splits psi into its delta part, which becomes $chi, and a list of (exception,
      // formula) pairs, one per exceptional exit.
      val (delta, opeps) = psi.deltaEpsilon
      // Each pair becomes one disjunct: some choice of vl1 satisfies that exit's formula, the step
      // is not blocked, and the next step is the last one, ending in that exception; two
      // exceptional exits give two disjuncts in the same order.
      val eps_list = opeps map (oe => {
        // Primedeqs is built from vl, the $vl2 variables, and not from the chosen ones, which are
        // bound existentially on the next line instead.
        val exc_elem = Con(Primedeqs(vl), Con(Neg(Blocked), Snx(Con(Laststep, LastExc(Some(oe._1))))))
        mk_t_f_con(mk_t_f_ex(vl1, oe._2), exc_elem)
      })
      (vdl0, (delta, mk_t_f_disjunction(eps_list)))
    }

  /**
   * Ties the metavariables to param_exc_vl_chs_app: the input ($vl2, ($vl, $psi)) is read from the
   * match, and the result (vdl0, (delta, disjunction)) is written back into $vdl0, $chi and $chi0.
   * Swapping mvl2 and mvl would frame and quantify the wrong lists.
   */
  def sparam_exc_vl_chs(mvl2 :PatVl,mvl :PatVl,mpsi :PatExpr,mvdl0 :PatVdl,mchi :PatExpr,mchi0 :PatExpr) =
    Param.mksparam_app((mvl2,new PatPair(mvl,mpsi)),(mvdl0,new PatPair(mchi,mchi0)),param_exc_vl_chs_app)

  /**
   * Equivalence for plain choose: the first disjunct picks values meeting chi and psi and runs
   * alpha after one skip, the second covers the case that no value fits (all vl. chi and not psi)
   * by aborting after a skip, and chi0 collects the exceptional exits derived from psi.
   */
  val excprg_chs0 : Primtlrule[Tlseq, Tlseq, Function0[Tlstate[HSMatchings]]] =
    OperatorFct.primr_pmlem ("choose", Parse.parse_patexpr ("""    [: $vl2 | choose $vl with $psi in $alpha]
                   <->    [: $vl2 | let* $vdl0 in [PL $chi and $psi and [: $vl2 | skip;$alpha]]]
                       or (all $vl. $chi and not $psi) and [: $vl2 | skip;abort]
                       or $chi0"""),
      sparam_exc_vl_chs(GlobalSig.vl2mv,GlobalSig.vlmv,GlobalSig.psimv,GlobalSig.vdl0mv, GlobalSig.chimv,GlobalSig.chi0mv))
  /**
   * Direct form: runs the match test and then applies the rewrite at once; the test result carries
   * the matching into primr_appfunc, so the two calls must stay in this order.
   */
  def excprg_chs_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { val rulearg = excprg_chs0.primr_testfunc(state)
    excprg_chs0.primr_appfunc(state, rulearg)
  }
  /**
   * Rule form: the test runs as soon as the rule function is called, so a sequent that does not
   * match stops here, while the rewrite itself runs only when the single returned option's thunk
   * is forced.
   */
  val excprg_chs : Tlrule[Tlseq, Tlseq] = new Tlrule(excprg_chs0.primr_hash, excprg_chs0.primr_name, { state => val rulearg = excprg_chs0.primr_testfunc(state)
    List((excprg_chs0.primr_name, { () => excprg_chs0.primr_appfunc(state, rulearg) })) })

  /*****************************************************************************************************************************
 *
 *  choose ----> let rewriting ---> prop_dis_noenv_lem_1 with itllet cnf or dnf instead of prop_cnf or prop_dnf
 *
 ****************************************************************************************************************************/
  val excprg_chslet_dnf: Tlrule[Tlseq, Tlseq] =  OperatorFct.r_post2(excprg_chs,s_apply(prop_dis_noenv_lem_1,OperatorFct.r_seq2(excprg_let_to_itllet,excprg_itllet_dnf)))
  /**
   * Function counterpart of excprg_chslet_dnf: after the choose rewrite, rfun_post2 passes the
   * state to prop_dis_noenv_lem_1_fun, whose inner step converts let* to itllet and then
   * normalizes to DNF, the same pipeline the rule form builds with r_seq2.
   */
  def excprg_chslet_dnf_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] =
    OperatorFct.rfun_post2(excprg_chs_fun, prop_dis_noenv_lem_1_fun(rfun_seq2(excprg_let_to_itllet_fun,excprg_itllet_dnf_fun)))(state)

  /**
   * Same chain as the DNF variant, with excprg_itllet_cnf as the final normalization step.
   */
  val excprg_chslet_cnf: Tlrule[Tlseq, Tlseq] =  OperatorFct.r_post2(excprg_chs,s_apply(prop_dis_noenv_lem_1,OperatorFct.r_seq2(excprg_let_to_itllet,excprg_itllet_cnf)))
  /**
   * Function form of the CNF chain; only the last inner function differs from
   * excprg_chslet_dnf_fun.
   */
  def excprg_chslet_cnf_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] =
    OperatorFct.rfun_post2(excprg_chs_fun, prop_dis_noenv_lem_1_fun(rfun_seq2(excprg_let_to_itllet_fun,excprg_itllet_cnf_fun)))(state)

  /**
   * Monotonicity on the with-condition: if Phi1 implies Phi2 under \A \G, a choose with Phi1
   * implies the same choose with Phi2, with alpha unchanged.
   */
  val excprg_chs_lem_10: Primstrategy[Tlseq, Tlseq] = prims_lem("chs lem 1", Parse.parse_patexpr("""   \A \G ($Phi1 -> $Phi2)
           -> (   [: $vl2 | choose $vl with $Phi1 in $alpha]
               -> [: $vl2 | choose $vl with $Phi2 in $alpha] )"""))
  /**
   * Wraps an arbitrary state function in the lemma: prims_downfun yields the state to work on plus
   * mt, ruf transforms that state, and prims_upfun needs the original state and mt to put the
   * result back, so the three calls must keep this order.
   */
  def excprg_chs_lem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = { state =>
    val (downstate, mt) = excprg_chs_lem_10.prims_downfun(state)
    val rulestate = ruf(downstate)
    excprg_chs_lem_10.prims_upfun(state, mt, rulestate)
  }
  /**
   * Rule-building form: given an inner rule, it returns a rule that goes down eagerly and fails
   * when the inner rule offers no option. Otherwise it keeps each option's name and defers both
   * the inner application and the way up into that option's thunk.
   */
  val excprg_chs_lem_1: Strategy[Tlseq, Tlseq] = new Strategy(Hashval.hashval_vl_choose, rule =>
    r_make("", { state: Tlstate[Tlseq] =>
      val (downstate, mt) = excprg_chs_lem_10.prims_downfun(state)
      val opts = rule.r_func(downstate)
      // Without this check, mapping over an empty list would return a rule with no options instead
      // of a failure.
      if (opts.isEmpty) throw fail
      opts map (opt => (opt._1, { () =>
        // The inner thunk is forced first to get rulestate; state and mt captured on the way down
        // are reused, so every option goes up from the same starting point.
        val rulestate = opt._2()
        excprg_chs_lem_10.prims_upfun(state, mt, rulestate)
      }))
    }, Hashval.hashval_vl_choose))
  /**
   * Aims lemma 1 at path prefix 1. Lemma 2 uses 2 and the ifnone lemmas 3 use 3, so the number
   * follows the operand that the lemma varies.
   */
  val excprg_chs_ctxtlem_1: Strategy[Tlseq, Tlseq] = s_path_prefix(1::Nil, excprg_chs_lem_1)
  /**
   * Primitive strategy with the same prefix, for callers that drive down and up themselves.
   */
  val excprg_chs_ctxtprimlem_1: Primstrategy[Tlseq, Tlseq] = prims_path_prefix(1::Nil,excprg_chs_lem_10)
  def excprg_chs_ctxtlem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    // The prefixed strategy is built once, when this function is called with ruf, and is shared by
    // every state the returned function is applied to.
    val pstrat = prims_path_prefix(1::Nil, excprg_chs_lem_10)
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
    }
  }

  /**
   * Monotonicity on the body: if alpha1 implies alpha2 under \A \G, a choose running alpha1
   * implies the same choose running alpha2, with the condition phi fixed.
   */
  val excprg_chs_lem_20: Primstrategy[Tlseq, Tlseq] = prims_lem("chs lem 2", Parse.parse_patexpr("""   \A \G ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
           -> (   [: $vl2 | choose $vl with $phi in $alpha1]
               -> [: $vl2 | choose $vl with $phi in $alpha2] )"""))
  /**
   * The same down, ruf, up sequence as lemma 1, driven by lemma 2's matching.
   */
  def excprg_chs_lem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = { state =>
    val (downstate, mt) = excprg_chs_lem_20.prims_downfun(state)
    val rulestate = ruf(downstate)
    excprg_chs_lem_20.prims_upfun(state, mt, rulestate)
  }
  /**
   * The same wrapper as excprg_chs_lem_1; only the primitive lemma that supplies down and up
   * differs.
   */
  val excprg_chs_lem_2: Strategy[Tlseq, Tlseq] = new Strategy(Hashval.hashval_vl_choose, rule =>
    r_make("", { state: Tlstate[Tlseq] =>
      val (downstate, mt) = excprg_chs_lem_20.prims_downfun(state)
      val opts = rule.r_func(downstate)
      // An inner rule with no options makes this lemma fail instead of offering nothing.
      if (opts.isEmpty) throw fail
      opts map (opt => (opt._1, { () =>
        val rulestate = opt._2()
        excprg_chs_lem_20.prims_upfun(state, mt, rulestate)
      }))
    }, Hashval.hashval_vl_choose))
  /**
   * Prefix 2 selects the body operand that lemma 2 varies.
   */
  val excprg_chs_ctxtlem_2: Strategy[Tlseq, Tlseq] = s_path_prefix(2::Nil, excprg_chs_lem_2)
  val excprg_chs_ctxtprimlem_2: Primstrategy[Tlseq, Tlseq] = prims_path_prefix(2::Nil,excprg_chs_lem_20)
  def excprg_chs_ctxtlem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    // Built once per ruf and reused for each state, as in the lemma 1 variant.
    val pstrat = prims_path_prefix(2::Nil, excprg_chs_lem_20)
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
    }
  }

  /**
   * Choose with ifnone: the same shape as excprg_chs0, but when no value satisfies chi and psi,
   * the second disjunct runs beta after a skip instead of abort. The parameter function and
   * metavariables are reused unchanged.
   */
  val excprg_fullchs0: Primtlrule[Tlseq, Tlseq, Function0[Tlstate[HSMatchings]]] =
    OperatorFct.primr_pmlem ("choose", Parse.parse_patexpr("""    [: $vl2 | choose $vl with $psi in $alpha ifnone $beta]
                       <->    [: $vl2 | let* $vdl0 in [PL $chi and $psi and [: $vl2 | skip;$alpha]]]
                           or (all $vl. $chi and not $psi) and [: $vl2 | skip;$beta]
                           or $chi0"""),
      sparam_exc_vl_chs(GlobalSig.vl2mv,GlobalSig.vlmv,GlobalSig.psimv,GlobalSig.vdl0mv, GlobalSig.chimv,GlobalSig.chi0mv))
  /**
   * Direct form: test, then apply at once.
   */
  def excprg_fullchs_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { val rulearg = excprg_fullchs0.primr_testfunc(state)
    excprg_fullchs0.primr_appfunc(state, rulearg)
  }
  /**
   * Rule form with a single option whose rewrite waits until its thunk is forced.
   */
  val excprg_fullchs : Tlrule[Tlseq, Tlseq] = new Tlrule(excprg_fullchs0.primr_hash, excprg_fullchs0.primr_name, { state => val rulearg = excprg_fullchs0.primr_testfunc(state)
    List((excprg_fullchs0.primr_name, { () => excprg_fullchs0.primr_appfunc(state, rulearg) })) })

  val excprg_last_fullchs0: Primtlrule[Tlseq, Tlseq, Function0[Tlstate[HSMatchings]]] =
    // Under last, the choose-ifnone formula is rewritten to false; prop_primmlem_pre takes last as
    // the precondition of this equivalence.
    PropSimp.prop_primmlem_pre ("last choose", Parse.parse_patexpr("""last -> ([: $vl2 | choose $vl with $phi in $alpha ifnone $beta] <-> false)"""))
  /**
   * Direct form of the last-step rule, with the same test-then-apply order.
   */
  def excprg_last_fullchs_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { val rulearg = excprg_last_fullchs0.primr_testfunc(state)
    excprg_last_fullchs0.primr_appfunc(state, rulearg)
  }
  /**
   * The test runs eagerly and the rewrite to false is deferred in the option's thunk.
   */
  val excprg_last_fullchs : Tlrule[Tlseq, Tlseq] = new Tlrule(excprg_last_fullchs0.primr_hash, excprg_last_fullchs0.primr_name, { state => val rulearg = excprg_last_fullchs0.primr_testfunc(state)
    List((excprg_last_fullchs0.primr_name, { () => excprg_last_fullchs0.primr_appfunc(state, rulearg) })) })

  /*****************************************************************************************************************************
 *
 *  choose ----> let rewriting ---> prop_dis_noenv_lem_1 with itllet cnf or dnf instead of prop_cnf or prop_dnf
 *
 ****************************************************************************************************************************/
  val excprg_fullchslet_dnf: Tlrule[Tlseq, Tlseq] =  OperatorFct.r_post2(excprg_fullchs,s_apply(prop_dis_noenv_lem_1,OperatorFct.r_seq2(excprg_let_to_itllet,excprg_itllet_dnf)))

  /**
   * CNF counterpart of excprg_fullchslet_dnf, with the same let-to-itllet conversion before
   * normalization.
   */
  val excprg_fullchslet_cnf: Tlrule[Tlseq, Tlseq] =  OperatorFct.r_post2(excprg_fullchs,s_apply(prop_dis_noenv_lem_1,OperatorFct.r_seq2(excprg_let_to_itllet,excprg_itllet_cnf)))

  /**
   * Condition lemma for choose-ifnone; alpha and beta stay fixed on both sides.
   */
  val excprg_fullchs_lem_10: Primstrategy[Tlseq, Tlseq] = prims_lem("fullchs lem 1", Parse.parse_patexpr("""   \A \G ($Phi1 -> $Phi2)
           -> (   [: $vl2 | choose $vl with $Phi1 in $alpha ifnone $beta]
               -> [: $vl2 | choose $vl with $Phi2 in $alpha ifnone $beta] )"""))
  /**
   * Down, ruf, up, in that order, for the ifnone condition lemma.
   */
  def excprg_fullchs_lem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = { state =>
    val (downstate, mt) = excprg_fullchs_lem_10.prims_downfun(state)
    val rulestate = ruf(downstate)
    excprg_fullchs_lem_10.prims_upfun(state, mt, rulestate)
  }
  /**
   * Keyed by hashval_vl_fullchoose rather than hashval_vl_choose, matching the ifnone form of the
   * lemma.
   */
  val excprg_fullchs_lem_1: Strategy[Tlseq, Tlseq] = new Strategy(Hashval.hashval_vl_fullchoose, rule =>
    r_make("", { state: Tlstate[Tlseq] =>
      val (downstate, mt) = excprg_fullchs_lem_10.prims_downfun(state)
      val opts = rule.r_func(downstate)
      // An empty option list from the inner rule becomes a failure.
      if (opts.isEmpty) throw fail
      opts map (opt => (opt._1, { () =>
        val rulestate = opt._2()
        excprg_fullchs_lem_10.prims_upfun(state, mt, rulestate)
      }))
    }, Hashval.hashval_vl_fullchoose))
  /**
   * Prefix 1 targets the with-condition of the ifnone form.
   */
  val excprg_fullchs_ctxtlem_1: Strategy[Tlseq, Tlseq] = s_path_prefix(1::Nil, excprg_fullchs_lem_1)
  /**
   * Primitive version of the same prefixed lemma.
   */
  val excprg_fullchs_ctxtprimlem_1: Primstrategy[Tlseq, Tlseq] = prims_path_prefix(1::Nil,excprg_fullchs_lem_10)
  def excprg_fullchs_ctxtlem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    // Built once per ruf and reused for each state.
    val pstrat = prims_path_prefix(1::Nil, excprg_fullchs_lem_10)
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
    }
  }
  /**
   * Body lemma for the ifnone form: alpha1 becomes alpha2 while phi and beta stay unchanged.
   */
  val excprg_fullchs_lem_20: Primstrategy[Tlseq, Tlseq] = prims_lem("fullchs lem 2", Parse.parse_patexpr("""   \A \G ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
           -> (   [: $vl2 | choose $vl with $phi in $alpha1 ifnone $beta]
               -> [: $vl2 | choose $vl with $phi in $alpha2 ifnone $beta] )"""))
  /**
   * Down, ruf, up for the ifnone body lemma.
   */
  def excprg_fullchs_lem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = { state =>
    val (downstate, mt) = excprg_fullchs_lem_20.prims_downfun(state)
    val rulestate = ruf(downstate)
    excprg_fullchs_lem_20.prims_upfun(state, mt, rulestate)
  }
  /**
   * The same wrapper again, with down and up taken from excprg_fullchs_lem_20.
   */
  val excprg_fullchs_lem_2: Strategy[Tlseq, Tlseq] = new Strategy(Hashval.hashval_vl_fullchoose, rule =>
    r_make("", { state: Tlstate[Tlseq] =>
      val (downstate, mt) = excprg_fullchs_lem_20.prims_downfun(state)
      val opts = rule.r_func(downstate)
      if (opts.isEmpty) throw fail
      opts map (opt => (opt._1, { () =>
        val rulestate = opt._2()
        excprg_fullchs_lem_20.prims_upfun(state, mt, rulestate)
      }))
    }, Hashval.hashval_vl_fullchoose))
  /**
   * Prefix 2 targets the body of the ifnone choose.
   */
  val excprg_fullchs_ctxtlem_2: Strategy[Tlseq, Tlseq] = s_path_prefix(2::Nil, excprg_fullchs_lem_2)
  val excprg_fullchs_ctxtprimlem_2: Primstrategy[Tlseq, Tlseq] = prims_path_prefix(2::Nil,excprg_fullchs_lem_20)
  def excprg_fullchs_ctxtlem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    val pstrat = prims_path_prefix(2::Nil, excprg_fullchs_lem_20)
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
    }
  }
  /**
   * Lemma 3 varies the ifnone branch: beta now names the body and alpha1, alpha2 stand in the
   * ifnone slot, so the metavariable names are swapped compared with lemma 2.
   */
  val excprg_fullchs_lem_30: Primstrategy[Tlseq, Tlseq] = prims_lem("fullchs lem 3", Parse.parse_patexpr("""   \A \G ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
           -> (   [: $vl2 | choose $vl with $phi in $beta ifnone $alpha1]
               -> [: $vl2 | choose $vl with $phi in $beta ifnone $alpha2] )"""))
  /**
   * Down, ruf, up for the ifnone-branch lemma.
   */
  def excprg_fullchs_lem_3_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = { state =>
    val (downstate, mt) = excprg_fullchs_lem_30.prims_downfun(state)
    val rulestate = ruf(downstate)
    excprg_fullchs_lem_30.prims_upfun(state, mt, rulestate)
  }
  /**
   * Wrapper for lemma 3 under the same hash as the other ifnone lemmas.
   */
  val excprg_fullchs_lem_3: Strategy[Tlseq, Tlseq] = new Strategy(Hashval.hashval_vl_fullchoose, rule =>
    r_make("", { state: Tlstate[Tlseq] =>
      val (downstate, mt) = excprg_fullchs_lem_30.prims_downfun(state)
      val opts = rule.r_func(downstate)
      if (opts.isEmpty) throw fail
      opts map (opt => (opt._1, { () =>
        val rulestate = opt._2()
        excprg_fullchs_lem_30.prims_upfun(state, mt, rulestate)
      }))
    }, Hashval.hashval_vl_fullchoose))
  /**
   * Prefix 3 targets the ifnone operand, the only lemma here that reaches it.
   */
  val excprg_fullchs_ctxtlem_3: Strategy[Tlseq, Tlseq] = s_path_prefix(3::Nil, excprg_fullchs_lem_3)
  val excprg_fullchs_ctxtprimlem_3: Primstrategy[Tlseq, Tlseq] = prims_path_prefix(3::Nil,excprg_fullchs_lem_30)
  def excprg_fullchs_ctxtlem_3_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    // Built once per ruf and reused for each state.
    val pstrat = prims_path_prefix(3::Nil, excprg_fullchs_lem_30)
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
    }
  }


  /**
   * choose* form: the same equivalence as excprg_fullchs0 without the leading skip before alpha
   * and before beta, so making the choice does not add a step of its own.
   */
  val excprg_fullitlchs0: Primtlrule[Tlseq, Tlseq, Function0[Tlstate[HSMatchings]]] =
    OperatorFct.primr_pmlem ("choose*", Parse.parse_patexpr("""    [: $vl2 | choose* $vl with $psi in $alpha ifnone $beta]
                       <->    [: $vl2 | let* $vdl0 in [PL $chi and $psi and [: $vl2 | $alpha]]]
                           or (all $vl. $chi and not $psi) and [: $vl2 | $beta]
                           or $chi0"""),
      sparam_exc_vl_chs(GlobalSig.vl2mv,GlobalSig.vlmv,GlobalSig.psimv,GlobalSig.vdl0mv, GlobalSig.chimv,GlobalSig.chi0mv))
  /**
   * Direct form: test, then apply.
   */
  def excprg_fullitlchs_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { val rulearg = excprg_fullitlchs0.primr_testfunc(state)
    excprg_fullitlchs0.primr_appfunc(state, rulearg)
  }
  /**
   * Rule form deferring the choose* rewrite into one thunk.
   */
  val excprg_fullitlchs : Tlrule[Tlseq, Tlseq] = new Tlrule(excprg_fullitlchs0.primr_hash, excprg_fullitlchs0.primr_name, { state => val rulearg = excprg_fullitlchs0.primr_testfunc(state)
    List((excprg_fullitlchs0.primr_name, { () => excprg_fullitlchs0.primr_appfunc(state, rulearg) })) })

  /*****************************************************************************************************************************
 *
 *  choose* ----> prop_dis_noenv_lem_1 with itllet cnf or dnf instead of prop_cnf or prop_dnf
 *
 ****************************************************************************************************************************/
  val excprg_fullitlchslet_dnf: Tlrule[Tlseq, Tlseq] =  OperatorFct.r_post2(excprg_fullitlchs,s_apply(prop_dis_noenv_lem_1,excprg_itllet_dnf))

  /**
   * Unlike the choose chains, no let-to-itllet step precedes the normalization; as the banner
   * says, the choose* chain goes straight to the itllet CNF rule, here under prop_dis_noenv_lem_1.
   */
  val excprg_fullitlchslet_cnf: Tlrule[Tlseq, Tlseq] =  OperatorFct.r_post2(excprg_fullitlchs,s_apply(prop_dis_noenv_lem_1,excprg_itllet_cnf))

  /**
   * Condition lemma for choose* with ifnone, with the premise under \A \G.
   */
  val excprg_fullitlchs_lem_10: Primstrategy[Tlseq, Tlseq] = prims_lem("fullitlchs lem 1", Parse.parse_patexpr("""   \A \G ($Phi1 -> $Phi2)
           -> (   [: $vl2 | choose* $vl with $Phi1 in $alpha ifnone $beta]
               -> [: $vl2 | choose* $vl with $Phi2 in $alpha ifnone $beta] )"""))
  /**
   * Down, ruf, up for the choose* condition lemma.
   */
  def excprg_fullitlchs_lem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = { state =>
    val (downstate, mt) = excprg_fullitlchs_lem_10.prims_downfun(state)
    val rulestate = ruf(downstate)
    excprg_fullitlchs_lem_10.prims_upfun(state, mt, rulestate)
  }
  /**
   * Keyed by hashval_vl_fullitlchoose for the choose*-with-ifnone form.
   */
  val excprg_fullitlchs_lem_1: Strategy[Tlseq, Tlseq] = new Strategy(Hashval.hashval_vl_fullitlchoose, rule =>
    r_make("", { state: Tlstate[Tlseq] =>
      val (downstate, mt) = excprg_fullitlchs_lem_10.prims_downfun(state)
      val opts = rule.r_func(downstate)
      if (opts.isEmpty) throw fail
      opts map (opt => (opt._1, { () =>
        val rulestate = opt._2()
        excprg_fullitlchs_lem_10.prims_upfun(state, mt, rulestate)
      }))
    }, Hashval.hashval_vl_fullitlchoose))
  /**
   * Prefix 1 targets the with-condition of choose*.
   */
  val excprg_fullitlchs_ctxtlem_1: Strategy[Tlseq, Tlseq] = s_path_prefix(1::Nil, excprg_fullitlchs_lem_1)
  val excprg_fullitlchs_ctxtprimlem_1: Primstrategy[Tlseq, Tlseq] = prims_path_prefix(1::Nil,excprg_fullitlchs_lem_10)
  def excprg_fullitlchs_ctxtlem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    val pstrat = prims_path_prefix(1::Nil, excprg_fullitlchs_lem_10)
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
    }
  }
  /**
   * Body lemma for choose* with ifnone, with beta fixed.
   */
  val excprg_fullitlchs_lem_20: Primstrategy[Tlseq, Tlseq] = prims_lem("fullitlchs lem 2", Parse.parse_patexpr("""   \A \G ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
           -> (   [: $vl2 | choose* $vl with $phi in $alpha1 ifnone $beta]
               -> [: $vl2 | choose* $vl with $phi in $alpha2 ifnone $beta] )"""))
  def excprg_fullitlchs_lem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = { state =>
    val (downstate, mt) = excprg_fullitlchs_lem_20.prims_downfun(state)
    val rulestate = ruf(downstate)
    excprg_fullitlchs_lem_20.prims_upfun(state, mt, rulestate)
  }
  /**
   * Same wrapper pattern; empty inner options fail.
   */
  val excprg_fullitlchs_lem_2: Strategy[Tlseq, Tlseq] = new Strategy(Hashval.hashval_vl_fullitlchoose, rule =>
    r_make("", { state: Tlstate[Tlseq] =>
      val (downstate, mt) = excprg_fullitlchs_lem_20.prims_downfun(state)
      val opts = rule.r_func(downstate)
      if (opts.isEmpty) throw fail
      opts map (opt => (opt._1, { () =>
        val rulestate = opt._2()
        excprg_fullitlchs_lem_20.prims_upfun(state, mt, rulestate)
      }))
    }, Hashval.hashval_vl_fullitlchoose))
  /**
   * Prefix 2 targets the choose* body.
   */
  val excprg_fullitlchs_ctxtlem_2: Strategy[Tlseq, Tlseq] = s_path_prefix(2::Nil, excprg_fullitlchs_lem_2)
  val excprg_fullitlchs_ctxtprimlem_2: Primstrategy[Tlseq, Tlseq] = prims_path_prefix(2::Nil,excprg_fullitlchs_lem_20)
  def excprg_fullitlchs_ctxtlem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    val pstrat = prims_path_prefix(2::Nil, excprg_fullitlchs_lem_20)
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
    }
  }
  /**
   * The premise of this lemma carries only \A, without the \G that fullchs lemma 3 uses.
   */
  val excprg_fullitlchs_lem_30: Primstrategy[Tlseq, Tlseq] = prims_lem("fullitlchs lem 3", Parse.parse_patexpr("""   \A ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
           -> (   [: $vl2 | choose* $vl with $phi in $beta ifnone $alpha1]
               -> [: $vl2 | choose* $vl with $phi in $beta ifnone $alpha2] )"""))
  def excprg_fullitlchs_lem_3_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = { state =>
    val (downstate, mt) = excprg_fullitlchs_lem_30.prims_downfun(state)
    val rulestate = ruf(downstate)
    excprg_fullitlchs_lem_30.prims_upfun(state, mt, rulestate)
  }
  /**
   * Wrapper for the ifnone-branch lemma of choose*.
   */
  val excprg_fullitlchs_lem_3: Strategy[Tlseq, Tlseq] = new Strategy(Hashval.hashval_vl_fullitlchoose, rule =>
    r_make("", { state: Tlstate[Tlseq] =>
      val (downstate, mt) = excprg_fullitlchs_lem_30.prims_downfun(state)
      val opts = rule.r_func(downstate)
      if (opts.isEmpty) throw fail
      opts map (opt => (opt._1, { () =>
        val rulestate = opt._2()
        excprg_fullitlchs_lem_30.prims_upfun(state, mt, rulestate)
      }))
    }, Hashval.hashval_vl_fullitlchoose))
  /**
   * Prefix 3 targets the ifnone branch of choose*.
   */
  val excprg_fullitlchs_ctxtlem_3: Strategy[Tlseq, Tlseq] = s_path_prefix(3::Nil, excprg_fullitlchs_lem_3)
  val excprg_fullitlchs_ctxtprimlem_3: Primstrategy[Tlseq, Tlseq] = prims_path_prefix(3::Nil,excprg_fullitlchs_lem_30)
  def excprg_fullitlchs_ctxtlem_3_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    val pstrat = prims_path_prefix(3::Nil, excprg_fullitlchs_lem_30)
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
    }
  }


  /**
   * choose* without ifnone: the no-choice disjunct runs abort directly, without a preceding skip.
   */
  val excprg_itlchs0: Primtlrule[Tlseq, Tlseq, Function0[Tlstate[HSMatchings]]] =
    OperatorFct.primr_pmlem ("choose*", Parse.parse_patexpr("""    [: $vl2 | choose* $vl with $psi in $alpha]
                   <->    [: $vl2 | let* $vdl0 in [PL $chi and $psi and [: $vl2 | $alpha]]]
                       or (all $vl. $chi and not $psi) and [: $vl2 | abort]
                       or $chi0"""),
      sparam_exc_vl_chs(GlobalSig.vl2mv,GlobalSig.vlmv,GlobalSig.psimv,GlobalSig.vdl0mv, GlobalSig.chimv,GlobalSig.chi0mv))
  /**
   * Direct form: test, then apply.
   */
  def excprg_itlchs_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { val rulearg = excprg_itlchs0.primr_testfunc(state)
    excprg_itlchs0.primr_appfunc(state, rulearg)
  }
  /**
   * Rule form with the rewrite deferred into its single thunk.
   */
  val excprg_itlchs : Tlrule[Tlseq, Tlseq] = new Tlrule(excprg_itlchs0.primr_hash, excprg_itlchs0.primr_name, { state => val rulearg = excprg_itlchs0.primr_testfunc(state)
    List((excprg_itlchs0.primr_name, { () => excprg_itlchs0.primr_appfunc(state, rulearg) })) })

  /*****************************************************************************************************************************
 *
 *  choose* ----> prop_dis_noenv_lem_1 with itllet cnf or dnf instead of prop_cnf or prop_dnf
 *
 ****************************************************************************************************************************/
  val excprg_itlchslet_dnf: Tlrule[Tlseq, Tlseq] =  OperatorFct.r_post2(excprg_itlchs,s_apply(prop_dis_noenv_lem_1,excprg_itllet_dnf))
  /**
   * Direct counterpart of excprg_itlchslet_dnf; here the inner function is the itllet DNF
   * normalization alone, with no let conversion.
   */
  def excprg_itlchslet_dnf_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] =
    OperatorFct.rfun_post2(excprg_itlchs_fun, prop_dis_noenv_lem_1_fun(excprg_itllet_dnf_fun))(state)

  val excprg_itlchslet_cnf: Tlrule[Tlseq, Tlseq] =  OperatorFct.r_post2(excprg_itlchs,s_apply(prop_dis_noenv_lem_1,excprg_itllet_cnf))
  /**
   * CNF version of the same direct chain.
   */
  def excprg_itlchslet_cnf_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] =
    OperatorFct.rfun_post2(excprg_itlchs_fun, prop_dis_noenv_lem_1_fun(excprg_itllet_cnf_fun))(state)

  /**
   * Condition lemma for choose* without ifnone, with the premise under \A \G.
   */
  val excprg_itlchs_lem_10: Primstrategy[Tlseq, Tlseq] = prims_lem("itlchs lem 1", Parse.parse_patexpr("""   \A \G ($Phi1 -> $Phi2)
           -> (   [: $vl2 | choose* $vl with $Phi1 in $alpha]
               -> [: $vl2 | choose* $vl with $Phi2 in $alpha] )"""))
  def excprg_itlchs_lem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = { state =>
    val (downstate, mt) = excprg_itlchs_lem_10.prims_downfun(state)
    val rulestate = ruf(downstate)
    excprg_itlchs_lem_10.prims_upfun(state, mt, rulestate)
  }
  /**
   * Keyed by hashval_vl_itlchoose; the inner rule's options are each passed back up through lemma
   * 1.
   */
  val excprg_itlchs_lem_1: Strategy[Tlseq, Tlseq] = new Strategy(Hashval.hashval_vl_itlchoose, rule =>
    r_make("", { state: Tlstate[Tlseq] =>
      val (downstate, mt) = excprg_itlchs_lem_10.prims_downfun(state)
      val opts = rule.r_func(downstate)
      if (opts.isEmpty) throw fail
      opts map (opt => (opt._1, { () =>
        val rulestate = opt._2()
        excprg_itlchs_lem_10.prims_upfun(state, mt, rulestate)
      }))
    }, Hashval.hashval_vl_itlchoose))
  /**
   * Prefix 1 targets the condition of choose*.
   */
  val excprg_itlchs_ctxtlem_1: Strategy[Tlseq, Tlseq] = s_path_prefix(1::Nil, excprg_itlchs_lem_1)
  val excprg_itlchs_ctxtprimlem_1: Primstrategy[Tlseq, Tlseq] = prims_path_prefix(1::Nil,excprg_itlchs_lem_10)
  def excprg_itlchs_ctxtlem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    val pstrat = prims_path_prefix(1::Nil, excprg_itlchs_lem_10)
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
    }
  }

  /**
   * Like fullitlchs lemma 3, this premise carries only \A.
   */
  val excprg_itlchs_lem_20: Primstrategy[Tlseq, Tlseq] = prims_lem("itlchs lem 2", Parse.parse_patexpr("""   \A ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
           -> (   [: $vl2 | choose* $vl with $phi in $alpha1]
               -> [: $vl2 | choose* $vl with $phi in $alpha2] )"""))
  def excprg_itlchs_lem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = { state =>
    val (downstate, mt) = excprg_itlchs_lem_20.prims_downfun(state)
    val rulestate = ruf(downstate)
    excprg_itlchs_lem_20.prims_upfun(state, mt, rulestate)
  }
  /**
   * Wrapper for the choose* body lemma; down runs eagerly, and the inner rule and up run per
   * forced option.
   */
  val excprg_itlchs_lem_2: Strategy[Tlseq, Tlseq] = new Strategy(Hashval.hashval_vl_itlchoose, rule =>
    r_make("", { state: Tlstate[Tlseq] =>
      val (downstate, mt) = excprg_itlchs_lem_20.prims_downfun(state)
      val opts = rule.r_func(downstate)
      if (opts.isEmpty) throw fail
      opts map (opt => (opt._1, { () =>
        val rulestate = opt._2()
        excprg_itlchs_lem_20.prims_upfun(state, mt, rulestate)
      }))
    }, Hashval.hashval_vl_itlchoose))
  /**
   * Prefix 2 targets the body of choose*.
   */
  val excprg_itlchs_ctxtlem_2: Strategy[Tlseq, Tlseq] = s_path_prefix(2::Nil, excprg_itlchs_lem_2)
  val excprg_itlchs_ctxtprimlem_2: Primstrategy[Tlseq, Tlseq] = prims_path_prefix(2::Nil,excprg_itlchs_lem_20)
  def excprg_itlchs_ctxtlem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    val pstrat = prims_path_prefix(2::Nil, excprg_itlchs_lem_20)
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
    }
  }

  /**
   * Monotonicity for the left operand of program or, with the premise under \W; the prefixed forms
   * use 0 for this left operand and 1 for the right.
   */
  val excprg_por_lem_10: Primstrategy[Tlseq, Tlseq] = prims_lem("or lem 1", Parse.parse_patexpr("""  \W ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
           -> (   [: $vl2 | $alpha1 or $beta]
               -> [: $vl2 | $alpha2 or $beta] )"""))
  /**
   * Down, ruf, up for the left-operand or lemma.
   */
  def excprg_por_lem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = { state =>
    val (downstate, mt) = excprg_por_lem_10.prims_downfun(state)
    val rulestate = ruf(downstate)
    excprg_por_lem_10.prims_upfun(state, mt, rulestate)
  }
  /**
   * Keyed by hashval_vl_por; fails when the inner rule returns no options.
   */
  val excprg_por_lem_1: Strategy[Tlseq, Tlseq] = new Strategy(Hashval.hashval_vl_por, rule =>
    r_make("", { state: Tlstate[Tlseq] =>
      val (downstate, mt) = excprg_por_lem_10.prims_downfun(state)
      val opts = rule.r_func(downstate)
      if (opts.isEmpty) throw fail
      opts map (opt => (opt._1, { () =>
        val rulestate = opt._2()
        excprg_por_lem_10.prims_upfun(state, mt, rulestate)
      }))
    }, Hashval.hashval_vl_por))
  /**
   * Prefix 0 selects alpha1, the first operand of or.
   */
  val excprg_por_ctxtlem_1: Strategy[Tlseq, Tlseq] = s_path_prefix(0::Nil, excprg_por_lem_1)
  val excprg_por_ctxtprimlem_1: Primstrategy[Tlseq, Tlseq] = prims_path_prefix(0::Nil,excprg_por_lem_10)
  def excprg_por_ctxtlem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    val pstrat = prims_path_prefix(0::Nil, excprg_por_lem_10)
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
    }
  }

  /**
   * The same lemma for the right operand: beta is fixed on the left, and alpha1 becomes alpha2 on
   * the right.
   */
  val excprg_por_lem_20: Primstrategy[Tlseq, Tlseq] = prims_lem("or lem 2", Parse.parse_patexpr(""" \W ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
           -> (   [: $vl2 | $beta or $alpha1]
               -> [: $vl2 | $beta or $alpha2] )"""))
  def excprg_por_lem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = { state =>
    val (downstate, mt) = excprg_por_lem_20.prims_downfun(state)
    val rulestate = ruf(downstate)
    excprg_por_lem_20.prims_upfun(state, mt, rulestate)
  }
  /**
   * Same wrapper, driven by excprg_por_lem_20.
   */
  val excprg_por_lem_2: Strategy[Tlseq, Tlseq] = new Strategy(Hashval.hashval_vl_por, rule =>
    r_make("", { state: Tlstate[Tlseq] =>
      val (downstate, mt) = excprg_por_lem_20.prims_downfun(state)
      val opts = rule.r_func(downstate)
      if (opts.isEmpty) throw fail
      opts map (opt => (opt._1, { () =>
        val rulestate = opt._2()
        excprg_por_lem_20.prims_upfun(state, mt, rulestate)
      }))
    }, Hashval.hashval_vl_por))
  /**
   * Prefix 1 here, since the varied operand is the second operand of or.
   */
  val excprg_por_ctxtlem_2: Strategy[Tlseq, Tlseq] = s_path_prefix(1::Nil, excprg_por_lem_2)
  val excprg_por_ctxtprimlem_2: Primstrategy[Tlseq, Tlseq] = prims_path_prefix(1::Nil,excprg_por_lem_20)
  def excprg_por_ctxtlem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    val pstrat = prims_path_prefix(1::Nil, excprg_por_lem_20)
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
    }
  }


  /**
   * Splits program or into two disjuncts that each start with a skip; primr_mlem needs no
   * parameter function because the right side only reuses matched metavariables.
   */
  val excprg_por0: Primtlrule[Tlseq, Tlseq, Function0[Tlstate[HSMatchings]]] =
    OperatorFct.primr_mlem ("por", Parse.parse_patexpr("""    [: $vl2 | $alpha or $beta] <-> [: $vl2 | skip;$alpha] or [: $vl2 | skip;$beta]"""))
  /**
   * Direct form: test, then apply.
   */
  def excprg_por_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { val rulearg = excprg_por0.primr_testfunc(state)
    excprg_por0.primr_appfunc(state, rulearg)
  }
  /**
   * Rule form deferring the or split into its thunk.
   */
  val excprg_por : Tlrule[Tlseq, Tlseq] = new Tlrule(excprg_por0.primr_hash, excprg_por0.primr_name, { state => val rulearg = excprg_por0.primr_testfunc(state)
    List((excprg_por0.primr_name, { () => excprg_por0.primr_appfunc(state, rulearg) })) })


  /**
   * Under last, program or is rewritten to false, with last as the precondition.
   */
  val excprg_last_por0: Primtlrule[Tlseq, Tlseq, Function0[Tlstate[HSMatchings]]] =
    PropSimp.prop_primmlem_pre ("last or", Parse.parse_patexpr("""last -> ([: $vl2 | $alpha or $beta] <-> false)"""))
  def excprg_last_por_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { val rulearg = excprg_last_por0.primr_testfunc(state)
    excprg_last_por0.primr_appfunc(state, rulearg)
  }
  /**
   * Registered as excprg_last_porx while its direct form is excprg_last_por_fun; both use
   * excprg_last_por0.
   */
  val excprg_last_porx : Tlrule[Tlseq, Tlseq] = new Tlrule(excprg_last_por0.primr_hash, excprg_last_por0.primr_name, { state => val rulearg = excprg_last_por0.primr_testfunc(state)
    List((excprg_last_por0.primr_name, { () => excprg_last_por0.primr_appfunc(state, rulearg) })) })

  /**
   * or* lemma whose premise is a bare implication with no \A, \G or \W prefix; its display name
   * repeats the one excprg_por_lem_10 uses.
   */
  val excprg_itlpor_lem_10: Primstrategy[Tlseq, Tlseq] = prims_lem("or lem 1", Parse.parse_patexpr("""   ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
           -> (   [: $vl2 | $alpha1 or* $beta]
               -> [: $vl2 | $alpha2 or* $beta] )"""))
  def excprg_itlpor_lem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = { state =>
    val (downstate, mt) = excprg_itlpor_lem_10.prims_downfun(state)
    val rulestate = ruf(downstate)
    excprg_itlpor_lem_10.prims_upfun(state, mt, rulestate)
  }
  /**
   * Keyed by hashval_vl_itlpor; the usual down, inner options, up wrapper.
   */
  val excprg_itlpor_lem_1: Strategy[Tlseq, Tlseq] = new Strategy(Hashval.hashval_vl_itlpor, rule =>
    r_make("", { state: Tlstate[Tlseq] =>
      val (downstate, mt) = excprg_itlpor_lem_10.prims_downfun(state)
      val opts = rule.r_func(downstate)
      if (opts.isEmpty) throw fail
      opts map (opt => (opt._1, { () =>
        val rulestate = opt._2()
        excprg_itlpor_lem_10.prims_upfun(state, mt, rulestate)
      }))
    }, Hashval.hashval_vl_itlpor))
  /**
   * Prefix 0 targets the left operand of or*.
   */
  val excprg_itlpor_ctxtlem_1: Strategy[Tlseq, Tlseq] = s_path_prefix(0::Nil, excprg_itlpor_lem_1)
  val excprg_itlpor_ctxtprimlem_1: Primstrategy[Tlseq, Tlseq] = prims_path_prefix(0::Nil,excprg_itlpor_lem_10)
  def excprg_itlpor_ctxtlem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    val pstrat = prims_path_prefix(0::Nil, excprg_itlpor_lem_10)
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
    }
  }

  /**
   * Right-operand lemma for or*, again with an unprefixed premise.
   */
  val excprg_itlpor_lem_20: Primstrategy[Tlseq, Tlseq] = prims_lem("or lem 2", Parse.parse_patexpr("""   ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
           -> (   [: $vl2 | $beta or* $alpha1]
               -> [: $vl2 | $beta or* $alpha2] )"""))
  def excprg_itlpor_lem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = { state =>
    val (downstate, mt) = excprg_itlpor_lem_20.prims_downfun(state)
    val rulestate = ruf(downstate)
    excprg_itlpor_lem_20.prims_upfun(state, mt, rulestate)
  }
  /**
   * Wrapper for the right-operand or* lemma.
   */
  val excprg_itlpor_lem_2: Strategy[Tlseq, Tlseq] = new Strategy(Hashval.hashval_vl_itlpor, rule =>
    r_make("", { state: Tlstate[Tlseq] =>
      val (downstate, mt) = excprg_itlpor_lem_20.prims_downfun(state)
      val opts = rule.r_func(downstate)
      if (opts.isEmpty) throw fail
      opts map (opt => (opt._1, { () =>
        val rulestate = opt._2()
        excprg_itlpor_lem_20.prims_upfun(state, mt, rulestate)
      }))
    }, Hashval.hashval_vl_itlpor))
  /**
   * Prefix 1 targets the right operand of or*.
   */
  val excprg_itlpor_ctxtlem_2: Strategy[Tlseq, Tlseq] = s_path_prefix(1::Nil, excprg_itlpor_lem_2)
  val excprg_itlpor_ctxtprimlem_2: Primstrategy[Tlseq, Tlseq] = prims_path_prefix(1::Nil,excprg_itlpor_lem_20)
  def excprg_itlpor_ctxtlem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    val pstrat = prims_path_prefix(1::Nil, excprg_itlpor_lem_20)
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
    }
  }

  /**
   * or*: like excprg_por0 but without the skip, so the chosen branch starts immediately.
   */
  val excprg_itlpor0: Primtlrule[Tlseq, Tlseq, Function0[Tlstate[HSMatchings]]] =
    OperatorFct.primr_mlem ("itlpor", Parse.parse_patexpr("""    [: $vl2 | $alpha or* $beta] <-> [: $vl2 | $alpha] or [: $vl2 | $beta]"""))
  /**
   * Direct form: test, then apply.
   */
  def excprg_itlpor_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { val rulearg = excprg_itlpor0.primr_testfunc(state)
    excprg_itlpor0.primr_appfunc(state, rulearg)
  }
  /**
   * Rule form with the or* split deferred into its single thunk.
   */
  val excprg_itlpor : Tlrule[Tlseq, Tlseq] = new Tlrule(excprg_itlpor0.primr_hash, excprg_itlpor0.primr_name, { state => val rulearg = excprg_itlpor0.primr_testfunc(state)
    List((excprg_itlpor0.primr_name, { () => excprg_itlpor0.primr_appfunc(state, rulearg) })) })

}
