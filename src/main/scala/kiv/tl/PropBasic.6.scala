package kiv.tl

/**
 * Each wrapper drives an object named after it: drop _fun and append 0 (prop_con_ss_fun uses
 * prop_con_ss0, prop_con_live_1_fun uses prop_con_live_10). Rule wrappers map a state straight to
 * a state. Strategy wrappers take a continuation ruf and return a state function that runs ruf on
 * an inner state.
 */
object PropBasic {

  /**
   * primr_appfunc gets only the state and whatever primr_testfunc returned, so the test has to run
   * first on the same state. Its result is passed through untouched. Every rule wrapper below
   * repeats this two-step shape.
   */
  def prop_con_ss_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_con_ss0.primr_testfunc(state)
    val rulestate0 = prop_con_ss0.primr_appfunc(state, rulearg0)
    rulestate0
  }
  def prop_con_live_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_con_live_10.primr_testfunc(state)
    val rulestate0 = prop_con_live_10.primr_appfunc(state, rulearg0)
    rulestate0
  }
  def prop_con_live_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_con_live_20.primr_testfunc(state)
    val rulestate0 = prop_con_live_20.primr_appfunc(state, rulearg0)
    rulestate0
  }
  def prop_con_slive_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_con_slive_10.primr_testfunc(state)
    val rulestate0 = prop_con_slive_10.primr_appfunc(state, rulearg0)
    rulestate0
  }
  def prop_con_slive_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_con_slive_20.primr_testfunc(state)
    val rulestate0 = prop_con_slive_20.primr_appfunc(state, rulearg0)
    rulestate0
  }
  def prop_con_safe_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_con_safe0.primr_testfunc(state)
    val rulestate0 = prop_con_safe0.primr_appfunc(state, rulearg0)
    rulestate0
  }
  def prop_con_ssafe_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_con_ssafe0.primr_testfunc(state)
    val rulestate0 = prop_con_ssafe0.primr_appfunc(state, rulearg0)
    rulestate0
  }
  //prop_dis_lem
  def prop_dis_lem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      // The down step yields the state ruf works on plus mt. The up step gets the original state
      // (not downstate), that same mt, and ruf's result. So mt has to travel unchanged from down
      // to up, and swapping state and downstate in the up call would rebuild from the wrong state.
      val (downstate, mt) = prop_dis_lem_10.prims_downfun(state)
      val rulestate0 = ruf(downstate)
      val upstate = prop_dis_lem_10.prims_upfun(state, mt, rulestate0)
      upstate
    }
  def prop_dis_ctxtlem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    // pstrat is built once, when prop_dis_ctxtlem_1_fun itself is called and outside the returned
    // closure, so every state that closure handles reuses the same path-prefixed strategy. The
    // prefix List(1, 0) goes with the _1 lemma and List(1, 1) with the _2 lemma: the last index is
    // the lemma number minus one. Keep the two in step if either side is renumbered.
    val pstrat = StrategyFct.prims_path_prefix(List(1, 0), prop_dis_lem_10)
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate0 = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate0)
      upstate
    }
  }
  def prop_dis_lem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = prop_dis_lem_20.prims_downfun(state)
      val rulestate0 = ruf(downstate)
      val upstate = prop_dis_lem_20.prims_upfun(state, mt, rulestate0)
      upstate
    }
  def prop_dis_ctxtlem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    // Same scheme as prop_dis_ctxtlem_1_fun, but with prefix List(1, 1) for the _2 lemma. pstrat
    // is again built once per outer call.
    val pstrat = StrategyFct.prims_path_prefix(List(1, 1), prop_dis_lem_20)
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate0 = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate0)
      upstate
    }
  }
  def prop_dis_noenv_lem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = prop_dis_noenv_lem_10.prims_downfun(state)
      val rulestate0 = ruf(downstate)
      val upstate = prop_dis_noenv_lem_10.prims_upfun(state, mt, rulestate0)
      upstate
    }
  def prop_dis_ctxtnoenv_lem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    // The noenv lemma gets the same prefix as its non-noenv counterpart, List(1, 0) for _1.
    val pstrat = StrategyFct.prims_path_prefix(List(1, 0), prop_dis_noenv_lem_10)
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate0 = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate0)
      upstate
    }
  }
  def prop_dis_noenv_lem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = prop_dis_noenv_lem_20.prims_downfun(state)
      val rulestate0 = ruf(downstate)
      val upstate = prop_dis_noenv_lem_20.prims_upfun(state, mt, rulestate0)
      upstate
    }
  def prop_dis_ctxtnoenv_lem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    // List(1, 1) pairs with the _2 noenv lemma, as in prop_dis_ctxtlem_2_fun.
    val pstrat = StrategyFct.prims_path_prefix(List(1, 1), prop_dis_noenv_lem_20)
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate0 = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate0)
      upstate
    }
  }
  /**
   * The trailing _ turns each method into a function value, so sfun_try2 receives both lemma
   * strategies unapplied. ruf goes to the combination, not to either strategy directly. The _1
   * strategy is the first argument and the _2 strategy the second.
   */
  def prop_dis_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    StrategyFct.sfun_try2(prop_dis_lem_1_fun _, prop_dis_lem_2_fun _)(ruf)
  def prop_dis_noenv_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    // The noenv lemmas are combined exactly as in prop_dis_lem_fun, _1 before _2.
    StrategyFct.sfun_try2(prop_dis_noenv_lem_1_fun _, prop_dis_noenv_lem_2_fun _)(ruf)
  def prop_dis_true_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_dis_true_10.primr_testfunc(state)
    val rulestate0 = prop_dis_true_10.primr_appfunc(state, rulearg0)
    rulestate0
  }
  def prop_dis_true_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_dis_true_20.primr_testfunc(state)
    val rulestate0 = prop_dis_true_20.primr_appfunc(state, rulearg0)
    rulestate0
  }
  def prop_dis_false_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_dis_false_10.primr_testfunc(state)
    val rulestate0 = prop_dis_false_10.primr_appfunc(state, rulearg0)
    rulestate0
  }
  def prop_dis_false_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_dis_false_20.primr_testfunc(state)
    val rulestate0 = prop_dis_false_20.primr_appfunc(state, rulearg0)
    rulestate0
  }
  def prop_dis_not_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_dis_not_10.primr_testfunc(state)
    val rulestate0 = prop_dis_not_10.primr_appfunc(state, rulearg0)
    rulestate0
  }
  def prop_dis_not_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_dis_not_20.primr_testfunc(state)
    val rulestate0 = prop_dis_not_20.primr_appfunc(state, rulearg0)
    rulestate0
  }
  def prop_dis_imp_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_dis_imp_10.primr_testfunc(state)
    val rulestate0 = prop_dis_imp_10.primr_appfunc(state, rulearg0)
    rulestate0
  }
  def prop_dis_imp_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_dis_imp_20.primr_testfunc(state)
    val rulestate0 = prop_dis_imp_20.primr_appfunc(state, rulearg0)
    rulestate0
  }
  def prop_dis_true_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    // rfun_or2 receives the two rule variants as function values, _1 first, and the combination is
    // applied to state at once. prop_dis_false_fun, prop_imp_true_fun and prop_imp_false_fun
    // follow the same order.
    OperatorFct.rfun_or2(prop_dis_true_1_fun _, prop_dis_true_2_fun _)(state)
  def prop_dis_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    OperatorFct.rfun_or2(prop_dis_false_1_fun _, prop_dis_false_2_fun _)(state)
  def prop_dis_con_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_dis_con_10.primr_testfunc(state)
    val rulestate0 = prop_dis_con_10.primr_appfunc(state, rulearg0)
    rulestate0
  }
  def prop_dis_con_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_dis_con_20.primr_testfunc(state)
    val rulestate0 = prop_dis_con_20.primr_appfunc(state, rulearg0)
    rulestate0
  }
  def prop_dis_all_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_dis_all_10.primr_testfunc(state)
    val rulestate0 = prop_dis_all_10.primr_appfunc(state, rulearg0)
    rulestate0
  }
  def prop_dis_all_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_dis_all_20.primr_testfunc(state)
    val rulestate0 = prop_dis_all_20.primr_appfunc(state, rulearg0)
    rulestate0
  }
  def prop_dis_ll_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_dis_ll0.primr_testfunc(state)
    val rulestate0 = prop_dis_ll0.primr_appfunc(state, rulearg0)
    rulestate0
  }
  def prop_dis_ls_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_dis_ls0.primr_testfunc(state)
    val rulestate0 = prop_dis_ls0.primr_appfunc(state, rulearg0)
    rulestate0
  }
  def prop_dis_sl_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_dis_sl0.primr_testfunc(state)
    val rulestate0 = prop_dis_sl0.primr_appfunc(state, rulearg0)
    rulestate0
  }
  def prop_dis_ss_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_dis_ss0.primr_testfunc(state)
    val rulestate0 = prop_dis_ss0.primr_appfunc(state, rulearg0)
    rulestate0
  }
  def prop_dis_live_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_dis_live0.primr_testfunc(state)
    val rulestate0 = prop_dis_live0.primr_appfunc(state, rulearg0)
    rulestate0
  }
  def prop_dis_slive_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_dis_slive0.primr_testfunc(state)
    val rulestate0 = prop_dis_slive0.primr_appfunc(state, rulearg0)
    rulestate0
  }
  def prop_dis_safe_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_dis_safe_10.primr_testfunc(state)
    val rulestate0 = prop_dis_safe_10.primr_appfunc(state, rulearg0)
    rulestate0
  }
  def prop_dis_safe_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_dis_safe_20.primr_testfunc(state)
    val rulestate0 = prop_dis_safe_20.primr_appfunc(state, rulearg0)
    rulestate0
  }
  def prop_dis_ssafe_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_dis_ssafe_10.primr_testfunc(state)
    val rulestate0 = prop_dis_ssafe_10.primr_appfunc(state, rulearg0)
    rulestate0
  }
  def prop_dis_ssafe_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_dis_ssafe_20.primr_testfunc(state)
    val rulestate0 = prop_dis_ssafe_20.primr_appfunc(state, rulearg0)
    rulestate0
  }
  //prop_imp_lem
  def prop_imp_lem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = prop_imp_lem_10.prims_downfun(state)
      val rulestate0 = ruf(downstate)
      val upstate = prop_imp_lem_10.prims_upfun(state, mt, rulestate0)
      upstate
    }
  def prop_imp_ctxtlem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    // The imp context lemmas follow the dis scheme: List(1, 0) wraps the _1 lemma, built once
    // outside the closure.
    val pstrat = StrategyFct.prims_path_prefix(List(1, 0), prop_imp_lem_10)
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate0 = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate0)
      upstate
    }
  }
  def prop_imp_noenv_lem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = prop_imp_noenv_lem_10.prims_downfun(state)
      val rulestate0 = ruf(downstate)
      val upstate = prop_imp_noenv_lem_10.prims_upfun(state, mt, rulestate0)
      upstate
    }
  def prop_imp_lem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = prop_imp_lem_20.prims_downfun(state)
      val rulestate0 = ruf(downstate)
      val upstate = prop_imp_lem_20.prims_upfun(state, mt, rulestate0)
      upstate
    }
  def prop_imp_ctxtlem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    // List(1, 1) wraps the _2 lemma, matching the other _2 context wrappers.
    val pstrat = StrategyFct.prims_path_prefix(List(1, 1), prop_imp_lem_20)
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate0 = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate0)
      upstate
    }
  }
  def prop_imp_noenv_lem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = prop_imp_noenv_lem_20.prims_downfun(state)
      val rulestate0 = ruf(downstate)
      val upstate = prop_imp_noenv_lem_20.prims_upfun(state, mt, rulestate0)
      upstate
    }
  def prop_imp_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    // The same pairing as prop_dis_lem_fun: sfun_try2 with the _1 imp lemma first and the _2 lemma
    // second.
    StrategyFct.sfun_try2(prop_imp_lem_1_fun _, prop_imp_lem_2_fun _)(ruf)
  def prop_imp_true_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_imp_true_10.primr_testfunc(state)
    val rulestate0 = prop_imp_true_10.primr_appfunc(state, rulearg0)
    rulestate0
  }
  def prop_imp_true_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_imp_true_20.primr_testfunc(state)
    val rulestate0 = prop_imp_true_20.primr_appfunc(state, rulearg0)
    rulestate0
  }
  def prop_imp_false_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_imp_false_10.primr_testfunc(state)
    val rulestate0 = prop_imp_false_10.primr_appfunc(state, rulearg0)
    rulestate0
  }
  def prop_imp_false_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_imp_false_20.primr_testfunc(state)
    val rulestate0 = prop_imp_false_20.primr_appfunc(state, rulearg0)
    rulestate0
  }
  def prop_imp_not_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_imp_not_10.primr_testfunc(state)
    val rulestate0 = prop_imp_not_10.primr_appfunc(state, rulearg0)
    rulestate0
  }
  def prop_imp_not_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_imp_not_20.primr_testfunc(state)
    val rulestate0 = prop_imp_not_20.primr_appfunc(state, rulearg0)
    rulestate0
  }
  /**
   * In the imp group, connot, dis and ex have only a _1 wrapper, and imp, con and all have only a
   * _2 wrapper. Unlike true, false and not, they get no rfun_or2 pairing in this object.
   */
  def prop_imp_connot_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_imp_connot_10.primr_testfunc(state)
    val rulestate0 = prop_imp_connot_10.primr_appfunc(state, rulearg0)
    rulestate0
  }
  def prop_imp_imp_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_imp_imp_20.primr_testfunc(state)
    val rulestate0 = prop_imp_imp_20.primr_appfunc(state, rulearg0)
    rulestate0
  }
  def prop_imp_true_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    OperatorFct.rfun_or2(prop_imp_true_1_fun _, prop_imp_true_2_fun _)(state)
  def prop_imp_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    OperatorFct.rfun_or2(prop_imp_false_1_fun _, prop_imp_false_2_fun _)(state)
  def prop_imp_dis_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_imp_dis_10.primr_testfunc(state)
    val rulestate0 = prop_imp_dis_10.primr_appfunc(state, rulearg0)
    rulestate0
  }
  def prop_imp_con_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_imp_con_20.primr_testfunc(state)
    val rulestate0 = prop_imp_con_20.primr_appfunc(state, rulearg0)
    rulestate0
  }
  def prop_imp_ex_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_imp_ex_10.primr_testfunc(state)
    val rulestate0 = prop_imp_ex_10.primr_appfunc(state, rulearg0)
    rulestate0
  }
  def prop_imp_all_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_imp_all_20.primr_testfunc(state)
    val rulestate0 = prop_imp_all_20.primr_appfunc(state, rulearg0)
    rulestate0
  }
  def prop_imp_ll_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_imp_ll0.primr_testfunc(state)
    val rulestate0 = prop_imp_ll0.primr_appfunc(state, rulearg0)
    rulestate0
  }
  def prop_imp_ls_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_imp_ls0.primr_testfunc(state)
    val rulestate0 = prop_imp_ls0.primr_appfunc(state, rulearg0)
    rulestate0
  }
  def prop_imp_sl_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_imp_sl0.primr_testfunc(state)
    val rulestate0 = prop_imp_sl0.primr_appfunc(state, rulearg0)
    rulestate0
  }
  def prop_imp_ss_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_imp_ss0.primr_testfunc(state)
    val rulestate0 = prop_imp_ss0.primr_appfunc(state, rulearg0)
    rulestate0
  }
  def prop_imp_live_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_imp_live0.primr_testfunc(state)
    val rulestate0 = prop_imp_live0.primr_appfunc(state, rulearg0)
    rulestate0
  }
  def prop_imp_slive_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_imp_slive0.primr_testfunc(state)
    val rulestate0 = prop_imp_slive0.primr_appfunc(state, rulearg0)
    rulestate0
  }
  def prop_imp_safe_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_imp_safe_10.primr_testfunc(state)
    val rulestate0 = prop_imp_safe_10.primr_appfunc(state, rulearg0)
    rulestate0
  }
  def prop_imp_safe_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_imp_safe_20.primr_testfunc(state)
    val rulestate0 = prop_imp_safe_20.primr_appfunc(state, rulearg0)
    rulestate0
  }
  def prop_imp_ssafe_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_imp_ssafe_10.primr_testfunc(state)
    val rulestate0 = prop_imp_ssafe_10.primr_appfunc(state, rulearg0)
    rulestate0
  }
  def prop_imp_ssafe_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_imp_ssafe_20.primr_testfunc(state)
    val rulestate0 = prop_imp_ssafe_20.primr_appfunc(state, rulearg0)
    rulestate0
  }
  /**
   * Same down/ruf/up order as the other lemma strategies: the original state and mt go to the up
   * step.
   */
  def prop_equiv_noenv_lem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = prop_equiv_noenv_lem_10.prims_downfun(state)
      val rulestate0 = ruf(downstate)
      val upstate = prop_equiv_noenv_lem_10.prims_upfun(state, mt, rulestate0)
      upstate
    }
  def prop_equiv_noenv_lem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = prop_equiv_noenv_lem_20.prims_downfun(state)
      val rulestate0 = ruf(downstate)
      val upstate = prop_equiv_noenv_lem_20.prims_upfun(state, mt, rulestate0)
      upstate
    }
  def prop_equiv_to_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_equiv_to_dis0.primr_testfunc(state)
    val rulestate0 = prop_equiv_to_dis0.primr_appfunc(state, rulearg0)
    rulestate0
  }
  def prop_equiv_to_con_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_equiv_to_con0.primr_testfunc(state)
    val rulestate0 = prop_equiv_to_con0.primr_appfunc(state, rulearg0)
    rulestate0
  }
  def prop_weaken_true_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_weaken_true0.primr_testfunc(state)
    val rulestate0 = prop_weaken_true0.primr_appfunc(state, rulearg0)
    rulestate0
  }
  def prop_weaken_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_weaken_false0.primr_testfunc(state)
    val rulestate0 = prop_weaken_false0.primr_appfunc(state, rulearg0)
    rulestate0
  }

  /**
   * prop_lem_fun and prop_traverse_fun draw on the same list, prop_lem_funs, and differ only in
   * the combinator (hsfun_or here, hsfun_try there). A change to that list affects both at once.
   */
  def prop_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    StrategyFct.hsfun_or(prop_lem_funs)(ruf)
  /**
   * Context lemmas come from their own list, prop_ctxtlem_funs, combined with hsfun_or like
   * prop_lem_fun.
   */
  def prop_ctxtlem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    StrategyFct.hsfun_or(prop_ctxtlem_funs)(ruf)
  /**
   * Each traverse function hands ruf to hsfun_try over one lemma list (con, dis, dis noenv, imp).
   * Which list is used decides which lemma strategies the traversal can apply.
   */
  def prop_con_traverse_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    StrategyFct.hsfun_try(prop_con_lem_funs)(ruf)
  def prop_dis_traverse_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    StrategyFct.hsfun_try(prop_dis_lem_funs)(ruf)
  def prop_dis_noenv_traverse_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    StrategyFct.hsfun_try(prop_dis_noenv_lem_funs)(ruf)
  def prop_imp_traverse_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    StrategyFct.hsfun_try(prop_imp_lem_funs)(ruf)
  /**
   * Same list as prop_lem_fun, but combined with hsfun_try rather than hsfun_or.
   */
  def prop_traverse_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    StrategyFct.hsfun_try(prop_lem_funs)(ruf)
}
