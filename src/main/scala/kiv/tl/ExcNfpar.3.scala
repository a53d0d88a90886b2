package kiv.tl

import kiv.mvmatch.PatProg
import kiv.prog.{Anydeclaration, Prog}

/**
 * Rule functions for the excnfpar rule families (nfilvlb, nfilvrb, nfilvl, nfilvr, nfilv). Every
 * *_fun here runs the primitives of the matching *0 rule or strategy value directly on a
 * Tlstate[Tlseq].
 */
object ExcNfpar {

  import Genrule.{r_set_name, rfun_path_starts_with}
  import OperatorFct._
  import StrategyFct._

  /***** nfilvlb ****/

  def excnfpar_nfilvlb_lem_fun (ruf: Function1[Tlstate[Tlseq],Tlstate[Tlseq]]) =
    { (state: Tlstate[Tlseq]) =>
      // downfun splits the state into the sub-state the inner rule works on and mt. mt is the
      // context that upfun needs to put the result back together.
      val (downstate, mt) = excnfpar_nfilvlb_lem0.prims_downfun.apply (state)
      val rulestate = ruf.apply (downstate)
      // upfun takes the original state as well as mt and the inner result. The state before the
      // descent must therefore be kept, not replaced by downstate.
      excnfpar_nfilvlb_lem0.prims_upfun.apply (state, mt, rulestate)
    }

  def excnfpar_nfilvlb_ctxtlem_fun (ruf: Function1[Tlstate[Tlseq],Tlstate[Tlseq]]) = {
    // The path-prefixed strategy is built once per call of this method. Every state passed to the
    // returned closure then reuses it. Position 3 must agree with excnfpar_ctxt_nfilvlb_dis_fun,
    // which tests the path for the same 3.
    val pstrat = prims_path_prefix (List(3), excnfpar_nfilvlb_lem0)
    (state: Tlstate[Tlseq]) =>
    // Same down/rule/up order as excnfpar_nfilvlb_lem_fun. The only difference is that descent is
    // restricted by the path prefix List(3).
    val (downstate, mt) = pstrat.prims_downfun.apply (state)
    val rulestate = ruf.apply (downstate)
    pstrat.prims_upfun.apply (state, mt, rulestate)
  }

  def excnfpar_nfilvlb_dis_fun (state: Tlstate[Tlseq]) = {
    // The test function produces the argument that the application function consumes. Both get the
    // same state, so the test must run first.
    val rulearg = excnfpar_nfilvlb_dis0.primr_testfunc.apply (state)
    val rulestate = excnfpar_nfilvlb_dis0.primr_appfunc.apply (state, rulearg)
    rulestate
  }

  def excnfpar_ctxt_nfilvlb_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    // Runs the nfilvlb split only where the path starts with 3, the position that
    // excnfpar_nfilvlb_ctxtlem_fun prefixes.
    rfun_path_starts_with  (excnfpar_nfilvlb_dis_fun _, 3)(state)

  def excnfpar_nfilvlb_ex_fun (state: Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvlb_ex0.primr_testfunc.apply (state)
    val rulestate = excnfpar_nfilvlb_ex0.primr_appfunc.apply (state, rulearg)
    rulestate
  }

  def excnfpar_nfilvlb_false_fun (state: Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvlb_false0.primr_testfunc.apply (state)
    val rulestate = excnfpar_nfilvlb_false0.primr_appfunc.apply (state, rulearg)
    rulestate
  }

  def excnfpar_nfilvlb_lst_h_fun (state: Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvlb_lst_h0.primr_testfunc.apply (state)
    val rulestate = excnfpar_nfilvlb_lst_h0.primr_appfunc.apply (state, rulearg)
    rulestate
  }

  /**
   * Builds a rule that runs the lemma strategy around an r_opt-wrapped pre_rule and then rw_rule.
   * The combined rule is renamed to rw_rule's name, so it shows up under that name rather than the
   * composite's.
   */
  def excnfpar_nfilvlb_rw[A] (pre_rule: Tlrule[Tlseq,Tlseq], rw_rule: Tlrule[Tlseq,A]): Tlrule[Tlseq,A] =
    r_set_name(rw_rule.r_name, r_seq2(s_apply(excnfpar_nfilvlb_lem, r_opt(pre_rule)), rw_rule))

  def excnfpar_nfilvlb_rw_fun[A] (pre_rule: Function1[Tlstate[Tlseq],Tlstate[Tlseq]], rw_rule: Function1[Tlstate[Tlseq],A]): Function1[Tlstate[Tlseq],A] =
    // Function counterpart of excnfpar_nfilvlb_rw. It uses the plain lemma function, not the
    // path-prefixed one, and sets no name.
    rfun_seq2 (excnfpar_nfilvlb_lem_fun(rfun_opt(pre_rule)), rw_rule)

  /**
   * The lst, stp and wstp rules below all follow this shape. They differ only in the helper rule
   * applied after the lemma step.
   */
  def excnfpar_nfilvlb_lst (pre_rule: Tlrule[Tlseq,Tlseq]): Tlrule[Tlseq,Tlseq] = excnfpar_nfilvlb_rw(pre_rule, excnfpar_nfilvlb_lst_h)

  /**
   * Must stay in step with excnfpar_nfilvlb_lst: same pre_rule wrapping and same helper, but in
   * function form.
   */
  def excnfpar_nfilvlb_lst_fun (pre_rule: Function1[Tlstate[Tlseq],Tlstate[Tlseq]]): Function1[Tlstate[Tlseq],Tlstate[Tlseq]] =
    excnfpar_nfilvlb_rw_fun (pre_rule, excnfpar_nfilvlb_lst_h_fun _)

  def excnfpar_nfilvlb_stp_h_fun(state: Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvlb_stp_h0.primr_testfunc.apply (state)
    val rulestate = excnfpar_nfilvlb_stp_h0.primr_appfunc.apply (state, rulearg)
    rulestate
  }

  def excnfpar_nfilvlb_stp (pre_rule: Tlrule[Tlseq,Tlseq]): Tlrule[Tlseq,Tlseq] = excnfpar_nfilvlb_rw(pre_rule, excnfpar_nfilvlb_stp_h)

  def excnfpar_nfilvlb_stp_fun (pre_rule: Function1[Tlstate[Tlseq],Tlstate[Tlseq]]): Function1[Tlstate[Tlseq],Tlstate[Tlseq]] =
    excnfpar_nfilvlb_rw_fun (pre_rule, excnfpar_nfilvlb_stp_h_fun _)

  def excnfpar_nfilvlb_wstp_h_fun(state: Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvlb_wstp_h0.primr_testfunc.apply (state)
    val rulestate = excnfpar_nfilvlb_wstp_h0.primr_appfunc.apply (state, rulearg)
    rulestate
  }

  def excnfpar_nfilvlb_wstp (pre_rule: Tlrule[Tlseq,Tlseq]): Tlrule[Tlseq,Tlseq] = excnfpar_nfilvlb_rw(pre_rule, excnfpar_nfilvlb_wstp_h)

  def excnfpar_nfilvlb_wstp_fun (pre_rule: Function1[Tlstate[Tlseq],Tlstate[Tlseq]]): Function1[Tlstate[Tlseq],Tlstate[Tlseq]] =
    excnfpar_nfilvlb_rw_fun (pre_rule, excnfpar_nfilvlb_wstp_h_fun _)

  /***** nfilvrb ****/

  def excnfpar_nfilvrb_lem_fun (ruf: Function1[Tlstate[Tlseq],Tlstate[Tlseq]]) =
    { (state: Tlstate[Tlseq]) =>
      val (downstate, mt) = excnfpar_nfilvrb_lem0.prims_downfun.apply (state)
      val rulestate = ruf.apply (downstate)
      excnfpar_nfilvrb_lem0.prims_upfun.apply (state, mt, rulestate)
    }

  def excnfpar_nfilvrb_ctxtlem_fun(ruf: Function1[Tlstate[Tlseq], Tlstate[Tlseq]]) = {
    // nfilvrb prefixes position 1, unlike nfilvlb's 3. excnfpar_ctxt_nfilvrb_dis_fun tests the
    // same 1.
    val pstrat = prims_path_prefix(List(1), excnfpar_nfilvrb_lem0)
    (state: Tlstate[Tlseq]) =>
      val (downstate, mt) = pstrat.prims_downfun.apply(state)
      val rulestate = ruf.apply(downstate)
      pstrat.prims_upfun.apply(state, mt, rulestate)
  }

  def excnfpar_nfilvrb_dis_fun (state : Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvrb_dis0.primr_testfunc.apply (state)
    val rulestate = excnfpar_nfilvrb_dis0.primr_appfunc.apply (state, rulearg)
    rulestate
  }

  def excnfpar_ctxt_nfilvrb_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    // Position 1 matches the prefix used in excnfpar_nfilvrb_ctxtlem_fun.
    rfun_path_starts_with (excnfpar_nfilvrb_dis_fun _, 1)(state)

  def excnfpar_nfilvrb_ex_fun (state: Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvrb_ex0.primr_testfunc.apply (state)
    val rulestate = excnfpar_nfilvrb_ex0.primr_appfunc.apply (state, rulearg)
    rulestate
  }

  def excnfpar_nfilvrb_false_fun (state: Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvrb_false0.primr_testfunc.apply (state)
    val rulestate = excnfpar_nfilvrb_false0.primr_appfunc.apply (state, rulearg)
    rulestate
  }

  def excnfpar_nfilvrb_lst_h_fun (state: Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvrb_lst_h0.primr_testfunc.apply (state)
    val rulestate = excnfpar_nfilvrb_lst_h0.primr_appfunc.apply (state, rulearg)
    rulestate
  }

  def excnfpar_nfilvrb_stp_h_fun (state: Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvrb_stp_h0.primr_testfunc.apply (state)
    val rulestate = excnfpar_nfilvrb_stp_h0.primr_appfunc.apply (state, rulearg)
    rulestate
  }

  def excnfpar_nfilvrb_wstp_h_fun (state: Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvrb_wstp_h0.primr_testfunc.apply (state)
    val rulestate = excnfpar_nfilvrb_wstp_h0.primr_appfunc.apply (state, rulearg)
    rulestate
  }

  /***** nfilvl ****/

   def excnfpar_nfilvl_lem_fun (ruf: Function1[Tlstate[Tlseq],Tlstate[Tlseq]]) =
     { (state: Tlstate[Tlseq]) =>
       val (downstate, mt) = excnfpar_nfilvl_lem0.prims_downfun.apply (state)
       val rulestate = ruf.apply (downstate)
       excnfpar_nfilvl_lem0.prims_upfun.apply (state, mt, rulestate)
     }

   def excnfpar_nfilvl_ctxtlem_fun(ruf: Function1[Tlstate[Tlseq], Tlstate[Tlseq]]) = {
     // The first nfilvl lemma is prefixed at 1, and excnfpar_ctxt_nfilvl_dis_fun tests 1. The
     // second lemma, excnfpar_nfilvl_ctxtlem_2_fun, uses 3 instead.
     val pstrat = prims_path_prefix(List(1), excnfpar_nfilvl_lem0)
     (state: Tlstate[Tlseq]) =>
       val (downstate, mt) = pstrat.prims_downfun.apply(state)
       val rulestate = ruf.apply(downstate)
       pstrat.prims_upfun.apply(state, mt, rulestate)
   }

  def excnfpar_nfilvl_lem_2_fun (ruf: Function1[Tlstate[Tlseq],Tlstate[Tlseq]]) =
    { (state: Tlstate[Tlseq]) =>
      val (downstate, mt) = excnfpar_nfilvl_lem_20.prims_downfun.apply (state)
      val rulestate = ruf.apply (downstate)
      excnfpar_nfilvl_lem_20.prims_upfun.apply (state, mt, rulestate)
    }

  def excnfpar_nfilvl_ctxtlem_2_fun(ruf: Function1[Tlstate[Tlseq], Tlstate[Tlseq]]) = {
    // The second nfilvl lemma descends at position 3, the opposite side from
    // excnfpar_nfilvl_ctxtlem_fun.
    val pstrat = prims_path_prefix(List(3), excnfpar_nfilvl_lem_20)
    (state: Tlstate[Tlseq]) =>
      val (downstate, mt) = pstrat.prims_downfun.apply(state)
      val rulestate = ruf.apply(downstate)
      pstrat.prims_upfun.apply(state, mt, rulestate)
  }

  def excnfpar_nfilvl_dis_fun (state : Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvl_dis0.primr_testfunc.apply (state)
    val rulestate = excnfpar_nfilvl_dis0.primr_appfunc.apply (state, rulearg)
    rulestate
  }

  def excnfpar_ctxt_nfilvl_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    // Position 1 pairs with excnfpar_nfilvl_ctxtlem_fun, not with the position-3 variant.
    rfun_path_starts_with (excnfpar_nfilvl_dis_fun _, 1)(state)

  def excnfpar_nfilvl_ex_fun (state: Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvl_ex0.primr_testfunc.apply (state)
    val rulestate = excnfpar_nfilvl_ex0.primr_appfunc.apply (state, rulearg)
    rulestate
  }

  def excnfpar_nfilvl_false_fun (state: Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvl_false0.primr_testfunc.apply (state)
    val rulestate = excnfpar_nfilvl_false0.primr_appfunc.apply (state, rulearg)
    rulestate
  }

  def excnfpar_nfilvl_lst_h_fun (state: Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvl_lst_h0.primr_testfunc.apply (state)
    val rulestate = excnfpar_nfilvl_lst_h0.primr_appfunc.apply (state, rulearg)
    rulestate
  }

  def excnfpar_nfilvl_wstp_h_fun (state: Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvl_wstp_h0.primr_testfunc.apply (state)
    val rulestate = excnfpar_nfilvl_wstp_h0.primr_appfunc.apply (state, rulearg)
    rulestate
  }

  def excnfpar_nfilvl_blck_h_fun (state: Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvl_blck_h0.primr_testfunc.apply (state)
    val rulestate = excnfpar_nfilvl_blck_h0.primr_appfunc.apply (state, rulearg)
    rulestate
  }

  def excnfpar_nfilvl_stp_h_fun (state: Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvl_stp_h0.primr_testfunc.apply (state)
    val rulestate = excnfpar_nfilvl_stp_h0.primr_appfunc.apply (state, rulearg)
    rulestate
  }

  def excnfpar_nfilvl_bstp_h_fun (state: Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvl_bstp_h0.primr_testfunc.apply (state)
    val rulestate = excnfpar_nfilvl_bstp_h0.primr_appfunc.apply (state, rulearg)
    rulestate
  }

  /***** nfilvr ****/

   def excnfpar_nfilvr_lem_fun (ruf: Function1[Tlstate[Tlseq],Tlstate[Tlseq]]) =
     { (state: Tlstate[Tlseq]) =>
       val (downstate, mt) = excnfpar_nfilvr_lem0.prims_downfun.apply (state)
       val rulestate = ruf.apply (downstate)
       excnfpar_nfilvr_lem0.prims_upfun.apply (state, mt, rulestate)
     }

   def excnfpar_nfilvr_ctxtlem_fun(ruf: Function1[Tlstate[Tlseq], Tlstate[Tlseq]]) = {
     // For nfilvr the positions are mirrored relative to nfilvl. The first lemma uses 3 and the
     // second uses 1. The context split tests 3.
     val pstrat = prims_path_prefix(List(3), excnfpar_nfilvr_lem0)
     (state: Tlstate[Tlseq]) =>
       val (downstate, mt) = pstrat.prims_downfun.apply(state)
       val rulestate = ruf.apply(downstate)
       pstrat.prims_upfun.apply(state, mt, rulestate)
   }

  def excnfpar_nfilvr_lem_2_fun (ruf: Function1[Tlstate[Tlseq],Tlstate[Tlseq]]) =
    { (state: Tlstate[Tlseq]) =>
      val (downstate, mt) = excnfpar_nfilvr_lem_20.prims_downfun.apply (state)
      val rulestate = ruf.apply (downstate)
      excnfpar_nfilvr_lem_20.prims_upfun.apply (state, mt, rulestate)
    }

  def excnfpar_nfilvr_ctxtlem_2_fun(ruf: Function1[Tlstate[Tlseq], Tlstate[Tlseq]]) = {
    // Position 1, mirroring excnfpar_nfilvl_ctxtlem_2_fun's 3.
    val pstrat = prims_path_prefix(List(1), excnfpar_nfilvr_lem_20)
    (state: Tlstate[Tlseq]) =>
      val (downstate, mt) = pstrat.prims_downfun.apply(state)
      val rulestate = ruf.apply(downstate)
      pstrat.prims_upfun.apply(state, mt, rulestate)
  }

  def excnfpar_nfilvr_dis_fun (state : Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvr_dis0.primr_testfunc.apply (state)
    val rulestate = excnfpar_nfilvr_dis0.primr_appfunc.apply (state, rulearg)
    rulestate
  }

  def excnfpar_ctxt_nfilvr_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    // Position 3 pairs with excnfpar_nfilvr_ctxtlem_fun.
    rfun_path_starts_with (excnfpar_nfilvr_dis_fun _, 3)(state)

  def excnfpar_nfilvr_ex_fun (state: Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvr_ex0.primr_testfunc.apply (state)
    val rulestate = excnfpar_nfilvr_ex0.primr_appfunc.apply (state, rulearg)
    rulestate
  }

  def excnfpar_nfilvr_false_fun (state: Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvr_false0.primr_testfunc.apply (state)
    val rulestate = excnfpar_nfilvr_false0.primr_appfunc.apply (state, rulearg)
    rulestate
  }

  def excnfpar_nfilvr_lst_h_fun (state: Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvr_lst_h0.primr_testfunc.apply (state)
    val rulestate = excnfpar_nfilvr_lst_h0.primr_appfunc.apply (state, rulearg)
    rulestate
  }

  def excnfpar_nfilvr_wstp_h_fun (state: Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvr_wstp_h0.primr_testfunc.apply (state)
    val rulestate = excnfpar_nfilvr_wstp_h0.primr_appfunc.apply (state, rulearg)
    rulestate
  }

  def excnfpar_nfilvr_blck_h_1_fun (state: Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvr_blck_h_10.primr_testfunc.apply (state)
    val rulestate = excnfpar_nfilvr_blck_h_10.primr_appfunc.apply (state, rulearg)
    rulestate
  }

  def excnfpar_nfilvr_stp_h_fun (state: Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvr_stp_h0.primr_testfunc.apply (state)
    val rulestate = excnfpar_nfilvr_stp_h0.primr_appfunc.apply (state, rulearg)
    rulestate
  }

  def excnfpar_nfilvr_bstp_h_fun (state: Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvr_bstp_h0.primr_testfunc.apply (state)
    val rulestate = excnfpar_nfilvr_bstp_h0.primr_appfunc.apply (state, rulearg)
    rulestate
  }

  /***** nfilv ****/

   def excnfpar_nfilv_lem_1_fun (ruf: Function1[Tlstate[Tlseq],Tlstate[Tlseq]]) =
     { (state: Tlstate[Tlseq]) =>
       val (downstate, mt) = excnfpar_nfilv_lem_10.prims_downfun.apply (state)
       val rulestate = ruf.apply (downstate)
       excnfpar_nfilv_lem_10.prims_upfun.apply (state, mt, rulestate)
     }

   def excnfpar_nfilv_ctxtlem_1_fun(ruf: Function1[Tlstate[Tlseq], Tlstate[Tlseq]]) = {
     // nfilv has four path-prefixed lemmas at positions 1, 3, 0 and 2. The two lbl variants use 0
     // and 2, distinct from the 1 and 3 of lem_1 and lem_2.
     val pstrat = prims_path_prefix(List(1), excnfpar_nfilv_lem_10)
     (state: Tlstate[Tlseq]) =>
       val (downstate, mt) = pstrat.prims_downfun.apply(state)
       val rulestate = ruf.apply(downstate)
       pstrat.prims_upfun.apply(state, mt, rulestate)
   }

  def excnfpar_nfilv_lem_2_fun (ruf: Function1[Tlstate[Tlseq],Tlstate[Tlseq]]) =
    { (state: Tlstate[Tlseq]) =>
      val (downstate, mt) = excnfpar_nfilv_lem_20.prims_downfun.apply (state)
      val rulestate = ruf.apply (downstate)
      excnfpar_nfilv_lem_20.prims_upfun.apply (state, mt, rulestate)
    }

  def excnfpar_nfilv_ctxtlem_2_fun(ruf: Function1[Tlstate[Tlseq], Tlstate[Tlseq]]) = {
    val pstrat = prims_path_prefix(List(3), excnfpar_nfilv_lem_20)
    (state: Tlstate[Tlseq]) =>
      val (downstate, mt) = pstrat.prims_downfun.apply(state)
      val rulestate = ruf.apply(downstate)
      pstrat.prims_upfun.apply(state, mt, rulestate)
  }

  def excnfpar_nfilv_lem_lbl1_fun (ruf: Function1[Tlstate[Tlseq],Tlstate[Tlseq]]) =
    { (state: Tlstate[Tlseq]) =>
      val (downstate, mt) = excnfpar_nfilv_lem_lbl10.prims_downfun.apply (state)
      val rulestate = ruf.apply (downstate)
      excnfpar_nfilv_lem_lbl10.prims_upfun.apply (state, mt, rulestate)
    }

  def excnfpar_nfilv_ctxtlem_lbl1_fun(ruf: Function1[Tlstate[Tlseq], Tlstate[Tlseq]]) = {
    // Prefix position 0, used only by the lbl1 lemma.
    val pstrat = prims_path_prefix(List(0), excnfpar_nfilv_lem_lbl10)
    (state: Tlstate[Tlseq]) =>
      val (downstate, mt) = pstrat.prims_downfun.apply(state)
      val rulestate = ruf.apply(downstate)
      pstrat.prims_upfun.apply(state, mt, rulestate)
  }

  def excnfpar_nfilv_lem_lbl2_fun (ruf: Function1[Tlstate[Tlseq],Tlstate[Tlseq]]) =
    { (state: Tlstate[Tlseq]) =>
      val (downstate, mt) = excnfpar_nfilv_lem_lbl20.prims_downfun.apply (state)
      val rulestate = ruf.apply (downstate)
      excnfpar_nfilv_lem_lbl20.prims_upfun.apply (state, mt, rulestate)
    }

  def excnfpar_nfilv_ctxtlem_lbl2_fun(ruf: Function1[Tlstate[Tlseq], Tlstate[Tlseq]]) = {
    // Prefix position 2, used only by the lbl2 lemma.
    val pstrat = prims_path_prefix(List(2), excnfpar_nfilv_lem_lbl20)
    (state: Tlstate[Tlseq]) =>
      val (downstate, mt) = pstrat.prims_downfun.apply(state)
      val rulestate = ruf.apply(downstate)
      pstrat.prims_upfun.apply(state, mt, rulestate)
  }

  /**
   * Named entry points for the context split functions, in the order nfilv 1, nfilv 2, nfilvl,
   * nfilvlb, nfilvr, nfilvrb. Each only forwards to the named function, so the number fixes which
   * split it stands for.
   */
  def anonfunExcnfparContextSplitFuns1(state : Tlstate[Tlseq]): Tlstate[Tlseq] = excnfpar_ctxt_nfilv_dis_1_fun(state)

  def anonfunExcnfparContextSplitFuns2(state: Tlstate[Tlseq]): Tlstate[Tlseq] = excnfpar_ctxt_nfilv_dis_2_fun(state)

  def anonfunExcnfparContextSplitFuns3(state: Tlstate[Tlseq]): Tlstate[Tlseq] = excnfpar_ctxt_nfilvl_dis_fun(state)

  def anonfunExcnfparContextSplitFuns4(state: Tlstate[Tlseq]): Tlstate[Tlseq] = excnfpar_ctxt_nfilvlb_dis_fun(state)

 def anonfunExcnfparContextSplitFuns5(state: Tlstate[Tlseq]): Tlstate[Tlseq] = excnfpar_ctxt_nfilvr_dis_fun(state)

 def anonfunExcnfparContextSplitFuns6(state: Tlstate[Tlseq]): Tlstate[Tlseq] = excnfpar_ctxt_nfilvrb_dis_fun(state)

  // First context lemmas in the order nfilvl, nfilvlb, nfilvr, nfilvrb. Each returns the
  // path-prefixed lemma for the given inner rule function.
  def anonfunExcnfparFirstCtxtlemFuns1(ruf: Function1[Tlstate[Tlseq], Tlstate[Tlseq]]): Function1[Tlstate[Tlseq], Tlstate[Tlseq]] = excnfpar_nfilvl_ctxtlem_fun(ruf)

  def anonfunExcnfparFirstCtxtlemFuns2(ruf: Function1[Tlstate[Tlseq], Tlstate[Tlseq]]): Function1[Tlstate[Tlseq], Tlstate[Tlseq]] = excnfpar_nfilvlb_ctxtlem_fun(ruf)

  def anonfunExcnfparFirstCtxtlemFuns3(ruf: Function1[Tlstate[Tlseq], Tlstate[Tlseq]]): Function1[Tlstate[Tlseq], Tlstate[Tlseq]] = excnfpar_nfilvr_ctxtlem_fun(ruf)

  def anonfunExcnfparFirstCtxtlemFuns4(ruf: Function1[Tlstate[Tlseq], Tlstate[Tlseq]]): Function1[Tlstate[Tlseq], Tlstate[Tlseq]] = excnfpar_nfilvrb_ctxtlem_fun(ruf)

  // Same numbering as the context split entry points, but forwarding to the split functions
  // without a path restriction.
  def anonfunExcnfparSplitFuns1 (state : Tlstate[Tlseq]): Tlstate[Tlseq] = excnfpar_nfilv_dis_1_fun(state)

   def anonfunExcnfparSplitFuns2 (state : Tlstate[Tlseq]): Tlstate[Tlseq] = excnfpar_nfilv_dis_2_fun(state)

   def anonfunExcnfparSplitFuns3 (state : Tlstate[Tlseq]): Tlstate[Tlseq] = excnfpar_nfilvl_dis_fun(state)

   def anonfunExcnfparSplitFuns4 (state : Tlstate[Tlseq]): Tlstate[Tlseq] = excnfpar_nfilvlb_dis_fun(state)

   def anonfunExcnfparSplitFuns5 (state : Tlstate[Tlseq]): Tlstate[Tlseq] = excnfpar_nfilvr_dis_fun(state)

   def anonfunExcnfparSplitFuns6 (state : Tlstate[Tlseq]): Tlstate[Tlseq] = excnfpar_nfilvrb_dis_fun(state)

   def excnfpar_nfilv_fun(state : Tlstate[Tlseq]) = {
     val rulearg = excnfpar_nfilv0.primr_testfunc.apply (state)
     val rulestate = excnfpar_nfilv0.primr_appfunc.apply (state, rulearg)
     rulestate
   }

  // State test on a program: reads the program from the state and checks it with nonblockingp
  // against the procedure declarations of the current unit.
  def nonblocking_tst(state : Tlstate[Prog]): Boolean = {
    val mbeta = state.st_obj
    // Each specification declaration of the devinfo unit contributes its declprocdecl. The list
    // therefore has one entry per spec declaration, and is empty if there are none.
    val pdecls = state.st_devinfo.devinfounit.specdecls.map((x: Anydeclaration) => x.declprocdecl)
    mbeta.nonblockingp(pdecls,Nil)
  }

  // Wraps nonblocking_tst as a state-test parameter bound to the program pattern mbeta.
  def sparam_nonblocking (mbeta : PatProg) = Param.mksparam_state_tst(mbeta, nonblocking_tst _)

  // true unless alpha is an expression program whose formula is true
  def anonfunExcnfparNfilvTrueCom01(alpha : Prog): Boolean = !alpha.exprprogp || !alpha.fma.truep

   def excnfpar_nfilv_live_1_fun (state : Tlstate[Tlseq]) = {
     val rulearg = excnfpar_nfilv_live_10.primr_testfunc.apply (state)
     val rulestate = excnfpar_nfilv_live_10.primr_appfunc.apply (state, rulearg)
     rulestate
   }

   def excnfpar_nfilv_live_2_fun (state : Tlstate[Tlseq]) = {
     val rulearg = excnfpar_nfilv_live_20.primr_testfunc.apply (state)
     val rulestate = excnfpar_nfilv_live_20.primr_appfunc.apply (state, rulearg)
     rulestate
   }

}
