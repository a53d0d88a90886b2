package kiv.tl

import kiv.prog.Prog
import kiv.util.Basicfuns._
import kiv.util.Hashval._

import scala.collection.mutable.HashMap

/**
 * Glue functions for the excnfpar rules. Each primitive rule gets a pair: the "1" function tests a
 * state and offers one option, and the "2" function applies the rule to the tested argument. Each
 * lemma wrapper gets four: build the rule, lower the state and run the inner rule, relabel each
 * inner option, and lift its result.
 */
object ExcNfpar {
  /**
   * Wraps an inner rule so that it runs on a lowered state instead of the caller's state. The rb,
   * l, r and nfilv wrappers below take the same steps and differ only in their lowering object and
   * hash value.
   */
  def anonfunExcnfparNfilvlbLem1[A, B](rule : Tlrule[A, B]) =
    Genrule.r_make("", (state : Tlstate[A]) => anonfunExcnfparNfilvlbLem2(rule, state), hashval_vl_nfiparlb)

  /* applies the rule to the lowered state; each result is lifted back with the match table */
  def anonfunExcnfparNfilvlbLem2[A, B](rule : Tlrule[A, B], state : Tlstate[A]) = {
    // Lowering runs when the wrapper is tried, once per attempt, before the inner rule sees
    // anything. The match table it returns goes to the lift of every option, so all options of one
    // attempt share this one HashMap instance.
    val (downstate, mt) = excnfpar_nfilvlb_lem0.prims_downfun(state)
    val opts = rule.r_func(downstate)
    // If the inner rule offers nothing, the wrapper calls fail instead of returning an empty list.
    // An inapplicable inner rule therefore shows up as a failure of the wrapper itself.
    if (opts.isEmpty)
      fail
    // Options keep their inner order and names; only their thunks are replaced.
    opts.map(opt => anonfunExcnfparNfilvlbLem3(mt, state, opt))
  }

  /**
   * Generic in the table's key and value types because the table is only passed along, never read
   * here. Nothing runs at this point: neither the inner step nor the lift happens until the caller
   * forces the returned thunk.
   */
  def anonfunExcnfparNfilvlbLem3[A, B, K, V](mt : HashMap[K, V], state : Tlstate[A], opt : (String, () => Tlstate[B])) =
    (opt._1, () => anonfunExcnfparNfilvlbLem4(mt, state, opt))

  /**
   * The order of the two steps is forced: the inner thunk must produce its state first, because
   * the lift takes that state as input. The lift gets the original, unlowered state together with
   * the match table, not the lowered state.
   */
  def anonfunExcnfparNfilvlbLem4[A, B, K, V](mt : HashMap[K, V], state : Tlstate[A], opt : (String, () => Tlstate[B])) = {
    val rulestate = opt._2()
    val upstate = excnfpar_nfilvlb_lem0.prims_upfun(state, mt, rulestate)
    upstate
  }

  /* the primitive rule is offered as the only option; its argument is computed by the test function */
  def anonfunExcnfparNfilvlbDis1[A](state : Tlstate[A]) = {
    // The test runs when the options are listed, not when one is chosen. A failing test stops the
    // rule before any option exists. Its result is itself a thunk and is passed on without being
    // forced.
    val rulearg = excnfpar_nfilvlb_dis0.primr_testfunc(state)
    // There is always exactly one option, and it carries the primitive rule's own name.
    List((excnfpar_nfilvlb_dis0.primr_name, () => anonfunExcnfparNfilvlbDis2(rulearg, state)))
  }
  /**
   * The application runs only when the option's thunk is forced, on the same state the test saw.
   */
  def anonfunExcnfparNfilvlbDis2[A, R](rulearg : () => R, state : Tlstate[A]) =
    excnfpar_nfilvlb_dis0.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvlbEx1[A](state : Tlstate[A]) = {
    val rulearg = excnfpar_nfilvlb_ex0.primr_testfunc(state)
    List((excnfpar_nfilvlb_ex0.primr_name, () => anonfunExcnfparNfilvlbEx2(rulearg, state)))
  }
  def anonfunExcnfparNfilvlbEx2[A, R](rulearg : () => R, state : Tlstate[A]) =
    excnfpar_nfilvlb_ex0.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvlbFalse1[A](state : Tlstate[A]) = {
    val rulearg = excnfpar_nfilvlb_false0.primr_testfunc(state)
    List((excnfpar_nfilvlb_false0.primr_name, () => anonfunExcnfparNfilvlbFalse2(rulearg, state)))
  }
  def anonfunExcnfparNfilvlbFalse2[A, R](rulearg : () => R, state : Tlstate[A]) =
    excnfpar_nfilvlb_false0.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvlbLstH1[A](state : Tlstate[A]) = {
    val rulearg = excnfpar_nfilvlb_lst_h0.primr_testfunc(state)
    List((excnfpar_nfilvlb_lst_h0.primr_name, () => anonfunExcnfparNfilvlbLstH2(rulearg, state)))
  }
  def anonfunExcnfparNfilvlbLstH2[A, R](rulearg : () => R, state : Tlstate[A]) =
    excnfpar_nfilvlb_lst_h0.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvlbStpH1[A](state : Tlstate[A]) = {
    val rulearg = excnfpar_nfilvlb_stp_h0.primr_testfunc(state)
    List((excnfpar_nfilvlb_stp_h0.primr_name, () => anonfunExcnfparNfilvlbStpH2(rulearg, state)))
  }
  def anonfunExcnfparNfilvlbStpH2[A, R](rulearg : () => R, state : Tlstate[A]) =
    excnfpar_nfilvlb_stp_h0.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvlbWstpH1[A](state : Tlstate[A]) = {
    val rulearg = excnfpar_nfilvlb_wstp_h0.primr_testfunc(state)
    List((excnfpar_nfilvlb_wstp_h0.primr_name, () => anonfunExcnfparNfilvlbWstpH2(rulearg, state)))
  }
  def anonfunExcnfparNfilvlbWstpH2[A, R](rulearg : () => R, state : Tlstate[A]) =
    excnfpar_nfilvlb_wstp_h0.primr_appfunc(state, rulearg)

  /**
   * Right-side counterpart of the nfilvlb wrapper. It takes the same steps, using the nfilvrb
   * lowering object and the nfiparrb hash value.
   */
  def anonfunExcnfparNfilvrbLem1[A, B](rule : Tlrule[A, B]) =
    Genrule.r_make("", (state : Tlstate[A]) => anonfunExcnfparNfilvrbLem2(rule, state), hashval_vl_nfiparrb)

  def anonfunExcnfparNfilvrbLem2[A, B](rule : Tlrule[A, B], state : Tlstate[A]) = {
    // As in the lb wrapper, one lowering per attempt, and every option shares this table.
    val (downstate, mt) = excnfpar_nfilvrb_lem0.prims_downfun(state)
    val opts = rule.r_func(downstate)
    if (opts.isEmpty)
      // An empty inner result fails the wrapper here too.
      fail
    opts.map(opt => anonfunExcnfparNfilvrbLem3(mt, state, opt))
  }

  def anonfunExcnfparNfilvrbLem3[A, B, K, V](mt : HashMap[K, V], state : Tlstate[A], opt : (String, () => Tlstate[B])) =
    (opt._1, () => anonfunExcnfparNfilvrbLem4(mt, state, opt))

  def anonfunExcnfparNfilvrbLem4[A, B, K, V](mt : HashMap[K, V], state : Tlstate[A], opt : (String, () => Tlstate[B])) = {
    val rulestate = opt._2()
    // The lift uses the same object as the lowering, so the table returns to the object that made
    // it.
    val upstate = excnfpar_nfilvrb_lem0.prims_upfun(state, mt, rulestate)
    upstate
  }

  def anonfunExcnfparNfilvrbDis1[A](state : Tlstate[A]) = {
    val rulearg = excnfpar_nfilvrb_dis0.primr_testfunc(state)
    List((excnfpar_nfilvrb_dis0.primr_name, () => anonfunExcnfparNfilvrbDis2(rulearg, state)))
  }
  def anonfunExcnfparNfilvrbDis2[A, R](rulearg : () => R, state : Tlstate[A]) =
    excnfpar_nfilvrb_dis0.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvrbEx1[A](state : Tlstate[A]) = {
    val rulearg = excnfpar_nfilvrb_ex0.primr_testfunc(state)
    List((excnfpar_nfilvrb_ex0.primr_name, () => anonfunExcnfparNfilvrbEx2(rulearg, state)))
  }
  def anonfunExcnfparNfilvrbEx2[A, R](rulearg : () => R, state : Tlstate[A]) =
    excnfpar_nfilvrb_ex0.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvrbFalse1[A](state : Tlstate[A]) = {
    val rulearg = excnfpar_nfilvrb_false0.primr_testfunc(state)
    List((excnfpar_nfilvrb_false0.primr_name, () => anonfunExcnfparNfilvrbFalse2(rulearg, state)))
  }
  def anonfunExcnfparNfilvrbFalse2[A, R](rulearg : () => R, state : Tlstate[A]) =
    excnfpar_nfilvrb_false0.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvrbLstH1[A](state : Tlstate[A]) = {
    val rulearg = excnfpar_nfilvrb_lst_h0.primr_testfunc(state)
    List((excnfpar_nfilvrb_lst_h0.primr_name, () => anonfunExcnfparNfilvrbLstH2(rulearg, state)))
  }
  def anonfunExcnfparNfilvrbLstH2[A, R](rulearg : () => R, state : Tlstate[A]) =
    excnfpar_nfilvrb_lst_h0.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvrbStpH1[A](state : Tlstate[A]) = {
    val rulearg = excnfpar_nfilvrb_stp_h0.primr_testfunc(state)
    List((excnfpar_nfilvrb_stp_h0.primr_name, () => anonfunExcnfparNfilvrbStpH2(rulearg, state)))
  }
  def anonfunExcnfparNfilvrbStpH2[A, R](rulearg : () => R, state : Tlstate[A]) =
    excnfpar_nfilvrb_stp_h0.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvrbWstpH1[A](state : Tlstate[A]) = {
    val rulearg = excnfpar_nfilvrb_wstp_h0.primr_testfunc(state)
    List((excnfpar_nfilvrb_wstp_h0.primr_name, () => anonfunExcnfparNfilvrbWstpH2(rulearg, state)))
  }
  def anonfunExcnfparNfilvrbWstpH2[A, R](rulearg : () => R, state : Tlstate[A]) =
    excnfpar_nfilvrb_wstp_h0.primr_appfunc(state, rulearg)

  /**
   * First nfilvl wrapper. It and the second one below share the nfiparl hash value and differ only
   * in their lowering object, lem0 versus lem_20.
   */
  def anonfunExcnfparNfilvlLem1[A, B](rule : Tlrule[A, B]) =
    Genrule.r_make("", (state : Tlstate[A]) => anonfunExcnfparNfilvlLem2(rule, state), hashval_vl_nfiparl)

  def anonfunExcnfparNfilvlLem2[A, B](rule : Tlrule[A, B], state : Tlstate[A]) = {
    val (downstate, mt) = excnfpar_nfilvl_lem0.prims_downfun(state)
    val opts = rule.r_func(downstate)
    if (opts.isEmpty)
      fail
    opts.map(opt => anonfunExcnfparNfilvlLem3(mt, state, opt))
  }

  def anonfunExcnfparNfilvlLem3[A, B, K, V](mt : HashMap[K, V], state : Tlstate[A], opt : (String, () => Tlstate[B])) =
    (opt._1, () => anonfunExcnfparNfilvlLem4(mt, state, opt))

  def anonfunExcnfparNfilvlLem4[A, B, K, V](mt : HashMap[K, V], state : Tlstate[A], opt : (String, () => Tlstate[B])) = {
    val rulestate = opt._2()
    val upstate = excnfpar_nfilvl_lem0.prims_upfun(state, mt, rulestate)
    upstate
  }

  /**
   * Second nfilvl wrapper. Lowering and lifting both go through excnfpar_nfilvl_lem_20, never
   * through lem0, so each table reaches the lift of the object that produced it.
   */
  def anonfunExcnfparNfilvlLem21[A, B](rule : Tlrule[A, B]) =
    Genrule.r_make("", (state : Tlstate[A]) => anonfunExcnfparNfilvlLem22(rule, state), hashval_vl_nfiparl)

  def anonfunExcnfparNfilvlLem22[A, B](rule : Tlrule[A, B], state : Tlstate[A]) = {
    val (downstate, mt) = excnfpar_nfilvl_lem_20.prims_downfun(state)
    val opts = rule.r_func(downstate)
    if (opts.isEmpty)
      fail
    opts.map(opt => anonfunExcnfparNfilvlLem23(mt, state, opt))
  }

  def anonfunExcnfparNfilvlLem23[A, B, K, V](mt : HashMap[K, V], state : Tlstate[A], opt : (String, () => Tlstate[B])) =
    (opt._1, () => anonfunExcnfparNfilvlLem24(mt, state, opt))

  def anonfunExcnfparNfilvlLem24[A, B, K, V](mt : HashMap[K, V], state : Tlstate[A], opt : (String, () => Tlstate[B])) = {
    val rulestate = opt._2()
    // Lifted against the original state, with the table from the lowering above.
    val upstate = excnfpar_nfilvl_lem_20.prims_upfun(state, mt, rulestate)
    upstate
  }

  def anonfunExcnfparNfilvlDis1[A](state : Tlstate[A]) = {
    val rulearg = excnfpar_nfilvl_dis0.primr_testfunc(state)
    List((excnfpar_nfilvl_dis0.primr_name, () => anonfunExcnfparNfilvlDis2(rulearg, state)))
  }
  def anonfunExcnfparNfilvlDis2[A, R](rulearg : () => R, state : Tlstate[A]) =
    excnfpar_nfilvl_dis0.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvlEx1[A](state : Tlstate[A]) = {
    val rulearg = excnfpar_nfilvl_ex0.primr_testfunc(state)
    List((excnfpar_nfilvl_ex0.primr_name, () => anonfunExcnfparNfilvlEx2(rulearg, state)))
  }
  def anonfunExcnfparNfilvlEx2[A, R](rulearg : () => R, state : Tlstate[A]) =
    excnfpar_nfilvl_ex0.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvlFalse1[A](state : Tlstate[A]) = {
    val rulearg = excnfpar_nfilvl_false0.primr_testfunc(state)
    List((excnfpar_nfilvl_false0.primr_name, () => anonfunExcnfparNfilvlFalse2(rulearg, state)))
  }
  def anonfunExcnfparNfilvlFalse2[A, R](rulearg : () => R, state : Tlstate[A]) =
    excnfpar_nfilvl_false0.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvlLstH1[A](state : Tlstate[A]) = {
    val rulearg = excnfpar_nfilvl_lst_h0.primr_testfunc(state)
    List((excnfpar_nfilvl_lst_h0.primr_name, () => anonfunExcnfparNfilvlLstH2(rulearg, state)))
  }
  def anonfunExcnfparNfilvlLstH2[A, R](rulearg : () => R, state : Tlstate[A]) =
    excnfpar_nfilvl_lst_h0.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvlWstpH1[A](state : Tlstate[A]) = {
    val rulearg = excnfpar_nfilvl_wstp_h0.primr_testfunc(state)
    List((excnfpar_nfilvl_wstp_h0.primr_name, () => anonfunExcnfparNfilvlWstpH2(rulearg, state)))
  }
  def anonfunExcnfparNfilvlWstpH2[A, R](rulearg : () => R, state : Tlstate[A]) =
    excnfpar_nfilvl_wstp_h0.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvlBlckH1[A](state : Tlstate[A]) = {
    val rulearg = excnfpar_nfilvl_blck_h0.primr_testfunc(state)
    List((excnfpar_nfilvl_blck_h0.primr_name, () => anonfunExcnfparNfilvlBlckH2(rulearg, state)))
  }
  def anonfunExcnfparNfilvlBlckH2[A, R](rulearg : () => R, state : Tlstate[A]) =
    excnfpar_nfilvl_blck_h0.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvlStpH1[A](state : Tlstate[A]) = {
    val rulearg = excnfpar_nfilvl_stp_h0.primr_testfunc(state)
    List((excnfpar_nfilvl_stp_h0.primr_name, () => anonfunExcnfparNfilvlStpH2(rulearg, state)))
  }
  def anonfunExcnfparNfilvlStpH2[A, R](rulearg : () => R, state : Tlstate[A]) =
    excnfpar_nfilvl_stp_h0.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvlBstpH1[A](state : Tlstate[A]) = {
    val rulearg = excnfpar_nfilvl_bstp_h0.primr_testfunc(state)
    List((excnfpar_nfilvl_bstp_h0.primr_name, () => anonfunExcnfparNfilvlBstpH2(rulearg, state)))
  }
  def anonfunExcnfparNfilvlBstpH2[A, R](rulearg : () => R, state : Tlstate[A]) =
    excnfpar_nfilvl_bstp_h0.primr_appfunc(state, rulearg)

  /**
   * The nfilvr wrappers mirror the nfilvl pair and share the nfiparr hash value.
   */
  def anonfunExcnfparNfilvrLem1[A, B](rule : Tlrule[A, B]) =
    Genrule.r_make("", (state : Tlstate[A]) => anonfunExcnfparNfilvrLem2(rule, state), hashval_vl_nfiparr)

  def anonfunExcnfparNfilvrLem2[A, B](rule : Tlrule[A, B], state : Tlstate[A]) = {
    val (downstate, mt) = excnfpar_nfilvr_lem0.prims_downfun(state)
    val opts = rule.r_func(downstate)
    if (opts.isEmpty)
      fail
    opts.map(opt => anonfunExcnfparNfilvrLem3(mt, state, opt))
  }

  def anonfunExcnfparNfilvrLem3[A, B, K, V](mt : HashMap[K, V], state : Tlstate[A], opt : (String, () => Tlstate[B])) =
    (opt._1, () => anonfunExcnfparNfilvrLem4(mt, state, opt))

  def anonfunExcnfparNfilvrLem4[A, B, K, V](mt : HashMap[K, V], state : Tlstate[A], opt : (String, () => Tlstate[B])) = {
    val rulestate = opt._2()
    val upstate = excnfpar_nfilvr_lem0.prims_upfun(state, mt, rulestate)
    upstate
  }

  /**
   * Second nfilvr wrapper. Both of its steps go through excnfpar_nfilvr_lem_20.
   */
  def anonfunExcnfparNfilvrLem21[A, B](rule : Tlrule[A, B]) =
    Genrule.r_make("", (state : Tlstate[A]) => anonfunExcnfparNfilvrLem22(rule, state), hashval_vl_nfiparr)

  def anonfunExcnfparNfilvrLem22[A, B](rule : Tlrule[A, B], state : Tlstate[A]) = {
    val (downstate, mt) = excnfpar_nfilvr_lem_20.prims_downfun(state)
    val opts = rule.r_func(downstate)
    if (opts.isEmpty)
      fail
    opts.map(opt => anonfunExcnfparNfilvrLem23(mt, state, opt))
  }

  def anonfunExcnfparNfilvrLem23[A, B, K, V](mt : HashMap[K, V], state : Tlstate[A], opt : (String, () => Tlstate[B])) =
    (opt._1, () => anonfunExcnfparNfilvrLem24(mt, state, opt))

  def anonfunExcnfparNfilvrLem24[A, B, K, V](mt : HashMap[K, V], state : Tlstate[A], opt : (String, () => Tlstate[B])) = {
    val rulestate = opt._2()
    val upstate = excnfpar_nfilvr_lem_20.prims_upfun(state, mt, rulestate)
    upstate
  }

  def anonfunExcnfparNfilvrDis1[A](state : Tlstate[A]) = {
    val rulearg = excnfpar_nfilvr_dis0.primr_testfunc(state)
    List((excnfpar_nfilvr_dis0.primr_name, () => anonfunExcnfparNfilvrDis2(rulearg, state)))
  }
  def anonfunExcnfparNfilvrDis2[A, R](rulearg : () => R, state : Tlstate[A]) =
    excnfpar_nfilvr_dis0.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvrEx1[A](state : Tlstate[A]) = {
    val rulearg = excnfpar_nfilvr_ex0.primr_testfunc(state)
    List((excnfpar_nfilvr_ex0.primr_name, () => anonfunExcnfparNfilvrEx2(rulearg, state)))
  }
  def anonfunExcnfparNfilvrEx2[A, R](rulearg : () => R, state : Tlstate[A]) =
    excnfpar_nfilvr_ex0.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvrFalse1[A](state : Tlstate[A]) = {
    val rulearg = excnfpar_nfilvr_false0.primr_testfunc(state)
    List((excnfpar_nfilvr_false0.primr_name, () => anonfunExcnfparNfilvrFalse2(rulearg, state)))
  }
  def anonfunExcnfparNfilvrFalse2[A, R](rulearg : () => R, state : Tlstate[A]) =
    excnfpar_nfilvr_false0.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvrLstH1[A](state : Tlstate[A]) = {
    val rulearg = excnfpar_nfilvr_lst_h0.primr_testfunc(state)
    List((excnfpar_nfilvr_lst_h0.primr_name, () => anonfunExcnfparNfilvrLstH2(rulearg, state)))
  }
  def anonfunExcnfparNfilvrLstH2[A, R](rulearg : () => R, state : Tlstate[A]) =
    excnfpar_nfilvr_lst_h0.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvrWstpH1[A](state : Tlstate[A]) = {
    val rulearg = excnfpar_nfilvr_wstp_h0.primr_testfunc(state)
    List((excnfpar_nfilvr_wstp_h0.primr_name, () => anonfunExcnfparNfilvrWstpH2(rulearg, state)))
  }
  def anonfunExcnfparNfilvrWstpH2[A, R](rulearg : () => R, state : Tlstate[A]) =
    excnfpar_nfilvr_wstp_h0.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvrBlckH11[A](state : Tlstate[A]) = {
    val rulearg = excnfpar_nfilvr_blck_h_10.primr_testfunc(state)
    List((excnfpar_nfilvr_blck_h_10.primr_name, () => anonfunExcnfparNfilvrBlckH12(rulearg, state)))
  }
  def anonfunExcnfparNfilvrBlckH12[A, R](rulearg : () => R, state : Tlstate[A]) =
    excnfpar_nfilvr_blck_h_10.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvrStpH1[A](state : Tlstate[A]) = {
    val rulearg = excnfpar_nfilvr_stp_h0.primr_testfunc(state)
    List((excnfpar_nfilvr_stp_h0.primr_name, () => anonfunExcnfparNfilvrStpH2(rulearg, state)))
  }
  def anonfunExcnfparNfilvrStpH2[A, R](rulearg : () => R, state : Tlstate[A]) =
    excnfpar_nfilvr_stp_h0.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvrBstpH1[A](state : Tlstate[A]) = {
    val rulearg = excnfpar_nfilvr_bstp_h0.primr_testfunc(state)
    List((excnfpar_nfilvr_bstp_h0.primr_name, () => anonfunExcnfparNfilvrBstpH2(rulearg, state)))
  }
  def anonfunExcnfparNfilvrBstpH2[A, R](rulearg : () => R, state : Tlstate[A]) =
    excnfpar_nfilvr_bstp_h0.primr_appfunc(state, rulearg)

  /**
   * The four nfilv wrappers (lem 1, lem 2, lem lbl 1 and lem lbl 2) all share the nfipar hash
   * value and differ only in their lowering object.
   */
  def anonfunExcnfparNfilvLem11[A, B](rule : Tlrule[A, B]) =
    Genrule.r_make("", (state : Tlstate[A]) => anonfunExcnfparNfilvLem12(rule, state), hashval_vl_nfipar)

  def anonfunExcnfparNfilvLem12[A, B](rule : Tlrule[A, B], state : Tlstate[A]) = {
    val (downstate, mt) = excnfpar_nfilv_lem_10.prims_downfun(state)
    val opts = rule.r_func(downstate)
    if (opts.isEmpty)
      fail
    opts.map(opt => anonfunExcnfparNfilvLem13(mt, state, opt))
  }

  def anonfunExcnfparNfilvLem13[A, B, K, V](mt : HashMap[K, V], state : Tlstate[A], opt : (String, () => Tlstate[B])) =
    (opt._1, () => anonfunExcnfparNfilvLem14(mt, state, opt))

  def anonfunExcnfparNfilvLem14[A, B, K, V](mt : HashMap[K, V], state : Tlstate[A], opt : (String, () => Tlstate[B])) = {
    val rulestate = opt._2()
    // Lowering and lifting both use excnfpar_nfilv_lem_10. Swapping in the object of a sibling
    // wrapper would hand this table to a lift that did not make it.
    val upstate = excnfpar_nfilv_lem_10.prims_upfun(state, mt, rulestate)
    upstate
  }

  def anonfunExcnfparNfilvLem21[A, B](rule : Tlrule[A, B]) =
    Genrule.r_make("", (state : Tlstate[A]) => anonfunExcnfparNfilvLem22(rule, state), hashval_vl_nfipar)

  def anonfunExcnfparNfilvLem22[A, B](rule : Tlrule[A, B], state : Tlstate[A]) = {
    val (downstate, mt) = excnfpar_nfilv_lem_20.prims_downfun(state)
    val opts = rule.r_func(downstate)
    if (opts.isEmpty)
      fail
    opts.map(opt => anonfunExcnfparNfilvLem23(mt, state, opt))
  }

  def anonfunExcnfparNfilvLem23[A, B, K, V](mt : HashMap[K, V], state : Tlstate[A], opt : (String, () => Tlstate[B])) =
    (opt._1, () => anonfunExcnfparNfilvLem24(mt, state, opt))

  def anonfunExcnfparNfilvLem24[A, B, K, V](mt : HashMap[K, V], state : Tlstate[A], opt : (String, () => Tlstate[B])) = {
    val rulestate = opt._2()
    val upstate = excnfpar_nfilv_lem_20.prims_upfun(state, mt, rulestate)
    upstate
  }

  /**
   * The labelled variants follow the same four steps as the unlabelled ones above.
   */
  def anonfunExcnfparNfilvLemLbl11[A, B](rule : Tlrule[A, B]) =
    Genrule.r_make("", (state : Tlstate[A]) => anonfunExcnfparNfilvLemLbl12(rule, state), hashval_vl_nfipar)

  def anonfunExcnfparNfilvLemLbl12[A, B](rule : Tlrule[A, B], state : Tlstate[A]) = {
    val (downstate, mt) = excnfpar_nfilv_lem_lbl10.prims_downfun(state)
    val opts = rule.r_func(downstate)
    if (opts.isEmpty)
      fail
    opts.map(opt => anonfunExcnfparNfilvLemLbl13(mt, state, opt))
  }

  def anonfunExcnfparNfilvLemLbl13[A, B, K, V](mt : HashMap[K, V], state : Tlstate[A], opt : (String, () => Tlstate[B])) =
    (opt._1, () => anonfunExcnfparNfilvLemLbl14(mt, state, opt))

  def anonfunExcnfparNfilvLemLbl14[A, B, K, V](mt : HashMap[K, V], state : Tlstate[A], opt : (String, () => Tlstate[B])) = {
    val rulestate = opt._2()
    val upstate = excnfpar_nfilv_lem_lbl10.prims_upfun(state, mt, rulestate)
    upstate
  }

  def anonfunExcnfparNfilvLemLbl21[A, B](rule : Tlrule[A, B]) =
    Genrule.r_make("", (state : Tlstate[A]) => anonfunExcnfparNfilvLemLbl22(rule, state), hashval_vl_nfipar)

  def anonfunExcnfparNfilvLemLbl22[A, B](rule : Tlrule[A, B], state : Tlstate[A]) = {
    // A separate lowering object from lbl10, with its own table for this attempt.
    val (downstate, mt) = excnfpar_nfilv_lem_lbl20.prims_downfun(state)
    val opts = rule.r_func(downstate)
    if (opts.isEmpty)
      fail
    opts.map(opt => anonfunExcnfparNfilvLemLbl23(mt, state, opt))
  }

  def anonfunExcnfparNfilvLemLbl23[A, B, K, V](mt : HashMap[K, V], state : Tlstate[A], opt : (String, () => Tlstate[B])) =
    (opt._1, () => anonfunExcnfparNfilvLemLbl24(mt, state, opt))

  def anonfunExcnfparNfilvLemLbl24[A, B, K, V](mt : HashMap[K, V], state : Tlstate[A], opt : (String, () => Tlstate[B])) = {
    val rulestate = opt._2()
    val upstate = excnfpar_nfilv_lem_lbl20.prims_upfun(state, mt, rulestate)
    upstate
  }

  /**
   * These are the nfilv primitive rules, each as a test/apply pair. The numbered variants (1 and
   * 2) are separate rule objects, each with its own test, so they are not parameter choices of a
   * single rule.
   */
  def anonfunExcnfparNfilv1[A](state : Tlstate[A]) = {
    val rulearg = excnfpar_nfilv0.primr_testfunc(state)
    List((excnfpar_nfilv0.primr_name, () => anonfunExcnfparNfilv2(rulearg, state)))
  }
  def anonfunExcnfparNfilv2[A, R](rulearg : () => R, state : Tlstate[A]) =
    excnfpar_nfilv0.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvLive11[A](state : Tlstate[A]) = {
    val rulearg = excnfpar_nfilv_live_10.primr_testfunc(state)
    List((excnfpar_nfilv_live_10.primr_name, () => anonfunExcnfparNfilvLive12(rulearg, state)))
  }
  def anonfunExcnfparNfilvLive12[A, R](rulearg : () => R, state : Tlstate[A]) =
    excnfpar_nfilv_live_10.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvLive21[A](state : Tlstate[A]) = {
    val rulearg = excnfpar_nfilv_live_20.primr_testfunc(state)
    List((excnfpar_nfilv_live_20.primr_name, () => anonfunExcnfparNfilvLive22(rulearg, state)))
  }
  def anonfunExcnfparNfilvLive22[A, R](rulearg : () => R, state : Tlstate[A]) =
    excnfpar_nfilv_live_20.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvEv11[A](state : Tlstate[A]) = {
    val rulearg = excnfpar_nfilv_ev_10.primr_testfunc(state)
    List((excnfpar_nfilv_ev_10.primr_name, () => anonfunExcnfparNfilvEv12(rulearg, state)))
  }
  def anonfunExcnfparNfilvEv12[A, R](rulearg : () => R, state : Tlstate[A]) =
    excnfpar_nfilv_ev_10.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvEv21[A](state : Tlstate[A]) = {
    val rulearg = excnfpar_nfilv_ev_20.primr_testfunc(state)
    List((excnfpar_nfilv_ev_20.primr_name, () => anonfunExcnfparNfilvEv22(rulearg, state)))
  }
  def anonfunExcnfparNfilvEv22[A, R](rulearg : () => R, state : Tlstate[A]) =
    excnfpar_nfilv_ev_20.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvNewev11[A](state : Tlstate[A]) = {
    val rulearg = excnfpar_nfilv_newev_10.primr_testfunc(state)
    List((excnfpar_nfilv_newev_10.primr_name, () => anonfunExcnfparNfilvNewev12(rulearg, state)))
  }
  def anonfunExcnfparNfilvNewev12[A, R](rulearg : () => R, state : Tlstate[A]) =
    excnfpar_nfilv_newev_10.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvNewev21[A](state : Tlstate[A]) = {
    val rulearg = excnfpar_nfilv_newev_20.primr_testfunc(state)
    List((excnfpar_nfilv_newev_20.primr_name, () => anonfunExcnfparNfilvNewev22(rulearg, state)))
  }
  def anonfunExcnfparNfilvNewev22[A, R](rulearg : () => R, state : Tlstate[A]) =
    excnfpar_nfilv_newev_20.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvFalse11[A](state : Tlstate[A]) = {
    val rulearg = excnfpar_nfilv_false_10.primr_testfunc(state)
    List((excnfpar_nfilv_false_10.primr_name, () => anonfunExcnfparNfilvFalse12(rulearg, state)))
  }
  def anonfunExcnfparNfilvFalse12[A, R](rulearg : () => R, state : Tlstate[A]) =
    excnfpar_nfilv_false_10.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvFalse21[A](state : Tlstate[A]) = {
    val rulearg = excnfpar_nfilv_false_20.primr_testfunc(state)
    List((excnfpar_nfilv_false_20.primr_name, () => anonfunExcnfparNfilvFalse22(rulearg, state)))
  }
  def anonfunExcnfparNfilvFalse22[A, R](rulearg : () => R, state : Tlstate[A]) =
    excnfpar_nfilv_false_20.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvTrue1[A](state : Tlstate[A]) = {
    val rulearg = excnfpar_nfilv_true0.primr_testfunc(state)
    List((excnfpar_nfilv_true0.primr_name, () => anonfunExcnfparNfilvTrue2(rulearg, state)))
  }
  def anonfunExcnfparNfilvTrue2[A, R](rulearg : () => R, state : Tlstate[A]) =
    excnfpar_nfilv_true0.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvTrue21[A](state : Tlstate[A]) = {
    val rulearg = excnfpar_nfilv_true_20.primr_testfunc(state)
    List((excnfpar_nfilv_true_20.primr_name, () => anonfunExcnfparNfilvTrue22(rulearg, state)))
  }
  def anonfunExcnfparNfilvTrue22[A, R](rulearg : () => R, state : Tlstate[A]) =
    excnfpar_nfilv_true_20.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvTrueCom1[A](state : Tlstate[A]) = {
    val rulearg = excnfpar_nfilv_true_com0.primr_testfunc(state)
    List((excnfpar_nfilv_true_com0.primr_name, () => anonfunExcnfparNfilvTrueCom2(rulearg, state)))
  }
  def anonfunExcnfparNfilvTrueCom2[A, R](rulearg : () => R, state : Tlstate[A]) =
    excnfpar_nfilv_true_com0.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvLast11[A](state : Tlstate[A]) = {
    val rulearg = excnfpar_nfilv_last_10.primr_testfunc(state)
    List((excnfpar_nfilv_last_10.primr_name, () => anonfunExcnfparNfilvLast12(rulearg, state)))
  }
  def anonfunExcnfparNfilvLast12[A, R](rulearg : () => R, state : Tlstate[A]) =
    excnfpar_nfilv_last_10.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvLast21[A](state : Tlstate[A]) = {
    val rulearg = excnfpar_nfilv_last_20.primr_testfunc(state)
    List((excnfpar_nfilv_last_20.primr_name, () => anonfunExcnfparNfilvLast22(rulearg, state)))
  }
  def anonfunExcnfparNfilvLast22[A, R](rulearg : () => R, state : Tlstate[A]) =
    excnfpar_nfilv_last_20.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvEx11[A](state : Tlstate[A]) = {
    val rulearg = excnfpar_nfilv_ex_10.primr_testfunc(state)
    List((excnfpar_nfilv_ex_10.primr_name, () => anonfunExcnfparNfilvEx12(rulearg, state)))
  }
  def anonfunExcnfparNfilvEx12[A, R](rulearg : () => R, state : Tlstate[A]) =
    excnfpar_nfilv_ex_10.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvEx21[A](state : Tlstate[A]) = {
    val rulearg = excnfpar_nfilv_ex_20.primr_testfunc(state)
    List((excnfpar_nfilv_ex_20.primr_name, () => anonfunExcnfparNfilvEx22(rulearg, state)))
  }
  def anonfunExcnfparNfilvEx22[A, R](rulearg : () => R, state : Tlstate[A]) =
    excnfpar_nfilv_ex_20.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvDis11[A](state : Tlstate[A]) = {
    val rulearg = excnfpar_nfilv_dis_10.primr_testfunc(state)
    List((excnfpar_nfilv_dis_10.primr_name, () => anonfunExcnfparNfilvDis12(rulearg, state)))
  }
  def anonfunExcnfparNfilvDis12[A, R](rulearg : () => R, state : Tlstate[A]) =
    excnfpar_nfilv_dis_10.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvDis21[A](state : Tlstate[A]) = {
    val rulearg = excnfpar_nfilv_dis_20.primr_testfunc(state)
    List((excnfpar_nfilv_dis_20.primr_name, () => anonfunExcnfparNfilvDis22(rulearg, state)))
  }
  def anonfunExcnfparNfilvDis22[A, R](rulearg : () => R, state : Tlstate[A]) =
    excnfpar_nfilv_dis_20.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvBlck11[A](state : Tlstate[A]) = {
    val rulearg = excnfpar_nfilv_blck_10.primr_testfunc(state)
    List((excnfpar_nfilv_blck_10.primr_name, () => anonfunExcnfparNfilvBlck12(rulearg, state)))
  }
  def anonfunExcnfparNfilvBlck12[A, R](rulearg : () => R, state : Tlstate[A]) =
    excnfpar_nfilv_blck_10.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvBlck21[A](state : Tlstate[A]) = {
    val rulearg = excnfpar_nfilv_blck_20.primr_testfunc(state)
    List((excnfpar_nfilv_blck_20.primr_name, () => anonfunExcnfparNfilvBlck22(rulearg, state)))
  }
  def anonfunExcnfparNfilvBlck22[A, R](rulearg : () => R, state : Tlstate[A]) =
    excnfpar_nfilv_blck_20.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvCom1[A](state : Tlstate[A]) = {
    val rulearg = excnfpar_nfilv_com0.primr_testfunc(state)
    List((excnfpar_nfilv_com0.primr_name, () => anonfunExcnfparNfilvCom2(rulearg, state)))
  }
  def anonfunExcnfparNfilvCom2[A, R](rulearg : () => R, state : Tlstate[A]) =
    excnfpar_nfilv_com0.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvAss11[A](state : Tlstate[A]) = {
    val rulearg = excnfpar_nfilv_ass_10.primr_testfunc(state)
    List((excnfpar_nfilv_ass_10.primr_name, () => anonfunExcnfparNfilvAss12(rulearg, state)))
  }
  def anonfunExcnfparNfilvAss12[A, R](rulearg : () => R, state : Tlstate[A]) =
    excnfpar_nfilv_ass_10.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvAss21[A](state : Tlstate[A]) = {
    val rulearg = excnfpar_nfilv_ass_20.primr_testfunc(state)
    List((excnfpar_nfilv_ass_20.primr_name, () => anonfunExcnfparNfilvAss22(rulearg, state)))
  }
  def anonfunExcnfparNfilvAss22[A, R](rulearg : () => R, state : Tlstate[A]) =
    excnfpar_nfilv_ass_20.primr_appfunc(state, rulearg)

  /**
   * A program-level helper. It takes and returns a Prog and does not go through the test/apply
   * pair of the weak rule below.
   */
  def anonfunExcnfparNfilvWeak01(in : Prog) : Prog = excnfpar_nfilv_weak_app(in)

  def anonfunExcnfparNfilvWeak1[A](state : Tlstate[A]) = {
    val rulearg = excnfpar_nfilv_weak0.primr_testfunc(state)
    List((excnfpar_nfilv_weak0.primr_name, () => anonfunExcnfparNfilvWeak2(rulearg, state)))
  }
  def anonfunExcnfparNfilvWeak2[A, R](rulearg : () => R, state : Tlstate[A]) =
    excnfpar_nfilv_weak0.primr_appfunc(state, rulearg)

  /**
   * Lemma functions, indexed 1 to 10. The Ctxtlem list below follows the same order, so entry k
   * there belongs to the same rule family as entry k here. Keep the two lists in step when an
   * entry is added or removed.
   */
  def anonfunExcnfparLemFuns1[S, A](ruf : (Tlstate[S] => A))  = excnfpar_nfilv_lem_1_fun(ruf)
  def anonfunExcnfparLemFuns2[S, A](ruf : (Tlstate[S] => A))  = excnfpar_nfilv_lem_2_fun(ruf)
  def anonfunExcnfparLemFuns3[S, A](ruf : (Tlstate[S] => A))  = excnfpar_nfilv_lem_lbl1_fun(ruf)
  def anonfunExcnfparLemFuns4[S, A](ruf : (Tlstate[S] => A))  = excnfpar_nfilv_lem_lbl2_fun(ruf)
  def anonfunExcnfparLemFuns5[S, A](ruf : (Tlstate[S] => A))  = excnfpar_nfilvl_lem_fun(ruf)
  def anonfunExcnfparLemFuns6[S, A](ruf : (Tlstate[S] => A))  = excnfpar_nfilvl_lem_2_fun(ruf)
  def anonfunExcnfparLemFuns7[S, A](ruf : (Tlstate[S] => A))  = excnfpar_nfilvlb_lem_fun(ruf)
  def anonfunExcnfparLemFuns8[S, A](ruf : (Tlstate[S] => A))  = excnfpar_nfilvr_lem_fun(ruf)
  def anonfunExcnfparLemFuns9[S, A](ruf : (Tlstate[S] => A))  = excnfpar_nfilvr_lem_2_fun(ruf)
  def anonfunExcnfparLemFuns10[S, A](ruf : (Tlstate[S] => A))  = excnfpar_nfilvrb_lem_fun(ruf)

  /**
   * Only the first lemma variant of each side rule. These equal LemFuns5, 7, 8 and 10. The nfilv
   * lemmas and the second l and r variants are left out.
   */
  def anonfunExcnfparFirstLemFuns1[S, A](ruf : (Tlstate[S] => A))  = excnfpar_nfilvl_lem_fun(ruf)
  def anonfunExcnfparFirstLemFuns2[S, A](ruf : (Tlstate[S] => A))  = excnfpar_nfilvlb_lem_fun(ruf)
  def anonfunExcnfparFirstLemFuns3[S, A](ruf : (Tlstate[S] => A))  = excnfpar_nfilvr_lem_fun(ruf)
  def anonfunExcnfparFirstLemFuns4[S, A](ruf : (Tlstate[S] => A))  = excnfpar_nfilvrb_lem_fun(ruf)

  /**
   * Context versions, in the same order as the LemFuns entries above. For example, entry 6 is the
   * second nfilvl variant in both lists.
   */
  def anonfunExcnfparCtxtlemFuns1[S, A](ruf : (Tlstate[S] => A))  = excnfpar_nfilv_ctxtlem_1_fun(ruf)
  def anonfunExcnfparCtxtlemFuns2[S, A](ruf : (Tlstate[S] => A))  = excnfpar_nfilv_ctxtlem_2_fun(ruf)
  def anonfunExcnfparCtxtlemFuns3[S, A](ruf : (Tlstate[S] => A))  = excnfpar_nfilv_ctxtlem_lbl1_fun(ruf)
  def anonfunExcnfparCtxtlemFuns4[S, A](ruf : (Tlstate[S] => A))  = excnfpar_nfilv_ctxtlem_lbl2_fun(ruf)
  def anonfunExcnfparCtxtlemFuns5[S, A](ruf : (Tlstate[S] => A))  = excnfpar_nfilvl_ctxtlem_fun(ruf)
  def anonfunExcnfparCtxtlemFuns6[S, A](ruf : (Tlstate[S] => A))  = excnfpar_nfilvl_ctxtlem_2_fun(ruf)
  def anonfunExcnfparCtxtlemFuns7[S, A](ruf : (Tlstate[S] => A))  = excnfpar_nfilvlb_ctxtlem_fun(ruf)
  def anonfunExcnfparCtxtlemFuns8[S, A](ruf : (Tlstate[S] => A))  = excnfpar_nfilvr_ctxtlem_fun(ruf)
  def anonfunExcnfparCtxtlemFuns9[S, A](ruf : (Tlstate[S] => A))  = excnfpar_nfilvr_ctxtlem_2_fun(ruf)
  def anonfunExcnfparCtxtlemFuns10[S, A](ruf : (Tlstate[S] => A))  = excnfpar_nfilvrb_ctxtlem_fun(ruf)
}
