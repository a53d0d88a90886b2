/*
 * Builds the first-order rules of the temporal-logic calculus: quantifier steps over tl-dnf
 * formulas, equation instantiation and reflexivity of equality. Most rules start from a pattern
 * lemma parsed once and a Primtlrule built from it with parameter checks. A Tlrule wrapper then
 * runs the test function eagerly and returns one named alternative that applies the rule lazily,
 * while a matching _fun method runs the test and the application in one go. Composite rules are
 * built from combinators, and each has a _fun twin that must combine the same steps in the same
 * order. The lists at the end pass rules and their hash values to the strategies.
 */
package kiv.tl

import kiv.expr._
import kiv.mvmatch._
import kiv.parser._
import kiv.printer._
import kiv.signature._
import kiv.tl.Genrule.primr_cnfp
import kiv.tl.Genrule.r_set_name
import kiv.tl.OperatorFct.primr_mlem
import kiv.tl.OperatorFct.primr_pmlem
import kiv.tl.OperatorFct.r_post2
import kiv.tl.Param.sparam_notxl
import kiv.tl.Param.sparam_stp
import kiv.util._



object Fol {

  // The first-order part of temporal logic

  private val parsedvalue_fol_ex_step_h = Parse.parse_patexpr("    (ex $vl. tl-dnf($tau, $blck, \\X $phi))\n              <-> (all $vl1. $tau1 -> ex $vl2. tl-dnf($tau2, $blck, \\X $phi))")
  val fol_ex_step_h0 : Primtlrule[Tlseq,Tlseq,Param.LTLMT] =
    // The parameter relates the matched vl and tau to the vl1/tau1 and vl2/tau2 pairs of the right
    // side through FolSimp.fol_ex_inst_tst, and primr_cnfp wraps the resulting rule.
    primr_cnfp(primr_pmlem("ex step",parsedvalue_fol_ex_step_h,
      Param.mksparam(PatPair.toPatPair((GlobalSig.vlmv,GlobalSig.taumv)),
        PatPair.toPatPair((PatPair(GlobalSig.vl1mv,GlobalSig.tau1mv),PatPair(GlobalSig.vl2mv,GlobalSig.tau2mv))),
        (in:(List[Xov],Expr)) => FolSimp.fol_ex_inst_tst(in))))
  /**
   * primr_testfunc runs before the list is built, so a failing match throws here rather than when
   * the returned alternative is applied.
   */
  val fol_ex_step_h = new Tlrule(fol_ex_step_h0.primr_hash,fol_ex_step_h0.primr_name,(state:Tlstate[Tlseq]) => { val rulearg = fol_ex_step_h0.primr_testfunc(state); List((fol_ex_step_h0.primr_name,() => fol_ex_step_h0.primr_appfunc(state,rulearg))) })
  def fol_ex_step_h_fun(state : Tlstate[Tlseq]) = { val rulearg = fol_ex_step_h0.primr_testfunc(state); fol_ex_step_h0.primr_appfunc(state,rulearg) }

  /**
   * The rule form combines steps with r_post2 and s_apply, and fol_ex_step_fun mirrors it with
   * rfun_post2 and the _fun forms of the same steps, so a change to one must be made to both.
   */
  val fol_ex_step = r_set_name("ex step",r_post2(fol_ex_step_h,StrategyFct.s_apply(FolBasic.fol_all_lem,FolSimp.fol_ex_nil)))
  def fol_ex_step_fun(x0 : Tlstate[Tlseq]) = OperatorFct.rfun_post2(fol_ex_step_h_fun _,FolBasic.fol_all_lem_fun(FolSimp.fol_ex_nil_fun _))(x0)

  private val parsedvalue_fol_exx_last = Parse.parse_patexpr("    (ex $vl. tl-dnf($tau, $blck, last))\n             <-> tl-dnf(ex $vl0. $tau1, $blck0, last)")
  val fol_exx_last0 : Primtlrule[Tlseq,Tlseq,Param.LTLMT] =
    primr_pmlem("exx last",parsedvalue_fol_exx_last,
      Param.sparam_and(sparam_notxl(GlobalSig.vlmv),
        Param.sparam_seq(
          Param.sparam_last(GlobalSig.taumv,GlobalSig.blckmv,GlobalSig.tau0mv,GlobalSig.blck0mv),
          Param.mksparam_state_app(PatPair.toPatPair((GlobalSig.vlmv,GlobalSig.tau0mv)),
            PatPair.toPatPair((GlobalSig.vl0mv,GlobalSig.tau1mv)),
            FolBasic.fol_exx_lst_app _))))
  /**
   * Both the rule and fol_exx_last_fun pass the state produced by the lemma through
   * FolBasic.fol_exx_lst_nil, keeping the two forms equivalent.
   */
  val fol_exx_last = new Tlrule(fol_exx_last0.primr_hash,fol_exx_last0.primr_name,(state:Tlstate[Tlseq]) => { val rulearg = fol_exx_last0.primr_testfunc(state); List((fol_exx_last0.primr_name,() => FolBasic.fol_exx_lst_nil(fol_exx_last0.primr_appfunc(state,rulearg)))) })
  def fol_exx_last_fun(state : Tlstate[Tlseq]) = { val rulearg = fol_exx_last0.primr_testfunc(state); val rulestate = fol_exx_last0.primr_appfunc(state,rulearg); FolBasic.fol_exx_lst_nil(rulestate) }

  private val parsedvalue_fol_exx_step = Parse.parse_patexpr("    (ex $vl. tl-dnf($tau, $blck, \\X $phi))\n             <-> ex $vl2. tl-dnf(ex $vl0. $tau0, $blck, \\X ex $vl1. $tau1 and $phi)")
  val fol_exx_step0 : Primtlrule[Tlseq,Tlseq,Param.LTLMT] =
    primr_pmlem("exx step",parsedvalue_fol_exx_step,
      Param.sparam_and(sparam_notxl(GlobalSig.vlmv),
        Param.sparam_and(sparam_stp(GlobalSig.taumv,GlobalSig.blckmv),
          Param.mksparam_state(PatPair.toPatPair((GlobalSig.vlmv,PatPair(GlobalSig.taumv,GlobalSig.phimv))),
            PatPair.toPatPair((GlobalSig.vl2mv,PatPair(PatPair(GlobalSig.vl0mv,GlobalSig.tau0mv),PatPair(GlobalSig.vl1mv,GlobalSig.tau1mv)))),
            FolBasic.fol_exx_stp_tst _))))
  val fol_exx_step = new Tlrule(fol_exx_step0.primr_hash,fol_exx_step0.primr_name,(state:Tlstate[Tlseq]) => { val rulearg = fol_exx_step0.primr_testfunc(state); List((fol_exx_step0.primr_name,() => fol_exx_step0.primr_appfunc(state,rulearg))) })
  def fol_exx_step_fun(state : Tlstate[Tlseq]) = { val rulearg = fol_exx_step0.primr_testfunc(state); fol_exx_step0.primr_appfunc(state,rulearg) }

  /**
   * Splits a weak-next formula into a last case and an \X case under the same quantifier; these
   * are the two disjuncts that fol_exx_wstep then handles.
   */
  private val parsedvalue_fol_exx_wstep0_h = Parse.parse_patexpr("    (ex $vl. tl-dnf($tau, $blck, \\W $phi))\n             <-> (ex $vl. tl-dnf($tau, $blck, last)) or (ex $vl. tl-dnf($tau, $blck, \\X $phi))")
  val fol_exx_wstep0_h : Primtlrule[Tlseq,Tlseq,Param.LTLMT] =
    primr_pmlem("exx wstep",parsedvalue_fol_exx_wstep0_h,
      sparam_notxl(GlobalSig.vlmv))
  val fol_exx_wstep_h = new Tlrule(fol_exx_wstep0_h.primr_hash,fol_exx_wstep0_h.primr_name,(state:Tlstate[Tlseq]) => { val rulearg = fol_exx_wstep0_h.primr_testfunc(state); List((fol_exx_wstep0_h.primr_name,() => fol_exx_wstep0_h.primr_appfunc(state,rulearg))) })
  def fol_exx_wstep_h_fun(state : Tlstate[Tlseq]) = { val rulearg = fol_exx_wstep0_h.primr_testfunc(state); fol_exx_wstep0_h.primr_appfunc(state,rulearg) }

  /**
   * After the lemma, fol_exx_last is applied to the first disjunct (the last case) and
   * fol_exx_step to the second (the \X case).
   */
  val fol_exx_wstep = OperatorFct.r_seq(List(fol_exx_wstep_h,StrategyFct.s_apply(PropBasic.prop_dis_lem_1,fol_exx_last),StrategyFct.s_apply(PropBasic.prop_dis_lem_2,fol_exx_step)))
  def fol_exx_wstep_fun(x0 : Tlstate[Tlseq]) = OperatorFct.rfun_seq(List(fol_exx_wstep_h_fun _,PropBasic.prop_dis_lem_1_fun(fol_exx_last_fun _),PropBasic.prop_dis_lem_2_fun(fol_exx_step_fun _)))(x0)

  /**
   * Succeeds only if none of the quantified variables occur free in tau, which is what lets ex $vl
   * move past \F $tau in the lemma; for example ys = [x] and tau = y + 1 passes, while tau = x + 1
   * fails.
   */
  def fol_ex_live_tst(state : Tlstate[(List[Xov],Expr)]) = { val (ys,tau) = state.st_obj; Primitive.disjoint_eq(ys,tau.free) }

  private val parsedvalue_fol_ex_live = Parse.parse_patexpr("(ex $vl. ex $vl0. \\F $tau and $phi) -> ex $vl0. \\F $tau and ex $vl. $phi")
  val fol_ex_live0 : Primtlrule[Tlseq,Tlseq,Param.LTLMT] =
    primr_pmlem("ex live",parsedvalue_fol_ex_live,
      Param.mksparam_state_tst(PatPair.toPatPair((GlobalSig.vlmv,GlobalSig.taumv)),fol_ex_live_tst _))
  val fol_ex_live = new Tlrule(fol_ex_live0.primr_hash,fol_ex_live0.primr_name,(state:Tlstate[Tlseq]) => { val rulearg = fol_ex_live0.primr_testfunc(state); List((fol_ex_live0.primr_name,() => fol_ex_live0.primr_appfunc(state,rulearg))) })
  def fol_ex_live_fun(state : Tlstate[Tlseq]) = { val rulearg = fol_ex_live0.primr_testfunc(state); fol_ex_live0.primr_appfunc(state,rulearg) }

  def fol_ex_extract_live[A](live_f : Tlrule[Tlseq,Tlseq],safe_f : A) =
    // Applies live_f under FolBasic.fol_ex_lem, then fol_ex_live, as a two-step sequence.
    r_set_name("ex extract live",OperatorFct.r_seq2(StrategyFct.s_apply(FolBasic.fol_ex_lem,live_f),fol_ex_live))

  def fol_ex_extract_live_ctxt[A](live_f : Tlrule[Tlseq,Tlseq],safe_f : A) =
      r_set_name("ex extract live ctxt",OperatorFct.r_seq2(StrategyFct.s_apply(FolBasic.fol_ex_ctxtlem,live_f),fol_ex_live))

  /**
   * Collects every term linked to taus through a chain of equations, excluding the starting terms.
   * For tau = x and eqs = [x = y, y = 3, z = w], the first level yields y, the next yields 3 using
   * only the unused equations, and z = w never touches them, so the result is [y, 3]. Each level
   * consumes the equations it used, so the recursion ends once no new terms appear.
   */
  def fol_eq_trans_h(taus : List[Expr],eqs : List[Expr]) : List[Expr] = (taus,eqs) match {
    case (Nil,_) => Nil
    case (_,_) =>
      val (pos_eqs,neg_eqs) = eqs.partition(eq => taus.contains(eq.term1) || taus.contains(eq.term2))
      val new_taus = Primitive.detdifference(Primitive.detunion(pos_eqs.map(_.term1),pos_eqs.map(_.term2)),taus)
      Primitive.detunion(new_taus,fol_eq_trans_h(new_taus,neg_eqs))
  }
  def fol_eq_trans(tau : Expr, eqs : List[Expr]) = fol_eq_trans_h(List(tau),eqs)


  /**
   * Keeps env and replaces only the focus term of the sequent.
   */
  def fol_eq_ins_app[A](env : Expr,tau : Expr,state : Tlstate[A]) : Tlstate[Tlseq] = state.setSt_obj(Tlseq(env,tau))

  /**
   * Only the equations among the conjuncts of env are used. The test fails if tau has no equal
   * term; otherwise it offers one alternative per equal term, named after that term.
   */
  def fol_eq_ins_tst(state : Tlstate[Tlseq]) = { val Tlseq(env,tau) = state.st_obj
    val eqs = PropSimp.remove_if_not_con(_.eqp,env)
    val taus = fol_eq_trans(tau,eqs)
    if (taus.isEmpty) throw Basicfuns.fail
    taus.map(t => (Prettyprint.lformat("eq ins '~A'",t),() => fol_eq_ins_app(env,t,state)))
  }
  val fol_eq_ins = Genrule.r_make("",fol_eq_ins_tst,Hashval.hashval_none)

  private val parsedvalue_fol_eq_ref = Parse.parse_patexpr("$tau = $tau <-> true")
  val fol_eq_ref0 =
    primr_mlem("eq ref",parsedvalue_fol_eq_ref)
  val fol_eq_ref = new Tlrule(fol_eq_ref0.primr_hash,fol_eq_ref0.primr_name,(state:Tlstate[Tlseq]) => { val rulearg = fol_eq_ref0.primr_testfunc(state); List((fol_eq_ref0.primr_name,() => fol_eq_ref0.primr_appfunc(state,rulearg))) })
  def fol_eq_ref_fun(state : Tlstate[Tlseq]) = { val rulearg = fol_eq_ref0.primr_testfunc(state); fol_eq_ref0.primr_appfunc(state,rulearg) }

  /**
   * A term is constant if it is an operator, an integer or string literal, or an application whose
   * arguments are all constant; an application with a variable argument is not.
   */
  def constxprp(xpr : Expr) : Boolean = xpr.opp || xpr.numintp || xpr.numstringp || (xpr.app && xpr.apexprs.forall(constxprp _))

  /**
   * Fails when tau is already constant, so the rule never swaps one constant for another. It then
   * offers only the constant terms that the equations show equal to tau.
   */
  def fol_eq_ins_const_tst(state : Tlstate[Tlseq]) = { val Tlseq(env,tau) = state.st_obj
    if (constxprp(tau)) throw Basicfuns.fail
    val eqs = PropSimp.remove_if_not_con(_.eqp,env)
    val taus = fol_eq_trans(tau,eqs).filter(constxprp _)
    if (taus.isEmpty) throw Basicfuns.fail
    taus.map(t => (Prettyprint.lformat("eq ins const '~A'",t),() => fol_eq_ins_app(env,t,state)))
  }

  /**
   * Performs the same checks as fol_eq_ins_const_tst but commits to the first constant found
   * instead of offering every choice.
   */
  def fol_eq_ins_const_tst_fun(state : Tlstate[Tlseq]) = { val Tlseq(env,tau) = state.st_obj
    if (constxprp(tau)) throw Basicfuns.fail
    val eqs = PropSimp.remove_if_not_con(_.eqp,env)
    val taus = fol_eq_trans(tau,eqs).filter(constxprp _)
    if (taus.isEmpty) throw Basicfuns.fail
    fol_eq_ins_app(env,taus.head,state)
  }

  val fol_eq_ins_const = Genrule.r_make("",fol_eq_ins_const_tst,Hashval.hashval_none)
  def fol_eq_ins_const_fun(x0 : Tlstate[Tlseq]) = fol_eq_ins_const_tst_fun(x0)

  // Components for the strategies


  val fol_complex_case = List[Tlrule[Tlseq,Tlseq]](FolBasic.fol_all_inst)

  /**
   * Each simplifier is tagged with a hash value and a name; fol_complex_simp_funs pairs the same
   * hash values, in the same order, with the _fun forms.
   */
  val fol_complex_simps = List[Tlrule[Tlseq,Tlseq]](Genrule.r_to_nhr(Hashval.hashval_equiv,"eq ref",fol_eq_ref),
    Genrule.r_to_nhr(Hashval.hashval_none,"",fol_eq_ins_const))
  val fol_complex_simp_funs = List[(Hashval,Tlstate[Tlseq] => Tlstate[Tlseq])]((Hashval.hashval_equiv,fol_eq_ref_fun _),
    (Hashval.hashval_none,fol_eq_ins_const_fun _))

  /**
   * The single split rule, fol_ex_dis, is tagged with the ex hash value; fol_split_funs pairs that
   * hash with its _fun form.
   */
  val fol_splits = List[Tlrule[Tlseq,Tlseq]](Genrule.r_to_nhr(Hashval.hashval_ex,"ex dis",FolBasic.fol_ex_dis))
  val fol_split_funs = List[(Hashval,Tlstate[Tlseq] => Tlstate[Tlseq])]((Hashval.hashval_ex,FolBasic.fol_ex_dis_fun _))
  val fol_cases = List()

  /**
   * Each entry turns a live rule and a safe rule into an extraction rule; the contextual variant
   * below uses FolBasic.fol_ex_ctxtlem in place of FolBasic.fol_ex_lem.
   */
  val fol_extract_lives = List[(Tlrule[Tlseq,Tlseq],Tlrule[Tlseq,Tlseq]) => Tlrule[Tlseq,Tlseq]]((live_f,safe_f) => fol_ex_extract_live(live_f,safe_f))
  val fol_extract_lives_ctxt = List[(Tlrule[Tlseq,Tlseq],Tlrule[Tlseq,Tlseq]) => Tlrule[Tlseq,Tlseq]]((live_f,safe_f) => fol_ex_extract_live_ctxt(live_f,safe_f))
  /**
   * Both safe-extraction lists are empty, so this module adds no safe-extraction rules.
   */
  val fol_extract_safes = List[(Tlrule[Tlseq,Tlseq],Tlrule[Tlseq,Tlseq]) => Tlrule[Tlseq,Tlseq]]()
  val fol_extract_safes_ctxt = List[(Tlrule[Tlseq,Tlseq],Tlrule[Tlseq,Tlseq]) => Tlrule[Tlseq,Tlseq]]()

}
