package kiv.tl

object PropBasic {

  import kiv.expr.Expr
  import kiv.mvmatch.PatExpr
  import kiv.signature.MVentry
  import kiv.util.Basicfuns.fail
  import kiv.util.Hashval
  import kiv.tl.StrategyFct.{prims_path_prefix, sfun_try2}
  import kiv.tl.OperatorFct.rfun_or2
  import kiv.tl.Param.mksparam_tst

  import scala.collection.mutable.HashMap

  /**
   * Runs an inner rule below prop_imp_noenv_lem_20. The down step runs once, eagerly, and rule is
   * applied to the moved state. The mt from prims_downfun must go back into prims_upfun together
   * with the original state, not downstate.
   */
  def anonfunPropImpNoenvLem22(rule : Tlrule[Tlseq, Tlseq], state : Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] = {
    val (downstate,mt) = prop_imp_noenv_lem_20.prims_downfun(state)
    val opts = rule.r_func(downstate)

    // An inner rule that offers no options makes this wrapper throw fail instead of returning an
    // empty list, so callers never get an empty option list from here.
    if(opts.isEmpty)
      throw fail

    // Option names pass through unchanged. Each result is lifted back up only when its thunk is
    // forced, so an option that is never chosen costs no prims_upfun call.
    for(opt <- opts) yield {
      (opt._1, () => {
        val rulestate = opt._2()
        val upstate = prop_imp_noenv_lem_20.prims_upfun(state, mt, rulestate)
        upstate
      })
    }
  }

  /**
   * All single-option wrappers in this file follow one pattern. primr_testfunc runs now, while the
   * list is built, so any failure it raises surfaces here rather than when the option is chosen.
   * primr_appfunc is deferred into the thunk and reuses the rulearg computed for this same state.
   * Each wrapper returns exactly one option, named by primr_name.
   */
  def anonfunPropImpTrue11(state : Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] = {
    val rulearg = prop_imp_true_10.primr_testfunc(state)
    List((prop_imp_true_10.primr_name, () => prop_imp_true_10.primr_appfunc(state, rulearg)))
  }

  def anonfunPropImpTrue21(state : Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] = {
    val rulearg = prop_imp_true_20.primr_testfunc(state)
    List((prop_imp_true_20.primr_name, () => prop_imp_true_20.primr_appfunc(state, rulearg)))
  }

  def anonfunPropImpFalse11(state : Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] = {
    val rulearg = prop_imp_false_10.primr_testfunc(state)
    List((prop_imp_false_10.primr_name, () => prop_imp_false_10.primr_appfunc(state, rulearg)))
  }

  def anonfunPropImpFalse21(state : Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] = {
    val rulearg = prop_imp_false_20.primr_testfunc(state)
    List((prop_imp_false_20.primr_name, () => prop_imp_false_20.primr_appfunc(state, rulearg)))
  }

  def anonfunPropImpNot11(state : Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] = {
    val rulearg = prop_imp_not_10.primr_testfunc(state)
    List((prop_imp_not_10.primr_name, () => prop_imp_not_10.primr_appfunc(state, rulearg)))
  }

  def anonfunPropImpNot21(state : Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] = {
    val rulearg = prop_imp_not_20.primr_testfunc(state)
    List((prop_imp_not_20.primr_name, () => prop_imp_not_20.primr_appfunc(state, rulearg)))
  }

  def anonfunPropImpConnot11(state : Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] = {
    val rulearg = prop_imp_connot_10.primr_testfunc(state)
    List((prop_imp_connot_10.primr_name, () => prop_imp_connot_10.primr_appfunc(state, rulearg)))
  }

  def anonfunPropImpImp21(state : Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] = {
    val rulearg = prop_imp_imp_20.primr_testfunc(state)
    List((prop_imp_imp_20.primr_name, () => prop_imp_imp_20.primr_appfunc(state, rulearg)))
  }

  def anonfunPropImpDis11(state : Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] = {
    val rulearg = prop_imp_dis_10.primr_testfunc(state)
    List((prop_imp_dis_10.primr_name, () => prop_imp_dis_10.primr_appfunc(state, rulearg)))
  }

  def anonfunPropImpCon21(state : Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] = {
    val rulearg = prop_imp_con_20.primr_testfunc(state)
    List((prop_imp_con_20.primr_name, () => prop_imp_con_20.primr_appfunc(state, rulearg)))
  }

  def anonfunPropImpEx11(state : Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] = {
    val rulearg = prop_imp_ex_10.primr_testfunc(state)
    List((prop_imp_ex_10.primr_name, () => prop_imp_ex_10.primr_appfunc(state, rulearg)))
  }

  def anonfunPropImpAll21(state : Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] = {
    val rulearg = prop_imp_all_20.primr_testfunc(state)
    List((prop_imp_all_20.primr_name, () => prop_imp_all_20.primr_appfunc(state, rulearg)))
  }

  /**
   * Same single-option pattern; the strategy object's name ends in 0 and not in _10 or _20.
   */
  def anonfunPropImpLl1(state : Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] = {
    val rulearg = prop_imp_ll0.primr_testfunc(state)
    List((prop_imp_ll0.primr_name, () => prop_imp_ll0.primr_appfunc(state, rulearg)))
  }

  def anonfunPropImpLs1(state : Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] = {
    val rulearg = prop_imp_ls0.primr_testfunc(state)
    List((prop_imp_ls0.primr_name, () => prop_imp_ls0.primr_appfunc(state, rulearg)))
  }

  def anonfunPropImpSl1(state : Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] = {
    val rulearg = prop_imp_sl0.primr_testfunc(state)
    List((prop_imp_sl0.primr_name, () => prop_imp_sl0.primr_appfunc(state, rulearg)))
  }

  def anonfunPropImpSs1(state : Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] = {
    val rulearg = prop_imp_ss0.primr_testfunc(state)
    List((prop_imp_ss0.primr_name, () => prop_imp_ss0.primr_appfunc(state, rulearg)))
  }

  def anonfunPropImpLive1(state : Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] = {
    val rulearg = prop_imp_live0.primr_testfunc(state)
    List((prop_imp_live0.primr_name, () => prop_imp_live0.primr_appfunc(state, rulearg)))
  }

  def anonfunPropImpSlive1(state : Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] = {
    val rulearg = prop_imp_slive0.primr_testfunc(state)
    List((prop_imp_slive0.primr_name, () => prop_imp_slive0.primr_appfunc(state, rulearg)))
  }

  def anonfunPropImpSafe11(state : Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] = {
    val rulearg = prop_imp_safe_10.primr_testfunc(state)
    List((prop_imp_safe_10.primr_name, () => prop_imp_safe_10.primr_appfunc(state, rulearg)))
  }

  def anonfunPropImpSafe21(state : Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] = {
    val rulearg = prop_imp_safe_20.primr_testfunc(state)
    List((prop_imp_safe_20.primr_name, () => prop_imp_safe_20.primr_appfunc(state, rulearg)))
  }

  def anonfunPropImpSsafe11(state : Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] = {
    val rulearg = prop_imp_ssafe_10.primr_testfunc(state)
    List((prop_imp_ssafe_10.primr_name, () => prop_imp_ssafe_10.primr_appfunc(state, rulearg)))
  }

  def anonfunPropImpSsafe21(state : Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] = {
    val rulearg = prop_imp_ssafe_20.primr_testfunc(state)
    List((prop_imp_ssafe_20.primr_name, () => prop_imp_ssafe_20.primr_appfunc(state, rulearg)))
  }

  /* --------------------------------------------------------------------------------
    prop_equiv_axiom
   -------------------------------------------------------------------------------- */

  def anonfunPropEquivNoenvLem11(rule : Tlrule[Tlseq, Tlseq]) : Tlrule[Tlseq, Tlseq] =
    // Same shape as anonfunPropImpNoenvLem22, but packaged as a rule through Genrule.r_make with
    // an empty name and Hashval.hashval_equiv. The down step runs each time the built rule is
    // applied, not when it is built.
    Genrule.r_make("", (state : Tlstate[Tlseq]) => {
      val (downstate,mt) = prop_equiv_noenv_lem_10.prims_downfun(state)

      val opts = rule.r_func(downstate)

      // No options from the inner rule means failure, never an empty result.
      if(opts.isEmpty)
        throw fail

      for(opt <- opts) yield {
        (opt._1, () => {
          val rulestate = opt._2()
          val upstate = prop_equiv_noenv_lem_10.prims_upfun(state, mt, rulestate)
          upstate
        })
      }
    }, Hashval.hashval_equiv)

  def anonfunPropEquivNoenvLem21(rule : Tlrule[Tlseq, Tlseq]) : Tlrule[Tlseq, Tlseq] =
    // Identical to the lem_1 variant except that it moves through prop_equiv_noenv_lem_20.
    Genrule.r_make("", (state : Tlstate[Tlseq]) => {
      val (downstate,mt) = prop_equiv_noenv_lem_20.prims_downfun(state)

      val opts = rule.r_func(downstate)

      if(opts.isEmpty)
        throw fail

      for(opt <- opts) yield {
        (opt._1, () => {
          val rulestate = opt._2()
          val upstate = prop_equiv_noenv_lem_20.prims_upfun(state, mt, rulestate)
          upstate
        })
      }
    }, Hashval.hashval_equiv)


  /**
   * Same single-option pattern; the test runs eagerly and the application is deferred.
   */
  def anonfunPropEquivToDis1(state : Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] = {
    val rulearg = prop_equiv_to_dis0.primr_testfunc(state)
    List((prop_equiv_to_dis0.primr_name, () => prop_equiv_to_dis0.primr_appfunc(state, rulearg)))
  }

  def anonfunPropEquivToCon1(state : Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] = {
    val rulearg = prop_equiv_to_con0.primr_testfunc(state)
    List((prop_equiv_to_con0.primr_name, () => prop_equiv_to_con0.primr_appfunc(state, rulearg)))
  }

  /* --------------------------------------------------------------------------------
    weaken
   -------------------------------------------------------------------------------- */

  def anonfunPropWeakenTrue1(state : Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] = {
    // Same single-option pattern as the implication wrappers above.
    val rulearg = prop_weaken_true0.primr_testfunc(state)
    List((prop_weaken_true0.primr_name, () => prop_weaken_true0.primr_appfunc(state, rulearg)))
  }

  def anonfunPropWeakenFalse1(state : Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] = {
    val rulearg = prop_weaken_false0.primr_testfunc(state)
    List((prop_weaken_false0.primr_name, () => prop_weaken_false0.primr_appfunc(state, rulearg)))
  }

  /* --------------------------------------------------------------------------------
  disj
  -------------------------------------------------------------------------------- */

  def anonfunPropDisLemFuns1(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    // Thin delegate: the returned function is exactly prop_dis_lem_1_fun applied to ruf.
    prop_dis_lem_1_fun (ruf)

  def anonfunPropDisLemFuns2(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    prop_dis_lem_2_fun (ruf)

  def anonfunPropDisNoenvLemFuns1(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    prop_dis_noenv_lem_1_fun (ruf)

  def anonfunPropDisNoenvLemFuns2(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    prop_dis_noenv_lem_2_fun (ruf)

  /* --------------------------------------------------------------------------------
     con
   -------------------------------------------------------------------------------- */

  def anonfunPropConLemFuns1(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    prop_con_lem_1_fun (ruf)

  def anonfunPropConLemFuns2(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    prop_con_lem_2_fun (ruf)

  /* --------------------------------------------------------------------------------
     impl
   -------------------------------------------------------------------------------- */

  def anonfunPropImpLemFuns1(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    prop_imp_lem_1_fun (ruf)

  def anonfunPropImpLemFuns2(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    prop_imp_lem_2_fun (ruf)

  /**
   * Despite its generic name, this delegates to prop_not_lem_fun.
   */
  def anonfunPropLemFuns1(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    prop_not_lem_fun (ruf)

  /* -----------------------------------------------------------------------------
     context lemmas
   --------------------------------------------------------------------------------- */

  def anonfunPropCtxtlemFuns1(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    // The numbers 1 to 7 in this group run through not, con 1 and 2, dis 1 and 2, and imp 1 and 2.
    // They do not follow the delegates' own numbering.
    prop_not_ctxtlem_fun (ruf)

  def anonfunPropCtxtlemFuns2(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    prop_con_ctxtlem_1_fun (ruf)

  def anonfunPropCtxtlemFuns3(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    prop_con_ctxtlem_2_fun (ruf)

  def anonfunPropCtxtlemFuns4(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    prop_dis_ctxtlem_1_fun (ruf)

  def anonfunPropCtxtlemFuns5(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    prop_dis_ctxtlem_2_fun (ruf)

  def anonfunPropCtxtlemFuns6(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    prop_imp_ctxtlem_1_fun (ruf)

  def anonfunPropCtxtlemFuns7(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    prop_imp_ctxtlem_2_fun (ruf)

  /* -------------------------------------------------------------------------------
      prop_not_lem_fun
   --------------------------------------------------------------------------------- */

  def prop_not_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    // The order is down step, inner function, up step. prims_upfun needs the original state and
    // the mt from the same down call, so the three steps cannot be reordered or split across
    // different states.
    state => {
      val (downstate,mt) = prop_not_lem0.prims_downfun(state)

      val rulestate = ruf(downstate)

      val upstate = prop_not_lem0.prims_upfun(state, mt, rulestate)
      upstate
    }

  /* -------------------------------------------------------------------------------
      prop_not_ctxtlem_fun
   --------------------------------------------------------------------------------- */

  def prop_not_ctxtlem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    // The path-prefixed strategy is built once per call of prop_not_ctxtlem_fun, outside the
    // returned closure. It is then reused for every state that closure is applied to.
    val pstrat = prims_path_prefix (List(1,0), prop_not_lem0)
    state => {
      val (downstate,mt) = pstrat.prims_downfun(state)

      val rulestate = ruf(downstate)

      val upstate = pstrat.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  // not

  def prop_not_true_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    // The argument from primr_testfunc goes straight to primr_appfunc on the same state. Unlike
    // the option-list wrappers, both run eagerly here, so this returns the new state rather than a
    // deferred choice.
    val rulearg = prop_not_true0.primr_testfunc(state)
    val rulestate = prop_not_true0.primr_appfunc(state, rulearg)
    rulestate
  }

  def prop_not_false_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prop_not_false0.primr_testfunc(state)
    val rulestate = prop_not_false0.primr_appfunc(state, rulearg)
    rulestate
  }

  def prop_not_not_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prop_not_not0.primr_testfunc(state)
    val rulestate = prop_not_not0.primr_appfunc(state, rulearg)
    rulestate
  }

  def prop_not_connot_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prop_not_connot0.primr_testfunc(state)
    val rulestate = prop_not_connot0.primr_appfunc(state, rulearg)
    rulestate
  }

  def prop_not_dis_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prop_not_dis0.primr_testfunc(state)
    val rulestate = prop_not_dis0.primr_appfunc(state, rulearg)
    rulestate
  }

  def prop_not_con_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prop_not_con0.primr_testfunc(state)
    val rulestate = prop_not_con0.primr_appfunc(state, rulearg)
    rulestate
  }

  def prop_not_ex_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prop_not_ex0.primr_testfunc(state)
    val rulestate = prop_not_ex0.primr_appfunc(state, rulearg)
    rulestate
  }

  def prop_not_lst_dnf_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prop_not_lst_dnf0.primr_testfunc(state)
    val rulestate = prop_not_lst_dnf0.primr_appfunc(state, rulearg)
    rulestate
  }

  def prop_not_stp_dnf_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prop_not_stp_dnf0.primr_testfunc(state)
    val rulestate = prop_not_stp_dnf0.primr_appfunc(state, rulearg)
    rulestate
  }

  def prop_not_all_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prop_not_all0.primr_testfunc(state)
    val rulestate = prop_not_all0.primr_appfunc(state, rulearg)
    rulestate
  }

  def prop_not_lst_cnf_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prop_not_lst_cnf0.primr_testfunc(state)
    val rulestate = prop_not_lst_cnf0.primr_appfunc(state, rulearg)
    rulestate
  }

  def prop_not_stp_cnf_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prop_not_stp_cnf0.primr_testfunc(state)
    val rulestate = prop_not_stp_cnf0.primr_appfunc(state, rulearg)
    rulestate
  }

  def prop_not_live_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prop_not_live0.primr_testfunc(state)
    val rulestate = prop_not_live0.primr_appfunc(state, rulearg)
    rulestate
  }

  def prop_not_slive_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prop_not_slive0.primr_testfunc(state)
    val rulestate = prop_not_slive0.primr_appfunc(state, rulearg)
    rulestate
  }

  def prop_not_safe_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prop_not_safe0.primr_testfunc(state)
    val rulestate = prop_not_safe0.primr_appfunc(state, rulearg)
    rulestate
  }

  def prop_not_ssafe_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prop_not_ssafe0.primr_testfunc(state)
    val rulestate = prop_not_ssafe0.primr_appfunc(state, rulearg)
    rulestate
  }

  /* --------------------------------------------------------------------------------
     sem cond for con_lems
   -------------------------------------------------------------------------------- */

  def prop_con_pos_tst (psi : Expr) : Boolean = {
    // Accepts psi only if no conjunct reached by descending through conjunctions is a negation.
    // Any other formula that is not itself a negation is accepted as is, so a disjunction with a
    // negated part still passes. Example: a ∧ (b ∧ c) passes, a ∧ ¬b fails, and ¬(a ∧ b) fails at
    // once.
    if (psi.negp)
      false
    else if (!psi.conp)
      true
    else if (prop_con_pos_tst(psi.fma1))
      prop_con_pos_tst(psi.fma2)
    else
      false
  }

  /**
   * Pairs the pattern mpsi with prop_con_pos_tst through mksparam_tst.
   */
  def prop_con_pos_sparam(mpsi : PatExpr) : Function1[Tlstate[HashMap[MVentry,Any]],
    Function0[Tlstate[HashMap[MVentry,Any]]]] =
    mksparam_tst(mpsi, prop_con_pos_tst)

  /* --------------------------------------------------------------------------------
     prop_con_lem_1_fun
   -------------------------------------------------------------------------------- */

  def prop_con_lem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    state => {
      val (downstate,mt) = prop_con_lem_10.prims_downfun(state)

      val rulestate = ruf(downstate)

      val upstate = prop_con_lem_10.prims_upfun(state, mt, rulestate)
      upstate
    }

  /* --------------------------------------------------------------------------------
     prop_con_ctxtlem_1_fun
   -------------------------------------------------------------------------------- */

  def prop_con_ctxtlem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    // Path List(1,0) goes with prop_con_lem_10, and the second context variant uses List(1,1) with
    // prop_con_lem_20. Keep the last path index matched to the lemma number when adding variants.
    val pstrat = prims_path_prefix (List(1,0), prop_con_lem_10)
    state => {
      val (downstate,mt) = pstrat.prims_downfun(state)

      val rulestate = ruf(downstate)

      val upstate = pstrat.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  /* --------------------------------------------------------------------------------
     prop_con_noenv_lem_1_fun
   -------------------------------------------------------------------------------- */

  def prop_con_noenv_lem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    // Same down, inner, up sequence as prop_con_lem_1_fun, but through prop_con_noenv_lem_10 and
    // without a path prefix.
    state => {
      val (downstate,mt) = prop_con_noenv_lem_10.prims_downfun(state)

      val rulestate = ruf(downstate)

      val upstate = prop_con_noenv_lem_10.prims_upfun(state, mt, rulestate)
      upstate
    }

  /* --------------------------------------------------------------------------------
     prop_con_lem_2_fun
   -------------------------------------------------------------------------------- */

  def prop_con_lem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    state => {
      val (downstate,mt) = prop_con_lem_20.prims_downfun(state)

      val rulestate = ruf(downstate)

      val upstate = prop_con_lem_20.prims_upfun(state, mt, rulestate)
      upstate
    }

  /* --------------------------------------------------------------------------------
    prop_con_ctxtlem_2_fun
   -------------------------------------------------------------------------------- */

  def prop_con_ctxtlem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    // The last path index 1 matches prop_con_lem_20, mirroring List(1,0) with prop_con_lem_10 in
    // the first variant.
    val pstrat = prims_path_prefix (List(1,1), prop_con_lem_20)
    state => {
      val (downstate,mt) = pstrat.prims_downfun(state)

      val rulestate = ruf(downstate)

      val upstate = pstrat.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  /* --------------------------------------------------------------------------------
      prop_con_noenv_lem_2_fun
     -------------------------------------------------------------------------------- */

  def prop_con_noenv_lem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    state => {
      val (downstate,mt) = prop_con_noenv_lem_20.prims_downfun(state)

      val rulestate = ruf(downstate)

      val upstate = prop_con_noenv_lem_20.prims_upfun(state, mt, rulestate)
      upstate
    }

  /* --------------------------------------------------------------------------------
      prop_con_lem_fun
   -------------------------------------------------------------------------------- */

  def prop_con_lem_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    // Both lemma variants receive the same ruf, and sfun_try2 is given the _1 variant first.
    sfun_try2(prop_con_lem_1_fun, prop_con_lem_2_fun)(ruf)

  def prop_con_true_1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prop_con_true_10.primr_testfunc(state)
    val rulestate = prop_con_true_10.primr_appfunc(state, rulearg)
    rulestate
  }

  def prop_con_true_2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prop_con_true_20.primr_testfunc(state)
    val rulestate = prop_con_true_20.primr_appfunc(state, rulearg)
    rulestate
  }

  def prop_con_false_1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prop_con_false_10.primr_testfunc(state)
    val rulestate = prop_con_false_10.primr_appfunc(state, rulearg)
    rulestate
  }

  def prop_con_false_2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prop_con_false_20.primr_testfunc(state)
    val rulestate = prop_con_false_20.primr_appfunc(state, rulearg)
    rulestate
  }

  def prop_con_not_1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prop_con_not_10.primr_testfunc(state)
    val rulestate = prop_con_not_10.primr_appfunc(state, rulearg)
    rulestate
  }

  def prop_con_connot_2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prop_con_connot_20.primr_testfunc(state)
    val rulestate = prop_con_connot_20.primr_appfunc(state, rulearg)
    rulestate
  }

  def prop_con_connot_1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prop_con_connot_10.primr_testfunc(state)
    val rulestate = prop_con_connot_10.primr_appfunc(state, rulearg)
    rulestate
  }

  def prop_con_true_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // prop_con_true_1_fun is handed to rfun_or2 first and prop_con_true_2_fun second; the false
    // variant below uses the same order.
    rfun_or2(prop_con_true_1_fun, prop_con_true_2_fun)(state)

  def prop_con_false_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_or2(prop_con_false_1_fun, prop_con_false_2_fun)(state)

  def prop_con_dis_1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prop_con_dis_10.primr_testfunc(state)
    val rulestate = prop_con_dis_10.primr_appfunc(state, rulearg)
    rulestate
  }

  def prop_con_dis_2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prop_con_dis_20.primr_testfunc(state)
    val rulestate = prop_con_dis_20.primr_appfunc(state, rulearg)
    rulestate
  }

  def prop_con_ex_1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prop_con_ex_10.primr_testfunc(state)
    val rulestate = prop_con_ex_10.primr_appfunc(state, rulearg)
    rulestate
  }

  def prop_con_ex_2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prop_con_ex_20.primr_testfunc(state)
    val rulestate = prop_con_ex_20.primr_appfunc(state, rulearg)
    rulestate
  }

  def prop_con_ll_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prop_con_ll0.primr_testfunc(state)
    val rulestate = prop_con_ll0.primr_appfunc(state, rulearg)
    rulestate
  }

  def prop_con_ls_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prop_con_ls0.primr_testfunc(state)
    val rulestate = prop_con_ls0.primr_appfunc(state, rulearg)
    rulestate
  }

  def prop_con_sl_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prop_con_sl0.primr_testfunc(state)
    val rulestate = prop_con_sl0.primr_appfunc(state, rulearg)
    rulestate
  }

}
