package kiv.tl

import kiv.util.Basicfuns.fail
import kiv.util.Primitive
import kiv.expr._
import kiv.tl.Genrule.{r_set_name, rfun_cnfp, rfun_dnfp}
import kiv.tl.OperatorFct.{r_or, r_or1, rfun_seq2}
import kiv.tl.Prop.prop_ite_posneg_fun

object LTL {

  /*********************************************************************
  * LTL with General LEMMA                                             *
  *********************************************************************/

  def ltl_ev_lem_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state : Tlstate[Tlseq]) => {
      // downfun yields the state that ruf works on, plus mt. upfun needs the original state and mt
      // to rebuild the result from ruf's output. So the three calls must stay in this order, and
      // the original state must be kept. All *_lem_* and *_ctxtlem_* functions below follow this
      // pattern.
      val (downstate, mt) = ltl_ev_lem0.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = ltl_ev_lem0.prims_upfun(state, mt, rulestate)
      upstate
    }

  def ltl_ev_ctxtlem_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    // The path-prefixed strategy is built once per call of this function, outside the closure, and
    // reused for every state the closure receives. The ctxt variants of lemma 1 use prefix
    // List(0); those of lemma 2 use List(1).
    val pstrat = StrategyFct.prims_path_prefix(List(0), ltl_ev_lem0)
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  /*********************************************************************
  * LTL with EVENTUALLY                                                *
  *********************************************************************/

  def ltl_ev_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    // testfunc computes the rule argument, and appfunc runs only after it has returned. A rule
    // that does not apply must therefore fail in testfunc. Every plain *_fun below repeats this
    // pattern with its own rule object.
    val rulearg = ltl_ev0.primr_testfunc(state)
    val rulestate = ltl_ev0.primr_appfunc(state, rulearg)
    rulestate
  }

  def ltl_ev_live_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_ev_live0.primr_testfunc(state)
    val rulestate = ltl_ev_live0.primr_appfunc(state, rulearg)
    rulestate
  }

  def ltl_ev_true_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_ev_true0.primr_testfunc(state)
    val rulestate = ltl_ev_true0.primr_appfunc(state, rulearg)
    rulestate
  }

  def ltl_ev_false_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_ev_false0.primr_testfunc(state)
    val rulestate = ltl_ev_false0.primr_appfunc(state, rulearg)
    rulestate
  }

  def ltl_ev_ev_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_ev_ev0.primr_testfunc(state)
    val rulestate = ltl_ev_ev0.primr_appfunc(state, rulearg)
    rulestate
  }

  def ltl_ev_snx_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_ev_snx0.primr_testfunc(state)
    val rulestate = ltl_ev_snx0.primr_appfunc(state, rulearg)
    rulestate
  }

  def ltl_ev_pos_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_ev_pos0.primr_testfunc(state)
    val rulestate = ltl_ev_pos0.primr_appfunc(state, rulearg)
    rulestate
  }

  def ltl_lst_ev_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_lst_ev0.primr_testfunc(state)
    val rulestate = ltl_lst_ev0.primr_appfunc(state, rulearg)
    rulestate
  }

  def ltl_ev_dnf_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // rfun_dnfp lifts ltl_ev_fun, and ltl_ev_cnf_fun uses rfun_cnfp on the same rule. Changing
    // ltl_ev_fun changes both.
    rfun_dnfp(ltl_ev_fun)(state)

  def ltl_ev_cnf_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_cnfp(ltl_ev_fun)(state)

  def ltl_ev_neg_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_ev_neg0.primr_testfunc(state)
    val rulestate = ltl_ev_neg0.primr_appfunc(state, rulearg)
    rulestate
  }

  //This is a generic function to extract the liveness condition
  def ltl_ev_extract_live[A,B](live_f:A, safe_f:B) : Tlrule[Tlseq,Tlseq] =
    // The ctxt variant wraps the same rule in Genrule.r_path_empty. The two differ only in that
    // wrapper and in the name attached by r_set_name.
    r_set_name("ev extract live",ltl_ev_live)
  def ltl_ev_extract_live_ctxt[A,B](live_f:A, safe_f:B) : Tlrule[Tlseq,Tlseq] =
    r_set_name("ev extract live ctxt",Genrule.r_path_empty(ltl_ev_live))

  /*********************************************************************
  * LTL with UNTIL                                                     *
  *********************************************************************/

  def ltl_untl_lem_1_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = ltl_untl_lem_10.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = ltl_untl_lem_10.prims_upfun(state, mt, rulestate)
      upstate
    }

  def ltl_untl_ctxtlem_1_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    val pstrat = StrategyFct.prims_path_prefix(List(0), ltl_untl_lem_10)
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  def ltl_untl_lem_2_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = ltl_untl_lem_20.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = ltl_untl_lem_20.prims_upfun(state, mt, rulestate)
      upstate
    }

  def ltl_untl_ctxtlem_2_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    // Lemma 2 is run under path prefix List(1), unlike List(0) for lemma 1. The same split holds
    // for unless and sustain.
    val pstrat = StrategyFct.prims_path_prefix(List(1), ltl_untl_lem_20)
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  def ltl_untl_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_untl0.primr_testfunc(state)
    val rulestate = ltl_untl0.primr_appfunc(state, rulearg)
    rulestate
  }

  def ltl_untl_live_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_untl_live0.primr_testfunc(state)
    val rulestate = ltl_untl_live0.primr_appfunc(state, rulearg)
    rulestate
  }

  def ltl_untl_true_1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_untl_true_10.primr_testfunc(state)
    val rulestate = ltl_untl_true_10.primr_appfunc(state, rulearg)
    rulestate
  }

  def ltl_untl_false_1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_untl_false_10.primr_testfunc(state)
    val rulestate = ltl_untl_false_10.primr_appfunc(state, rulearg)
    rulestate
  }

  def ltl_untl_true_2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_untl_true_20.primr_testfunc(state)
    val rulestate = ltl_untl_true_20.primr_appfunc(state, rulearg)
    rulestate
  }

  def ltl_untl_false_2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_untl_false_20.primr_testfunc(state)
    val rulestate = ltl_untl_false_20.primr_appfunc(state, rulearg)
    rulestate
  }

  def ltl_lst_untl_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_lst_untl0.primr_testfunc(state)
    val rulestate = ltl_lst_untl0.primr_appfunc(state, rulearg)
    rulestate
  }

  def ltl_untl_neg_1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_untl_neg_10.primr_testfunc(state)
    val rulestate = ltl_untl_neg_10.primr_appfunc(state, rulearg)
    rulestate
  }

  def ltl_untl_pos_2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_untl_pos_20.primr_testfunc(state)
    val rulestate = ltl_untl_pos_20.primr_appfunc(state, rulearg)
    rulestate
  }

  def ltl_untl_cnd_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_untl_cnd0.primr_testfunc(state)
    val rulestate = ltl_untl_cnd0.primr_appfunc(state, rulearg)
    rulestate
  }

  def ltl_untl_cnf_new_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_untl_cnf_new0.primr_testfunc(state)
    val rulestate = ltl_untl_cnf_new0.primr_appfunc(state, rulearg)
    rulestate
  }

  def ltl_untl_ite_2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_untl_ite_20.primr_testfunc(state)
    val rulestate = ltl_untl_ite_20.primr_appfunc(state, rulearg)
    rulestate
  }

  def ltl_until_posneg_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // rfun_seq2 runs ltl_untl_ite_2_fun first and prop_ite_posneg_fun second. The unless posneg
    // functions pair each ite rule with prop_ite_posneg_fun in the same order.
    rfun_seq2(ltl_untl_ite_2_fun, prop_ite_posneg_fun)(state)

  def ltl_untl_extract_live[A,B](live_f:A, safe_f:B) : Tlrule[Tlseq,Tlseq] =
    r_set_name("until extract live",ltl_untl_live)
  def ltl_untl_extract_live_ctxt[A,B](live_f:A, safe_f:B) : Tlrule[Tlseq,Tlseq] =
    r_set_name("until extract live ctxt",Genrule.r_path_empty(ltl_untl_live))

  /*********************************************************************
  * LTL with LENGTH                                                    *
  *********************************************************************/

  def ltl_lgth_dnf_app[A](state : Tlstate[A], phi:Expr, phis:List[Expr], psis:List[Expr]) : Tlstate[((List[Xov],Expr),Expr)] = {
    val devinfo = state.st_devinfo
    // Only conjuncts of psis that are not in phis are kept. The test has already checked that phis
    // is a subset of psis.
    val psi = FormulaFct.mk_conjunction(Primitive.detdifference(psis,phis))
    val ys = psi.unprimedvars
    // Fresh names must avoid every variable of phi and of the leftover psi. They are drawn against
    // the variables currently in the state.
    var forbs = Primitive.detunion_eq(phi.allvars,psi.allvars)
    var pats = state.st_vars
    val xs = Variables.get_new_static_vars_if_needed(ys,pats,forbs,devinfo)
    // zip pairs by position, so each unprimed y is replaced by the fresh x generated for it.
    var theta : List[(Expr,Expr)] = ys zip xs
    val ys1 = psi.primedvars
    // The first batch of fresh names is added to the forbidden set before the second batch is
    // drawn. This keeps xs1 from reusing a name from xs.
    forbs = Primitive.detunion_eq(xs,forbs)
    pats = Primitive.detunion_eq(pats,forbs)
    val xs1 = Variables.get_new_static_vars_if_needed(ys1,pats,forbs,devinfo)
    // Primed occurrences y' are mapped to the second batch. For example, psi = q(a,b') gives a ->
    // x0 and b' -> x1, so _psi0 = q(x0,x1).
    theta = theta:::(ys1.map(ExprConstrs.mkprime) zip xs1)
    val ys2 = psi.dprimedvars
    // Double-primed occurrences are mapped back to the plain variable, not to a fresh one.
    theta = theta:::(ys2.map(ExprConstrs.mkdprime) zip ys2)
    val vl0 = xs:::xs1
    // These are the equations xs = ys and xs1 = ys'. In the example above they read x0 = a and x1
    // = b', in the same order as vl0.
    val _psi1 = FormulaFct.mk_conjunction(Primitive.Map2(Exprfuns.mkeq,xs,ys)
       ::: Primitive.Map2(Exprfuns.mkeq,xs1,ys1.map(ExprConstrs.mkprime)))
    // theta is applied only to the leftover conjunction psi; phi is not renamed.
    val _psi0 = psi.mapping_apply_expr(theta)
    state.setSt_obj(((vl0,_psi1),_psi0))
  }

  /**
   * Test half of the length-DNF rule. obj._1 is the larger formula psi and obj._2 is phi. It fails
   * unless every conjunct of phi is also a conjunct of psi. The check runs here, before any
   * renaming, and the returned thunk defers the work to ltl_lgth_dnf_app.
   */
  def ltl_lgth_dnf_tst(state : Tlstate[(Expr,Expr)]) : () => Tlstate[((List[Xov],Expr),Expr)] = {
    val obj = state.st_obj
    val psi = obj._1
    val phi = obj._2
    val phis = phi.split_conjunction
    val psis = psi.split_conjunction
    if (!Primitive.subsetp(phis,psis)) fail
    () => ltl_lgth_dnf_app(state,phi,phis,psis)
  }

  def ltl_lgth_dnf_fun(state:Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_lgth_dnf0.primr_testfunc(state)
    val rulestate = ltl_lgth_dnf0.primr_appfunc(state, rulearg)
    rulestate
  }

  def ltl_lgth_last_dnf_fun(state:Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_lgth_last_dnf0.primr_testfunc(state)
    val rulestate = ltl_lgth_last_dnf0.primr_appfunc(state, rulearg)
    rulestate
  }

  def ltl_lgth_cnf_app( phis:List[Expr], psis:List[Expr]) : Expr = {
    val _psi1 = FormulaFct.mk_t_f_neg(FormulaFct.mk_conjunction(Primitive.detdifference(psis,phis)))
    _psi1
  }

  /**
   * Runs the same subset check as the DNF test. The thunk yields mk_t_f_neg applied to the
   * conjunction of the conjuncts psi has beyond phi.
   */
  def ltl_lgth_cnf_tst(obj : (Expr,Expr)) : () => Expr = {
    val psi = obj._1
    val phi = obj._2
    val phis = phi.split_conjunction
    val psis = psi.split_conjunction
    if (!Primitive.subsetp(phis,psis)) fail
    () => ltl_lgth_cnf_app(phis,psis)
  }

  def ltl_lgth_last_cnf_fun(state:Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_lgth_last_cnf0.primr_testfunc(state)
    val rulestate = ltl_lgth_last_cnf0.primr_appfunc(state, rulearg)
    rulestate
  }

  /*********************************************************************
  * LTL with UNLESS                                                    *
  *********************************************************************/

  def ltl_unls_lem_1_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = ltl_unls_lem_10.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = ltl_unls_lem_10.prims_upfun(state, mt, rulestate)
      upstate
    }

  def ltl_unls_ctxtlem_1_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    val pstrat = StrategyFct.prims_path_prefix(List(0), ltl_unls_lem_10)
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  def ltl_unls_lem_2_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = ltl_unls_lem_20.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = ltl_unls_lem_20.prims_upfun(state, mt, rulestate)
      upstate
    }

  def ltl_unls_ctxtlem_2_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    val pstrat = StrategyFct.prims_path_prefix(List(1), ltl_unls_lem_20)
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  def ltl_unls_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_unls0.primr_testfunc(state)
    val rulestate = ltl_unls0.primr_appfunc(state, rulearg)
    rulestate
  }

  def ltl_relyguar_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_relyguar0.primr_testfunc(state)
    val rulestate = ltl_relyguar0.primr_appfunc(state, rulearg)
    rulestate
  }

  def ltl_relyguar2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_relyguar20.primr_testfunc(state)
    val rulestate = ltl_relyguar20.primr_appfunc(state, rulearg)
    rulestate
  }

  def ltl_unls_safe_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_unls_safe0.primr_testfunc(state)
    val rulestate = ltl_unls_safe0.primr_appfunc(state, rulearg)
    rulestate
  }

  def ltl_relyguar_safe_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_relyguar_safe0.primr_testfunc(state)
    val rulestate = ltl_relyguar_safe0.primr_appfunc(state, rulearg)
    rulestate
  }

  def ltl_relyguar2_safe_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_relyguar2_safe0.primr_testfunc(state)
    val rulestate = ltl_relyguar2_safe0.primr_appfunc(state, rulearg)
    rulestate
  }

  def ltl_unls_true_1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_unls_true_10.primr_testfunc(state)
    val rulestate = ltl_unls_true_10.primr_appfunc(state, rulearg)
    rulestate
  }

  def ltl_unls_false_1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_unls_false_10.primr_testfunc(state)
    val rulestate = ltl_unls_false_10.primr_appfunc(state, rulearg)
    rulestate
  }

  def ltl_unls_true_2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_unls_true_20.primr_testfunc(state)
    val rulestate = ltl_unls_true_20.primr_appfunc(state, rulearg)
    rulestate
  }

  def ltl_unls_false_2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_unls_false_20.primr_testfunc(state)
    val rulestate = ltl_unls_false_20.primr_appfunc(state, rulearg)
    rulestate
  }

  def ltl_unls_neg_1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_unls_neg_10.primr_testfunc(state)
    val rulestate = ltl_unls_neg_10.primr_appfunc(state, rulearg)
    rulestate
  }

  def ltl_unls_pos_2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_unls_pos_20.primr_testfunc(state)
    val rulestate = ltl_unls_pos_20.primr_appfunc(state, rulearg)
    rulestate
  }

  def ltl_lst_unls_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_lst_unls0.primr_testfunc(state)
    val rulestate = ltl_lst_unls0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * The alternatives are handed to r_or1 in this order. Only ltl_unls_neg_1 and ltl_lst_unls are
   * wrapped in simp_post, so only they get simp_f run after them. simp_f is passed as a thunk.
   */
  def simpn_unls(simp_f:Tlrule[Tlseq,Tlseq]) : Tlrule[Tlseq,Tlseq] = r_or1(List(ltl_unls_true_1,ltl_unls_false_1,ltl_unls_true_2,
    ltl_unls_false_2,ltl_unls_pos_2, PropSimp.simp_post(ltl_unls_neg_1, () => simp_f),
    PropSimp.simp_post(ltl_lst_unls, () => simp_f)))

  def ltl_unls_cnf_new_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_unls_cnf_new0.primr_testfunc(state)
    val rulestate = ltl_unls_cnf_new0.primr_appfunc(state, rulearg)
    rulestate
  }

  def ltl_unls_ite_1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_unls_ite_10.primr_testfunc(state)
    val rulestate = ltl_unls_ite_10.primr_appfunc(state, rulearg)
    rulestate
  }

  def ltl_unls_ite_2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_unls_ite_20.primr_testfunc(state)
    val rulestate = ltl_unls_ite_20.primr_appfunc(state, rulearg)
    rulestate
  }

  def ltl_unless_posneg_1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(ltl_unls_ite_1_fun, prop_ite_posneg_fun)(state)

  def ltl_unless_posneg_2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(ltl_unls_ite_2_fun, prop_ite_posneg_fun)(state)

  def ltl_unls_extract_safe[A,B](live_f:A,safe_f:B) : Tlrule[Tlseq,Tlseq] =
    // The plain and ctxt versions must list the same three rules in the same order, with
    // ltl_relyguar2_safe first. The ctxt version only adds r_path_empty.
    r_set_name("unless extract safe", r_or(List(ltl_relyguar2_safe,ltl_relyguar_safe,ltl_unls_safe)))
  def ltl_unls_extract_safe_ctxt[A,B](live_f:A,safe_f:B) : Tlrule[Tlseq,Tlseq] =
    r_set_name("unless extract safe ctxt", Genrule.r_path_empty(r_or(List(ltl_relyguar2_safe,ltl_relyguar_safe,ltl_unls_safe))))

  /*********************************************************************
  * LTL with Sustain                                                   *
  *********************************************************************/

  def ltl_sus_lem_1_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = ltl_sus_lem_10.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = ltl_sus_lem_10.prims_upfun(state, mt, rulestate)
      upstate
    }

  def ltl_sus_ctxtlem_1_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    val pstrat = StrategyFct.prims_path_prefix(List(0), ltl_sus_lem_10)
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  def ltl_sus_lem_2_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = ltl_sus_lem_20.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = ltl_sus_lem_20.prims_upfun(state, mt, rulestate)
      upstate
    }

  def ltl_sus_ctxtlem_2_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    val pstrat = StrategyFct.prims_path_prefix(List(1), ltl_sus_lem_20)
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  def ltl_sus_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_sus0.primr_testfunc(state)
    val rulestate = ltl_sus0.primr_appfunc(state, rulearg)
    rulestate
  }

  def ltl_lst_sus_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_lst_sus0.primr_testfunc(state)
    val rulestate = ltl_lst_sus0.primr_appfunc(state, rulearg)
    rulestate
  }

  def ltl_sus_true_1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_sus_true_10.primr_testfunc(state)
    val rulestate = ltl_sus_true_10.primr_appfunc(state, rulearg)
    rulestate
  }

  def ltl_sus_false_1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_sus_false_10.primr_testfunc(state)
    val rulestate = ltl_sus_false_10.primr_appfunc(state, rulearg)
    rulestate
  }

  def ltl_sus_true_2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_sus_true_20.primr_testfunc(state)
    val rulestate = ltl_sus_true_20.primr_appfunc(state, rulearg)
    rulestate
  }

  def ltl_sus_false_2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_sus_false_20.primr_testfunc(state)
    val rulestate = ltl_sus_false_20.primr_appfunc(state, rulearg)
    rulestate
  }

  def ltl_sus_neg_1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_sus_neg_10.primr_testfunc(state)
    val rulestate = ltl_sus_neg_10.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * The sustain DNF step lifts ltl_sus_fun through rfun_dnfp. Unlike eventually, sustain has no
   * rfun_cnfp lifting here; its CNF form goes through ltl_sus_cnf_new0 instead.
   */
  def ltl_sus_dnf_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_dnfp(ltl_sus_fun)(state)

  def ltl_sus_cnf_new_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_sus_cnf_new0.primr_testfunc(state)
    val rulestate = ltl_sus_cnf_new0.primr_appfunc(state, rulearg)
    rulestate
  }

  def ltl_sus_safe_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_sus_safe0.primr_testfunc(state)
    val rulestate = ltl_sus_safe0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * The ctxt variant wraps ltl_sus_safe in Genrule.r_path_empty. The two differ only in that
   * wrapper and in the rule name.
   */
  def ltl_sus_extract_safe[A,B](live_f:A,safe_f:B) : Tlrule[Tlseq,Tlseq] =
    r_set_name("sustains extract safe", ltl_sus_safe)
  def ltl_sus_extract_safe_ctxt[A,B](live_f:A,safe_f:B) : Tlrule[Tlseq,Tlseq] =
    r_set_name("sustains extract safe ctxt", Genrule.r_path_empty(ltl_sus_safe))

}
