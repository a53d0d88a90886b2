// focused on prims and primr

package kiv.tl

import kiv.util.{Basicfuns, Hashval}

/**
 * Every wrapper here works on Tlstate[Downstate] and falls into one of two shapes. Lemma wrappers
 * take an inner Tlrule and run it between a prim's downfun and upfun. Step wrappers take a state
 * and return exactly one named option from a primr's test and app functions.
 */
object PropBasic {
  // Lemma rules: apply the rule to the state after the prim's down step and lift every result back up.
  def anonfunPropNotLem1(rule: Tlrule[Downstate, Downstate]) = Genrule.r_make("", (state: Tlstate[Downstate]) => { val (downstate, mt) = prop_not_lem0.prims_downfun(state)
                                                                             // The inner rule is applied to downstate only, never
                                                                             // to the outer state. Its options must come back as
                                                                             // (name, thunk) pairs for the map below.
                                                                             val opts = rule.r_func(downstate)
                                                                             // An empty option list is raised as Basicfuns.fail
                                                                             // instead of being returned. Callers of this lemma
                                                                             // rule therefore never receive an empty list; they
                                                                             // get the thrown failure.
                                                                             if(opts.isEmpty) throw Basicfuns.fail
                                                                             else opts.map(opt => (opt._1, () => { val rulestate = opt._2()
                                                                                                                   // This line runs only when a caller forces the
                                                                                                                   // option's thunk, and only after the inner thunk has
                                                                                                                   // produced rulestate. Options that are never forced
                                                                                                                   // never pay for the up step. upfun receives the
                                                                                                                   // original state, not downstate, together with the
                                                                                                                   // mt captured above. Passing the downstate or an mt
                                                                                                                   // from another prim would rebuild the result against
                                                                                                                   // the wrong state.
                                                                                                                   val upstate = prop_not_lem0.prims_upfun(state, mt, rulestate)
                                                                                                                   // Each lemma family passes the hash of the
                                                                                                                   // connective its prim handles: hashval_not here, and
                                                                                                                   // hashval_con, hashval_dis and hashval_imp in the
                                                                                                                   // groups below. Option names (opt._1) pass through
                                                                                                                   // unchanged, so the lifted options keep the inner
                                                                                                                   // rule's names.
                                                                                                                   upstate})) }, Hashval.hashval_not)
  /**
   * primr_testfunc runs as soon as this method is called, while primr_appfunc is deferred inside
   * the thunk. If the test throws, the exception leaves the method before any list is built. When
   * the test returns, the list always holds exactly one option, named by primr_name. rulearg is
   * computed once, and each forcing of the thunk calls appfunc again with that same argument
   * without repeating the test. All the step wrappers below follow this pattern.
   */
  def anonfunPropNotTrue1(state : Tlstate[Downstate])           = { val rulearg = prop_not_true0.primr_testfunc(state)
                                                 List((prop_not_true0.primr_name, () => prop_not_true0.primr_appfunc(state, rulearg))) }
  def anonfunPropNotFalse1(state : Tlstate[Downstate])          = { val rulearg = prop_not_false0.primr_testfunc(state)
                                                 List((prop_not_false0.primr_name, () => prop_not_false0.primr_appfunc(state, rulearg))) }
  def anonfunPropNotNot1(state : Tlstate[Downstate])            = { val rulearg = prop_not_not0.primr_testfunc(state)
                                                 List((prop_not_not0.primr_name, () => prop_not_not0.primr_appfunc(state, rulearg))) }
  def anonfunPropNotConnot1(state : Tlstate[Downstate])         = { val rulearg = prop_not_connot0.primr_testfunc(state)
                                                 List((prop_not_connot0.primr_name, () => prop_not_connot0.primr_appfunc(state, rulearg))) }
  def anonfunPropNotDis1(state : Tlstate[Downstate])            = { val rulearg = prop_not_dis0.primr_testfunc(state)
                                                 List((prop_not_dis0.primr_name, () => prop_not_dis0.primr_appfunc(state, rulearg))) }
  def anonfunPropNotCon1(state : Tlstate[Downstate])            = { val rulearg = prop_not_con0.primr_testfunc(state)
                                                 List((prop_not_con0.primr_name, () => prop_not_con0.primr_appfunc(state, rulearg))) }
  def anonfunPropNotEx1(state : Tlstate[Downstate])             = { val rulearg = prop_not_ex0.primr_testfunc(state)
                                                 List((prop_not_ex0.primr_name, () => prop_not_ex0.primr_appfunc(state, rulearg))) }
  def anonfunPropNotLstDnf1(state : Tlstate[Downstate])         = { val rulearg = prop_not_lst_dnf0.primr_testfunc(state)
                                                 List((prop_not_lst_dnf0.primr_name, () => prop_not_lst_dnf0.primr_appfunc(state, rulearg))) }
  def anonfunPropNotStpDnf1(state : Tlstate[Downstate])         = { val rulearg = prop_not_stp_dnf0.primr_testfunc(state)
                                                 List((prop_not_stp_dnf0.primr_name, () => prop_not_stp_dnf0.primr_appfunc(state, rulearg))) }
  def anonfunPropNotAll1(state : Tlstate[Downstate])            = { val rulearg = prop_not_all0.primr_testfunc(state)
                                                 List((prop_not_all0.primr_name, () => prop_not_all0.primr_appfunc(state, rulearg))) }
  def anonfunPropNotLstCnf1(state : Tlstate[Downstate])         = { val rulearg = prop_not_lst_cnf0.primr_testfunc(state)
                                                 List((prop_not_lst_cnf0.primr_name, () => prop_not_lst_cnf0.primr_appfunc(state, rulearg))) }
  def anonfunPropNotStpCnf1(state : Tlstate[Downstate])         = { val rulearg = prop_not_stp_cnf0.primr_testfunc(state)
                                                 List((prop_not_stp_cnf0.primr_name, () => prop_not_stp_cnf0.primr_appfunc(state, rulearg))) }
  /**
   * The live, slive, safe and ssafe negation prims each have a single variant, so their wrappers
   * are plain one-option step rules like the rest of this group.
   */
  def anonfunPropNotLive1(state : Tlstate[Downstate])           = { val rulearg = prop_not_live0.primr_testfunc(state)
                                                 List((prop_not_live0.primr_name, () => prop_not_live0.primr_appfunc(state, rulearg))) }
  def anonfunPropNotSlive1(state : Tlstate[Downstate])          = { val rulearg = prop_not_slive0.primr_testfunc(state)
                                                 List((prop_not_slive0.primr_name, () => prop_not_slive0.primr_appfunc(state, rulearg))) }
  def anonfunPropNotSafe1(state : Tlstate[Downstate])           = { val rulearg = prop_not_safe0.primr_testfunc(state)
                                                 List((prop_not_safe0.primr_name, () => prop_not_safe0.primr_appfunc(state, rulearg))) }
  def anonfunPropNotSsafe1(state : Tlstate[Downstate])          = { val rulearg = prop_not_ssafe0.primr_testfunc(state)
                                                 List((prop_not_ssafe0.primr_name, () => prop_not_ssafe0.primr_appfunc(state, rulearg))) }


  /**
   * The conjunction lemma wrappers differ only in which prim object supplies prims_downfun and
   * prims_upfun. Both calls in one wrapper must name the same object, because the mt produced by
   * one prim's downfun is fed straight into that prim's upfun. Mixing prim_con_lem_10 with
   * prop_con_lem_20 would compile but pair unrelated values.
   */
  def anonfunPropConLem1_1(rule: Tlrule[Downstate, Downstate])             = Genrule.r_make("", (state: Tlstate[Downstate]) => { val (downstate, mt) = prop_con_lem_10.prims_downfun(state)
                                                                            val opts = rule.r_func(downstate)
                                                                            if(opts.isEmpty) throw Basicfuns.fail
                                                                            else opts.map(opt => (opt._1, () => { val rulestate = opt._2()
                                                                                                                  val upstate = prop_con_lem_10.prims_upfun(state, mt, rulestate)
                                                                                                                  upstate})) }, Hashval.hashval_con)
  /**
   * This wrapper has the same shape as the one above, with the noenv prim in both the down and the
   * up position. The hash is still Hashval.hashval_con.
   */
  def anonfunPropConNoenvLem1_1(rule: Tlrule[Downstate, Downstate])        = Genrule.r_make("", (state: Tlstate[Downstate]) => { val (downstate, mt) = prop_con_noenv_lem_10.prims_downfun(state)
                                                                            val opts = rule.r_func(downstate)
                                                                            if(opts.isEmpty) throw Basicfuns.fail
                                                                            else opts.map(opt => (opt._1, () => { val rulestate = opt._2()
                                                                                                                  val upstate = prop_con_noenv_lem_10.prims_upfun(state, mt, rulestate)
                                                                                                                  upstate})) }, Hashval.hashval_con)
  /**
   * The second conjunction lemma wrapper has the same pairing rule. Both the down call and the up
   * call use prop_con_lem_20.
   */
  def anonfunPropConLem2_1(rule: Tlrule[Downstate, Downstate])             = Genrule.r_make("", (state: Tlstate[Downstate]) => { val (downstate, mt) = prop_con_lem_20.prims_downfun(state)
                                                                            val opts = rule.r_func(downstate)
                                                                            if(opts.isEmpty) throw Basicfuns.fail
                                                                            else opts.map(opt => (opt._1, () => { val rulestate = opt._2()
                                                                                                                  val upstate = prop_con_lem_20.prims_upfun(state, mt, rulestate)
                                                                                                                  upstate})) }, Hashval.hashval_con)
  def anonfunPropConNoenvLem2_1(rule: Tlrule[Downstate, Downstate])        = Genrule.r_make("", (state: Tlstate[Downstate]) => { val (downstate, mt) = prop_con_noenv_lem_20.prims_downfun(state)
                                                                            val opts = rule.r_func(downstate)
                                                                            if(opts.isEmpty) throw Basicfuns.fail
                                                                            else opts.map(opt => (opt._1, () => { val rulestate = opt._2()
                                                                                                                  val upstate = prop_con_noenv_lem_20.prims_upfun(state, mt, rulestate)
                                                                                                                  upstate})) }, Hashval.hashval_con)


   // In each conjunction step wrapper, test, name and app must come from one prim object. The
   // rulearg returned by one object's primr_testfunc is only meaningful to that same object's
   // primr_appfunc. Definition order in this group, such as Connot2 before Connot1, has no effect
   // on behaviour.
   def anonfunPropConTrue1_1(state : Tlstate[Downstate])         = { val rulearg = prop_con_true_10.primr_testfunc(state)
                                                 List((prop_con_true_10.primr_name, () => prop_con_true_10.primr_appfunc(state, rulearg))) }
   def anonfunPropConTrue2_1(state : Tlstate[Downstate])         = { val rulearg = prop_con_true_20.primr_testfunc(state)
                                                 List((prop_con_true_20.primr_name, () => prop_con_true_20.primr_appfunc(state, rulearg))) }
   def anonfunPropConFalse1_1(state : Tlstate[Downstate])        = { val rulearg = prop_con_false_10.primr_testfunc(state)
                                                 List((prop_con_false_10.primr_name, () => prop_con_false_10.primr_appfunc(state, rulearg))) }
   def anonfunPropConFalse2_1(state : Tlstate[Downstate])        = { val rulearg = prop_con_false_20.primr_testfunc(state)
                                                 List((prop_con_false_20.primr_name, () => prop_con_false_20.primr_appfunc(state, rulearg))) }
   def anonfunPropConNot1_1(state : Tlstate[Downstate])          = { val rulearg = prop_con_not_10.primr_testfunc(state)
                                                 List((prop_con_not_10.primr_name, () => prop_con_not_10.primr_appfunc(state, rulearg))) }
   def anonfunPropConConnot2_1(state : Tlstate[Downstate])       = { val rulearg = prop_con_connot_20.primr_testfunc(state)
                                                 List((prop_con_connot_20.primr_name, () => prop_con_connot_20.primr_appfunc(state, rulearg))) }
   def anonfunPropConConnot1_1(state : Tlstate[Downstate])       = { val rulearg = prop_con_connot_10.primr_testfunc(state)
                                                 List((prop_con_connot_10.primr_name, () => prop_con_connot_10.primr_appfunc(state, rulearg))) }
   def anonfunPropConDis1_1(state : Tlstate[Downstate])          = { val rulearg = prop_con_dis_10.primr_testfunc(state)
                                                 List((prop_con_dis_10.primr_name, () => prop_con_dis_10.primr_appfunc(state, rulearg))) }
   def anonfunPropConDis2_1(state : Tlstate[Downstate])          = { val rulearg = prop_con_dis_20.primr_testfunc(state)
                                                 List((prop_con_dis_20.primr_name, () => prop_con_dis_20.primr_appfunc(state, rulearg))) }
   def anonfunPropConEx1_1(state : Tlstate[Downstate])           = { val rulearg = prop_con_ex_10.primr_testfunc(state)
                                                 List((prop_con_ex_10.primr_name, () => prop_con_ex_10.primr_appfunc(state, rulearg))) }
   def anonfunPropConEx2_1(state : Tlstate[Downstate])           = { val rulearg = prop_con_ex_20.primr_testfunc(state)
                                                 List((prop_con_ex_20.primr_name, () => prop_con_ex_20.primr_appfunc(state, rulearg))) }
   // The two-letter combinations (ll, ls, sl, ss) have a single prim each rather than a 1/2 pair,
   // so their wrappers drop the numeric suffix.
   def anonfunPropConLl1(state : Tlstate[Downstate])            = { val rulearg = prop_con_ll0.primr_testfunc(state)
                                                 List((prop_con_ll0.primr_name, () => prop_con_ll0.primr_appfunc(state, rulearg))) }
   def anonfunPropConLs1(state : Tlstate[Downstate])            = { val rulearg = prop_con_ls0.primr_testfunc(state)
                                                 List((prop_con_ls0.primr_name, () => prop_con_ls0.primr_appfunc(state, rulearg))) }
   def anonfunPropConSl1(state : Tlstate[Downstate])            = { val rulearg = prop_con_sl0.primr_testfunc(state)
                                                 List((prop_con_sl0.primr_name, () => prop_con_sl0.primr_appfunc(state, rulearg))) }
   def anonfunPropConSs1(state : Tlstate[Downstate])            = { val rulearg = prop_con_ss0.primr_testfunc(state)
                                                 List((prop_con_ss0.primr_name, () => prop_con_ss0.primr_appfunc(state, rulearg))) }
   // The live and slive conjunction prims come in 1/2 variants, while safe and ssafe below have a
   // single prim each.
   def anonfunPropConLive1_1(state : Tlstate[Downstate])         = { val rulearg = prop_con_live_10.primr_testfunc(state)
                                                 List((prop_con_live_10.primr_name, () => prop_con_live_10.primr_appfunc(state, rulearg))) }
   def anonfunPropConLive2_1(state : Tlstate[Downstate])         = { val rulearg = prop_con_live_20.primr_testfunc(state)
                                                 List((prop_con_live_20.primr_name, () => prop_con_live_20.primr_appfunc(state, rulearg))) }
   def anonfunPropConSlive1_1(state : Tlstate[Downstate])        = { val rulearg = prop_con_slive_10.primr_testfunc(state)
                                                 List((prop_con_slive_10.primr_name, () => prop_con_slive_10.primr_appfunc(state, rulearg))) }
   def anonfunPropConSlive2_1(state : Tlstate[Downstate])        = { val rulearg = prop_con_slive_20.primr_testfunc(state)
                                                 List((prop_con_slive_20.primr_name, () => prop_con_slive_20.primr_appfunc(state, rulearg))) }
   def anonfunPropConSafe1(state : Tlstate[Downstate])          = { val rulearg = prop_con_safe0.primr_testfunc(state)
                                                 List((prop_con_safe0.primr_name, () => prop_con_safe0.primr_appfunc(state, rulearg))) }
   def anonfunPropConSsafe1(state : Tlstate[Downstate])         = { val rulearg = prop_con_ssafe0.primr_testfunc(state)
                                                 List((prop_con_ssafe0.primr_name, () => prop_con_ssafe0.primr_appfunc(state, rulearg))) }


  /**
   * The disjunction lemma wrappers use the same down, inner rule and up sequence with hashval_dis.
   * Each wrapper uses one prim object for both downfun and upfun, and an empty inner result is
   * raised as Basicfuns.fail.
   */
  def anonfunPropDisLem1_1(rule: Tlrule[Downstate, Downstate])             = Genrule.r_make("", (state: Tlstate[Downstate]) => { val (downstate, mt) = prop_dis_lem_10.prims_downfun(state)
                                                                            val opts = rule.r_func(downstate)
                                                                            if(opts.isEmpty) throw Basicfuns.fail
                                                                            else opts.map(opt => (opt._1, () => { val rulestate = opt._2()
                                                                                                                  val upstate = prop_dis_lem_10.prims_upfun(state, mt, rulestate)
                                                                                                                  upstate})) }, Hashval.hashval_dis)
  def anonfunPropDisLem2_1(rule: Tlrule[Downstate, Downstate])             = Genrule.r_make("", (state: Tlstate[Downstate]) => { val (downstate, mt) = prop_dis_lem_20.prims_downfun(state)
                                                                            val opts = rule.r_func(downstate)
                                                                            if(opts.isEmpty) throw Basicfuns.fail
                                                                            else opts.map(opt => (opt._1, () => { val rulestate = opt._2()
                                                                                                                  val upstate = prop_dis_lem_20.prims_upfun(state, mt, rulestate)
                                                                                                                  upstate})) }, Hashval.hashval_dis)
  /**
   * This is the noenv disjunction variant. Only the prim object differs from prop_dis_lem_10.
   */
  def anonfunPropDisNoenvLem1_1(rule: Tlrule[Downstate, Downstate])        = Genrule.r_make("", (state: Tlstate[Downstate]) => { val (downstate, mt) = prop_dis_noenv_lem_10.prims_downfun(state)
                                                                            val opts = rule.r_func(downstate)
                                                                            if(opts.isEmpty) throw Basicfuns.fail
                                                                            else opts.map(opt => (opt._1, () => { val rulestate = opt._2()
                                                                                                                  val upstate = prop_dis_noenv_lem_10.prims_upfun(state, mt, rulestate)
                                                                                                                  upstate})) }, Hashval.hashval_dis)
  def anonfunPropDisNoenvLem2_1(rule: Tlrule[Downstate, Downstate])        = Genrule.r_make("", (state: Tlstate[Downstate]) => { val (downstate, mt) = prop_dis_noenv_lem_20.prims_downfun(state)
                                                                            val opts = rule.r_func(downstate)
                                                                            if(opts.isEmpty) throw Basicfuns.fail
                                                                            else opts.map(opt => (opt._1, () => { val rulestate = opt._2()
                                                                                                                  val upstate = prop_dis_noenv_lem_20.prims_upfun(state, mt, rulestate)
                                                                                                                  upstate})) }, Hashval.hashval_dis)

  /**
   * The disjunction step wrappers evaluate the test eagerly and defer the app into the thunk,
   * returning a one-element list named by the prim.
   */
  def anonfunPropDisTrue1_1(state : Tlstate[Downstate])         = { val rulearg = prop_dis_true_10.primr_testfunc(state)
                                                 List((prop_dis_true_10.primr_name, () => prop_dis_true_10.primr_appfunc(state, rulearg))) }
  def anonfunPropDisTrue2_1(state : Tlstate[Downstate])         = { val rulearg = prop_dis_true_20.primr_testfunc(state)
                                                 List((prop_dis_true_20.primr_name, () => prop_dis_true_20.primr_appfunc(state, rulearg))) }
  def anonfunPropDisFalse1_1(state : Tlstate[Downstate])        = { val rulearg = prop_dis_false_10.primr_testfunc(state)
                                                 List((prop_dis_false_10.primr_name, () => prop_dis_false_10.primr_appfunc(state, rulearg))) }
  def anonfunPropDisFalse2_1(state : Tlstate[Downstate])        = { val rulearg = prop_dis_false_20.primr_testfunc(state)
                                                 List((prop_dis_false_20.primr_name, () => prop_dis_false_20.primr_appfunc(state, rulearg))) }
  def anonfunPropDisNot1_1(state : Tlstate[Downstate])          = { val rulearg = prop_dis_not_10.primr_testfunc(state)
                                                 List((prop_dis_not_10.primr_name, () => prop_dis_not_10.primr_appfunc(state, rulearg))) }
  def anonfunPropDisNot2_1(state : Tlstate[Downstate])          = { val rulearg = prop_dis_not_20.primr_testfunc(state)
                                                 List((prop_dis_not_20.primr_name, () => prop_dis_not_20.primr_appfunc(state, rulearg))) }
  def anonfunPropDisImp1_1(state : Tlstate[Downstate])          = { val rulearg = prop_dis_imp_10.primr_testfunc(state)
                                                 List((prop_dis_imp_10.primr_name, () => prop_dis_imp_10.primr_appfunc(state, rulearg))) }
  def anonfunPropDisImp2_1(state : Tlstate[Downstate])          = { val rulearg = prop_dis_imp_20.primr_testfunc(state)
                                                 List((prop_dis_imp_20.primr_name, () => prop_dis_imp_20.primr_appfunc(state, rulearg))) }
  def anonfunPropDisCon1_1(state : Tlstate[Downstate])          = { val rulearg = prop_dis_con_10.primr_testfunc(state)
                                                 List((prop_dis_con_10.primr_name, () => prop_dis_con_10.primr_appfunc(state, rulearg))) }
  def anonfunPropDisCon2_1(state : Tlstate[Downstate])          = { val rulearg = prop_dis_con_20.primr_testfunc(state)
                                                 List((prop_dis_con_20.primr_name, () => prop_dis_con_20.primr_appfunc(state, rulearg))) }
  def anonfunPropDisAll1_1(state : Tlstate[Downstate])          = { val rulearg = prop_dis_all_10.primr_testfunc(state)
                                                 List((prop_dis_all_10.primr_name, () => prop_dis_all_10.primr_appfunc(state, rulearg))) }
  def anonfunPropDisAll2_1(state : Tlstate[Downstate])          = { val rulearg = prop_dis_all_20.primr_testfunc(state)
                                                 List((prop_dis_all_20.primr_name, () => prop_dis_all_20.primr_appfunc(state, rulearg))) }
  /**
   * These four combination prims have no 1/2 variants, matching the con group above.
   */
  def anonfunPropDisLl1(state : Tlstate[Downstate])            = { val rulearg = prop_dis_ll0.primr_testfunc(state)
                                                 List((prop_dis_ll0.primr_name, () => prop_dis_ll0.primr_appfunc(state, rulearg))) }
  def anonfunPropDisLs1(state : Tlstate[Downstate])            = { val rulearg = prop_dis_ls0.primr_testfunc(state)
                                                 List((prop_dis_ls0.primr_name, () => prop_dis_ls0.primr_appfunc(state, rulearg))) }
  def anonfunPropDisSl1(state : Tlstate[Downstate])            = { val rulearg = prop_dis_sl0.primr_testfunc(state)
                                                 List((prop_dis_sl0.primr_name, () => prop_dis_sl0.primr_appfunc(state, rulearg))) }
  def anonfunPropDisSs1(state : Tlstate[Downstate])            = { val rulearg = prop_dis_ss0.primr_testfunc(state)
                                                 List((prop_dis_ss0.primr_name, () => prop_dis_ss0.primr_appfunc(state, rulearg))) }
  def anonfunPropDisLive1(state : Tlstate[Downstate])          = { val rulearg = prop_dis_live0.primr_testfunc(state)
                                                 List((prop_dis_live0.primr_name, () => prop_dis_live0.primr_appfunc(state, rulearg))) }
  def anonfunPropDisSlive1(state : Tlstate[Downstate])         = { val rulearg = prop_dis_slive0.primr_testfunc(state)
                                                 List((prop_dis_slive0.primr_name, () => prop_dis_slive0.primr_appfunc(state, rulearg))) }
  /**
   * The safe and ssafe disjunction prims come in 1/2 variants, whereas live and slive above have a
   * single prim each. The naming here is the reverse of the con group, where safe is single and
   * live is paired.
   */
  def anonfunPropDisSafe1_1(state : Tlstate[Downstate])         = { val rulearg = prop_dis_safe_10.primr_testfunc(state)
                                                 List((prop_dis_safe_10.primr_name, () => prop_dis_safe_10.primr_appfunc(state, rulearg))) }
  def anonfunPropDisSafe2_1(state : Tlstate[Downstate])         = { val rulearg = prop_dis_safe_20.primr_testfunc(state)
                                                 List((prop_dis_safe_20.primr_name, () => prop_dis_safe_20.primr_appfunc(state, rulearg))) }
  def anonfunPropDisSsafe1_1(state : Tlstate[Downstate])        = { val rulearg = prop_dis_ssafe_10.primr_testfunc(state)
                                                 List((prop_dis_ssafe_10.primr_name, () => prop_dis_ssafe_10.primr_appfunc(state, rulearg))) }
  def anonfunPropDisSsafe2_1(state : Tlstate[Downstate])        = { val rulearg = prop_dis_ssafe_20.primr_testfunc(state)
                                                 List((prop_dis_ssafe_20.primr_name, () => prop_dis_ssafe_20.primr_appfunc(state, rulearg))) }

  /**
   * The implication lemma wrappers repeat the lemma pattern with hashval_imp. An empty inner
   * result becomes Basicfuns.fail, and the up step runs lazily against the captured state and mt.
   */
  def anonfunPropImpLem1_1(rule: Tlrule[Downstate, Downstate])             = Genrule.r_make("", (state: Tlstate[Downstate]) => { val (downstate, mt) = prop_imp_lem_10.prims_downfun(state)
                                                                            val opts = rule.r_func(downstate)
                                                                            if(opts.isEmpty) throw Basicfuns.fail
                                                                            else opts.map(opt => (opt._1, () => { val rulestate = opt._2()
                                                                                                                  val upstate = prop_imp_lem_10.prims_upfun(state, mt, rulestate)
                                                                                                                  upstate})) }, Hashval.hashval_imp)
  /**
   * This is the noenv implication variant. The down and up calls both use prop_imp_noenv_lem_10.
   */
  def anonfunPropImpNoenvLem1_1(rule: Tlrule[Downstate, Downstate])        = Genrule.r_make("", (state: Tlstate[Downstate]) => { val (downstate, mt) = prop_imp_noenv_lem_10.prims_downfun(state)
                                                                            val opts = rule.r_func(downstate)
                                                                            if(opts.isEmpty) throw Basicfuns.fail
                                                                            else opts.map(opt => (opt._1, () => { val rulestate = opt._2()
                                                                                                                  val upstate = prop_imp_noenv_lem_10.prims_upfun(state, mt, rulestate)
                                                                                                                  upstate})) }, Hashval.hashval_imp)
  /**
   * The second implication lemma has the same shape, with prop_imp_lem_20 on both sides of the
   * inner rule.
   */
  def anonfunPropImpLem2_1(rule: Tlrule[Downstate, Downstate])             = Genrule.r_make("", (state: Tlstate[Downstate]) => { val (downstate, mt) = prop_imp_lem_20.prims_downfun(state)
                                                                            val opts = rule.r_func(downstate)
                                                                            if(opts.isEmpty) throw Basicfuns.fail
                                                                            else opts.map(opt => (opt._1, () => { val rulestate = opt._2()
                                                                                                                  val upstate = prop_imp_lem_20.prims_upfun(state, mt, rulestate)
                                                                                                                  upstate})) }, Hashval.hashval_imp)
  /**
   * Unlike its three imp siblings, this wrapper does not inline its body. It hands the rule and
   * the state to anonfunPropImpNoenvLem2_2. Nothing in this object calls prop_imp_noenv_lem_20
   * directly, so any change to its down or up handling has to be made in that helper. The hash
   * stays Hashval.hashval_imp so the rule matches the other imp lemma rules.
   */
  def anonfunPropImpNoenvLem2_1(rule: Tlrule[Downstate, Downstate])        = Genrule.r_make("", (state: Tlstate[Downstate]) => anonfunPropImpNoenvLem2_2(rule, state), Hashval.hashval_imp)
}
