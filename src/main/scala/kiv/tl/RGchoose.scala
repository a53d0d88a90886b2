package kiv.tl

import kiv.expr._
import kiv.expr.FormulaFct._
import kiv.expr.FormulaPattern.{Con, Neg}
import kiv.mvmatch.{PatEsl, PatExpr, PatPair, PatVdl, PatVl}
import kiv.parser.Parse
import kiv.prog.{Rvardecl, Vdecl}
import kiv.signature.GlobalSig

import Param.Paramfun


object RGchoose {

  // Computes the let* declarations for the chosen variables, the delta of psi (chi)
  // and, per operator of psi, the side condition for its exceptions (conjoined to chi0).
  def param_exc_rg_chs_app(in : (((List[Xov], Expr), (Expr, Expr)),
                                 ((List[Xov], Expr), 
                                  List[ExceptionSpecification]))) : 
  (List[Vdecl], (Expr, Expr)) = {
    // The tuple shape must mirror the PatPair nesting in sparam_exc_rg_chs: vl2 and Rely, then
    // Guar and INV, then vl and psi, then esl. If either side is reordered, the instantiations
    // land on the wrong names.
    val (((vl2, rely), (guar, inv)), ((vl, psi), esl)) = in
    // There is one declaration per chosen variable, in the order of vl. The rule pattern binds
    // this list to $vdl0, the let* that introduces the chosen values.
    val vdl0 = vl.map(x => (Rvardecl(x)))
    // This is built from vl2 alone, not from the chosen variables. It is computed once outside the
    // loop and shared by every exception conjunct.
    val tau0 = Param.param_eqlist_app(vl2)
    // Both parts depend only on the invariant, so they are split once here rather than once per
    // operator.
    val (invp, invd) = RGbasic.param_exc_invpd_app(inv)
    // delta becomes $chi. Each (op, eps) pair in opeps yields exactly one conjunct of $chi0, so an
    // operator missing from opeps gets no side condition.
    val (delta, opeps) = psi.deltaEpsilon
    // The conjuncts follow the order of opeps. Since they are joined by conjunction, the order
    // only changes the shape of $chi0, not its meaning.
    val eps_list = opeps map (oe => {
        val (op, eps) = oe
        // The exception specification is looked up per operator. Every op that psi reports must
        // therefore be resolvable against esl by param_exc_op_esl_app.
        val phi = RGbasic.param_exc_op_esl_app((esl, op))
        // The premise describes a step that is not blocked and whose successor is the last state,
        // ended by an exception of this very op. The conclusion below only has to hold for such a
        // step.
        val prem = mk_t_f_conjunction(List(tau0,
                                           Neg(Blocked),
                                           Snx(Con(Laststep,
                                                   LastExc(Some(op))))))
        // The guarantee must hold, inv must imply the invariant's first part, and the rely step
        // together with the invariant's second part must lead to phi in the next state.
        val conc = mk_t_f_conjunction(List(guar,
                                           mk_t_f_imp(inv, invp),
                                           mk_t_f_imp(mk_t_f_con(rely, mk_t_f_imp(inv, invd)),
                                                      Snx(phi))))
        // eps is existentially closed over the chosen variables vl. The side condition therefore
        // applies as soon as some choice makes eps true, and it does not mention any particular
        // choice.
        mk_t_f_imp(mk_t_f_ex(vl, eps), mk_t_f_imp(prem, conc))
    })
    (vdl0, (delta, mk_t_f_conjunction(eps_list)))
  }

  /**
   * This is the parameter function shared by all eight choose rules. The input patterns are read
   * from the matched lemma, and the outputs fill $vdl0, $chi and $chi0 through
   * param_exc_rg_chs_app. Every caller passes the same GlobalSig metavariables, so those must be
   * the ones written in each lemma text.
   */
  def sparam_exc_rg_chs(mvl2: PatVl, mrely: PatExpr, mguar: PatExpr, minv: PatExpr,
                    mvl : PatVl, mpsi: PatExpr, mesl : PatEsl, 
                    mvdl0: PatVdl, mchi: PatExpr, mchi0: PatExpr) : Paramfun = {
    // The first pair of patterns is matched and handed to param_exc_rg_chs_app as its argument.
    // The second pair receives its result (vdl0, (delta, conjunction)) in the same nesting.
    Param.mksparam_app((PatPair(PatPair(mvl2, mrely), PatPair(mguar, minv)),
                        PatPair(PatPair(mvl, mpsi), mesl)),
                       (mvdl0, PatPair(mchi, mchi0)),
                       param_exc_rg_chs_app)
  }

  //[: vl1 | Rely, Guar, Inv, choose* vl with psi in alpha ifnone beta] (Phi, esl)
  // <->
  // [: vl1 | Rely, Guar, Inv, let* vdl0 in [PL chi and psi and [: vl1 | alpha]]] (Phi, esl)
  // and ((all vl. chi and not psi) -> [: vl1 | Rely, Guar, Inv, beta] (Phi, esl))
  // and chi0
  private val parsedvalue_excrg_box_fullitlchs =  Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, choose* $vl with $psi in $alpha ifnone $beta] ($Phi; $esl)
                       <->     [: $vl2 | $Rely, $Guar, $INV, let* $vdl0 in [PL $chi and $psi and [: $vl2 | $alpha]]] ($Phi; $esl)
                           and ((all $vl. $chi and not $psi) -> [: $vl2 | $Rely, $Guar, $INV, $beta] ($Phi; $esl))
                           and $chi0""")
  /**
   * This is the box rule for choose* with an ifnone branch. The first conjunct lets the chosen
   * values satisfy chi and psi before alpha runs. The second conjunct sends the no-choice case to
   * beta, and $chi0 carries the exception side conditions.
   */
  val excrg_box_fullitlchs0 : Primtlrule[Tlseq, Tlseq, Param.LTLMT] =
    OperatorFct.primr_pmlem("rgbox choose",
                    parsedvalue_excrg_box_fullitlchs,
                    sparam_exc_rg_chs(GlobalSig.vl2mv,
                                      GlobalSig.relymv,
                                      GlobalSig.guarmv,
                                      GlobalSig.invmv, 
                                      GlobalSig.vlmv,
                                      GlobalSig.psimv,
                                      GlobalSig.eslmv,
                                      GlobalSig.vdl0mv, GlobalSig.chimv, GlobalSig.chi0mv))

  /**
   * primr_testfunc runs as soon as the rule is offered on a state. Only the application is
   * deferred in the thunk, so the list always holds exactly this one named alternative, sharing
   * the argument the test computed.
   */
  val excrg_box_fullitlchs : Tlrule[Tlseq, Tlseq] = new Tlrule(excrg_box_fullitlchs0.primr_hash,
                                                     excrg_box_fullitlchs0.primr_name,
                                                     (state : Tlstate[Tlseq]) => {
                                                       val rulearg = excrg_box_fullitlchs0.primr_testfunc(state)
                                                       List((excrg_box_fullitlchs0.primr_name,
                                                             () => excrg_box_fullitlchs0.primr_appfunc(state, rulearg)))
                                                     })
  /**
   * This runs test and application back to back on the given state. Unlike the Tlrule above,
   * nothing is deferred.
   */
  def excrg_box_fullitlchs_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = excrg_box_fullitlchs0.primr_testfunc(state)
    excrg_box_fullitlchs0.primr_appfunc(state, rulearg)
  }

  //\<: vl1 | Rely, Guar, Inv, Run, choose* vl with psi in alpha ifnone beta \> (Phi, esl)
  // <-> \<: vl1 | Rely, Guar, Inv, Run, let* vdl0 in [PL chi and psi and [: vl1 | alpha]] \> (Phi, esl)
  // and ((all vl. chi and not psi) -> \<: vl1 | Rely, Guar, Inv, Run, beta \> (Phi, esl))
  // and chi0
  private val parsedvalue_excrg_dia_fullitlchs =  Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, choose* $vl with $psi in $alpha ifnone $beta \> ($Phi; $esl)
                       <->     \<: $vl2 | $Rely, $Guar, $INV, $Run, let* $vdl0 in [PL $chi and $psi and [: $vl2 | $alpha]] \> ($Phi; $esl)
                           and ((all $vl. $chi and not $psi) -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \> ($Phi; $esl))
                           and $chi0""")

  val excrg_dia_fullitlchs0 : Primtlrule[Tlseq, Tlseq, Param.LTLMT] =
    OperatorFct.primr_pmlem("rgdia choose",
                    parsedvalue_excrg_dia_fullitlchs,
                    sparam_exc_rg_chs(GlobalSig.vl2mv,
                                      GlobalSig.relymv,
                                      GlobalSig.guarmv,
                                      GlobalSig.invmv, 
                                      GlobalSig.vlmv,
                                      GlobalSig.psimv,
                                      GlobalSig.eslmv,
                                      GlobalSig.vdl0mv, GlobalSig.chimv, GlobalSig.chi0mv))

  val excrg_dia_fullitlchs : Tlrule[Tlseq, Tlseq] = 
    new Tlrule(excrg_dia_fullitlchs0.primr_hash,
               excrg_dia_fullitlchs0.primr_name,
               (state : Tlstate[Tlseq]) => {
                 val rulearg = excrg_dia_fullitlchs0.primr_testfunc(state)
                 List((excrg_dia_fullitlchs0.primr_name,
                       () => excrg_dia_fullitlchs0.primr_appfunc(state, rulearg)))
               })

  def excrg_dia_fullitlchs_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = excrg_dia_fullitlchs0.primr_testfunc(state)
    excrg_dia_fullitlchs0.primr_appfunc(state, rulearg)
  }

  //[: vl1 | Rely, Guar, Inv, choose* vl with psi in alpha] (Phi, esl)
  // <->     
  // [: vl1 | Rely, Guar, Inv, let* vdl0 in [PL chi and psi and [: vl1 | alpha]]] (Phi, esl)
  // and chi0
  private val parsedvalue_excrg_box_itlchs =  Parse.parse_patexpr("""     [: $vl2 | $Rely, $Guar, $INV, choose* $vl with $psi in $alpha] ($Phi; $esl)
        <->     [: $vl2 | $Rely, $Guar, $INV, let* $vdl0 in [PL $chi and $psi and [: $vl2 | $alpha]]] ($Phi; $esl)
            and $chi0""")

  /**
   * Without ifnone there is no beta branch. The box form then drops the no-choice case entirely
   * and keeps only the let* conjunct and $chi0.
   */
  val excrg_box_itlchs0 : Primtlrule[Tlseq, Tlseq, Param.LTLMT] =
    OperatorFct.primr_pmlem("rgbox choose",
                    parsedvalue_excrg_box_itlchs,
                    sparam_exc_rg_chs(GlobalSig.vl2mv,
                                      GlobalSig.relymv, GlobalSig.guarmv, GlobalSig.invmv,
                                      GlobalSig.vlmv, GlobalSig.psimv, GlobalSig.eslmv,
                                      GlobalSig.vdl0mv, GlobalSig.chimv, GlobalSig.chi0mv))

  val excrg_box_itlchs : Tlrule[Tlseq, Tlseq] =
    new Tlrule(excrg_box_itlchs0.primr_hash,
               excrg_box_itlchs0.primr_name,
               (state : Tlstate[Tlseq]) => {
                 val rulearg = excrg_box_itlchs0.primr_testfunc(state)
                 List((excrg_box_itlchs0.primr_name,
                       () => excrg_box_itlchs0.primr_appfunc(state, rulearg)))
               })

  def excrg_box_itlchs_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = excrg_box_itlchs0.primr_testfunc(state)
    excrg_box_itlchs0.primr_appfunc(state, rulearg)
  }

  //\<: vl1 | Rely, Guar, Inv, Run, choose* vl with psi in alpha \> (Phi, esl)
  // <-> 
  // \<: vl1 | Rely, Guar, Inv, Run, let* vdl0 in [PL chi and psi and [: vl1 | alpha]] \> (Phi, esl)
  //   and not (all vl. chi and not psi)
  //   and chi0
  private val parsedvalue_excrg_dia_itlchs =  Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, choose* $vl with $psi in $alpha \> ($Phi; $esl)
                   <->     \<: $vl2 | $Rely, $Guar, $INV, $Run, let* $vdl0 in [PL $chi and $psi and [: $vl2 | $alpha]] \> ($Phi; $esl)
                       and not (all $vl. $chi and not $psi)
                       and $chi0""")

  /**
   * The diamond form without ifnone cannot drop the no-choice case. Instead it demands that some
   * choice of vl satisfies chi and psi, through the negated universal conjunct.
   */
  val excrg_dia_itlchs0 : Primtlrule[Tlseq, Tlseq, Param.LTLMT] =
    OperatorFct.primr_pmlem("rgdia choose",
                    parsedvalue_excrg_dia_itlchs,
                    sparam_exc_rg_chs(GlobalSig.vl2mv,
                                      GlobalSig.relymv, GlobalSig.guarmv, GlobalSig.invmv,
                                      GlobalSig.vlmv, GlobalSig.psimv, GlobalSig.eslmv,
                                      GlobalSig.vdl0mv, GlobalSig.chimv, GlobalSig.chi0mv))

  val excrg_dia_itlchs : Tlrule[Tlseq, Tlseq] =
    new Tlrule(excrg_dia_itlchs0.primr_hash,
               excrg_dia_itlchs0.primr_name,
               (state : Tlstate[Tlseq]) => {
                 val rulearg = excrg_dia_itlchs0.primr_testfunc(state)
                 List((excrg_dia_itlchs0.primr_name,
                       () => excrg_dia_itlchs0.primr_appfunc(state, rulearg)))
               })

  def excrg_dia_itlchs_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = excrg_dia_itlchs0.primr_testfunc(state)
    excrg_dia_itlchs0.primr_appfunc(state, rulearg)
  }

  //[: vl1 | Rely, Guar, Inv, choose vl with psi in alpha ifnone beta] (Phi, esl)
  // <->     
  // [: vl1 | Rely, Guar, Inv, let* vdl0 in [PL chi and psi and [: vl1 | skip;alpha]]] (Phi, esl)
  // and ((all vl. chi and not psi) -> [: vl1 | Rely, Guar, Inv, skip;beta] (Phi, esl))
  // and chi0
  private val parsedvalue_excrg_box_fullchs =  Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, choose $vl with $psi in $alpha ifnone $beta] ($Phi; $esl)
                       <->     [: $vl2 | $Rely, $Guar, $INV, let* $vdl0 in [PL $chi and $psi and [: $vl2 | skip;$alpha]]] ($Phi; $esl)
                           and ((all $vl. $chi and not $psi) -> [: $vl2 | $Rely, $Guar, $INV, skip; $beta] ($Phi; $esl))
                           and $chi0""")

  /**
   * The plain choose differs from choose* by the leading skip before alpha and before beta. The
   * skip makes the choice itself take one step, whereas choose* continues directly.
   */
  val excrg_box_fullchs0 : Primtlrule[Tlseq, Tlseq, Param.LTLMT] =
    OperatorFct.primr_pmlem("rgbox choose",
                    parsedvalue_excrg_box_fullchs,
                    sparam_exc_rg_chs(GlobalSig.vl2mv,
                                      GlobalSig.relymv,
                                      GlobalSig.guarmv,
                                      GlobalSig.invmv, 
                                      GlobalSig.vlmv,
                                      GlobalSig.psimv,
                                      GlobalSig.eslmv,
                                      GlobalSig.vdl0mv, GlobalSig.chimv, GlobalSig.chi0mv))

  val excrg_box_fullchs : Tlrule[Tlseq, Tlseq] = new Tlrule(excrg_box_fullchs0.primr_hash,
                                                  excrg_box_fullchs0.primr_name,
                                                  (state : Tlstate[Tlseq]) => {
                                                    val rulearg = excrg_box_fullchs0.primr_testfunc(state)
                                                    List((excrg_box_fullchs0.primr_name,
                                                          () => excrg_box_fullchs0.primr_appfunc(state, rulearg)))
                                                  })

  def excrg_box_fullchs_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = excrg_box_fullchs0.primr_testfunc(state)
    excrg_box_fullchs0.primr_appfunc(state, rulearg)
  }

  //\<: vl1 | Rely, Guar, Inv, Run, choose vl with psi in alpha ifnone beta \> (Phi, esl)
  // <-> 
  // \<: vl1 | Rely, Guar, Inv, Run, let* vdl0 in [PL chi and psi and [: vl1 | skip;alpha]] \> (Phi, esl)
  // and ((all vl. chi and not psi) -> \<: vl1 | Rely, Guar, Inv, Run, skip;beta \> (Phi, esl))
  // and chi0
  private val parsedvalue_excrg_dia_fullchs =  Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, choose $vl with $psi in $alpha ifnone $beta \> ($Phi; $esl)
                       <->     \<: $vl2 | $Rely, $Guar, $INV, $Run, let* $vdl0 in [PL $chi and $psi and [: $vl2 | skip;$alpha]] \> ($Phi; $esl)
                           and ((all $vl. $chi and not $psi) -> \<: $vl2 | $Rely, $Guar, $INV, $Run, skip; $beta \> ($Phi; $esl))
                           and $chi0""")

  val excrg_dia_fullchs0 : Primtlrule[Tlseq, Tlseq, Param.LTLMT] =
    OperatorFct.primr_pmlem("rgdia choose",
                    parsedvalue_excrg_dia_fullchs,
                    sparam_exc_rg_chs(GlobalSig.vl2mv,
                                      GlobalSig.relymv, GlobalSig.guarmv, GlobalSig.invmv,
                                      GlobalSig.vlmv, GlobalSig.psimv, GlobalSig.eslmv,
                                      GlobalSig.vdl0mv, GlobalSig.chimv, GlobalSig.chi0mv))

  val excrg_dia_fullchs : Tlrule[Tlseq, Tlseq] =
    new Tlrule(excrg_dia_fullchs0.primr_hash,
               excrg_dia_fullchs0.primr_name,
               (state : Tlstate[Tlseq]) => {
                 val rulearg = excrg_dia_fullchs0.primr_testfunc(state)
                 List((excrg_dia_fullchs0.primr_name,
                       () => excrg_dia_fullchs0.primr_appfunc(state, rulearg)))
               })

  def excrg_dia_fullchs_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = excrg_dia_fullchs0.primr_testfunc(state)
    excrg_dia_fullchs0.primr_appfunc(state, rulearg)
  }

  //[: vl1 | Rely, Guar, Inv, choose vl with psi in alpha] (Phi, esl)
  // <->     
  // [: vl1 | Rely, Guar, Inv, let* vdl0 in [PL chi and psi and [: vl1 | skip;alpha]]] (Phi, esl)
  // and chi0
  private val parsedvalue_excrg_box_chs =  Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, choose $vl with $psi in $alpha] ($Phi; $esl)
                   <->     [: $vl2 | $Rely, $Guar, $INV, let* $vdl0 in [PL $chi and $psi and [: $vl2 | skip;$alpha]]] ($Phi; $esl)
                       and $chi0""")

  val excrg_box_chs0 : Primtlrule[Tlseq, Tlseq, Param.LTLMT] =
    OperatorFct.primr_pmlem("rgbox choose",
                    parsedvalue_excrg_box_chs,
                    sparam_exc_rg_chs(GlobalSig.vl2mv,
                                      GlobalSig.relymv, GlobalSig.guarmv, GlobalSig.invmv,
                                      GlobalSig.vlmv, GlobalSig.psimv, GlobalSig.eslmv,
                                      GlobalSig.vdl0mv, GlobalSig.chimv, GlobalSig.chi0mv))

  val excrg_box_chs : Tlrule[Tlseq, Tlseq] =
    new Tlrule(excrg_box_chs0.primr_hash,
               excrg_box_chs0.primr_name,
               (state : Tlstate[Tlseq]) => {
                 val rulearg = excrg_box_chs0.primr_testfunc(state)
                 List((excrg_box_chs0.primr_name,
                       () => excrg_box_chs0.primr_appfunc(state, rulearg)))
               })

  def excrg_box_chs_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = excrg_box_chs0.primr_testfunc(state)
    excrg_box_chs0.primr_appfunc(state, rulearg)
  }

  //\<: vl1 | Rely, Guar, Inv, Run, choose vl with psi in alpha \> (Phi, esl)
  // <-> 
  // \<: vl1 | Rely, Guar, Inv, Run, let* vdl0 in [PL chi and psi and [: vl1 | skip;alpha]] \> (Phi, esl)
  // and not (all vl. chi and not psi)
  // and chi0
  private val parsedvalue_excrg_dia_chs =  Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, choose $vl with $psi in $alpha \> ($Phi; $esl)
                   <->     \<: $vl2 | $Rely, $Guar, $INV, $Run, let* $vdl0 in [PL $chi and $psi and [: $vl2 | skip;$alpha]] \> ($Phi; $esl)
                       and not (all $vl. $chi and not $psi)
                       and $chi0""")

  val excrg_dia_chs0 : Primtlrule[Tlseq, Tlseq, Param.LTLMT] =
    OperatorFct.primr_pmlem("rgdia choose",
                    parsedvalue_excrg_dia_chs,
                    sparam_exc_rg_chs(GlobalSig.vl2mv,
                                      GlobalSig.relymv, GlobalSig.guarmv, GlobalSig.invmv,
                                      GlobalSig.vlmv, GlobalSig.psimv, GlobalSig.eslmv,
                                      GlobalSig.vdl0mv, GlobalSig.chimv, GlobalSig.chi0mv))

  val excrg_dia_chs : Tlrule[Tlseq, Tlseq] =
    new Tlrule(excrg_dia_chs0.primr_hash,
               excrg_dia_chs0.primr_name,
               (state : Tlstate[Tlseq]) => {
                 val rulearg = excrg_dia_chs0.primr_testfunc(state)
                 List((excrg_dia_chs0.primr_name,
                       () => excrg_dia_chs0.primr_appfunc(state, rulearg)))
               })

  def excrg_dia_chs_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = excrg_dia_chs0.primr_testfunc(state)
    excrg_dia_chs0.primr_appfunc(state, rulearg)
  }

  // in the last step the rg formula with a choose holds trivially
  private val parsedvalue_excrg_box_last_fullchs =  Parse.parse_patexpr("""last -> ([: $vl2 | $Rely, $Guar, $INV, choose $vl with $phi in $alpha ifnone $beta] ($Phi; $esl) <-> true)""")

  /**
   * This lemma carries the premise last. It only rewrites a choose formula under last, where the
   * formula is replaced by true. It needs no parameter function because nothing is computed.
   */
  val excrg_box_last_fullchs0 : Primtlrule[Tlseq, Tlseq, Param.LTLMT] =
    PropSimp.prop_primmlem_pre("rgbox last fullchs", parsedvalue_excrg_box_last_fullchs)

  val excrg_box_last_fullchs : Tlrule[Tlseq, Tlseq] =
    new Tlrule(excrg_box_last_fullchs0.primr_hash,
               excrg_box_last_fullchs0.primr_name,
               (state : Tlstate[Tlseq]) => {
                 val rulearg = excrg_box_last_fullchs0.primr_testfunc(state)
                 List((excrg_box_last_fullchs0.primr_name,
                       () => excrg_box_last_fullchs0.primr_appfunc(state, rulearg)))
               })

  def excrg_box_last_fullchs_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = excrg_box_last_fullchs0.primr_testfunc(state)
    excrg_box_last_fullchs0.primr_appfunc(state, rulearg)
  }

  /**
   * This is the diamond counterpart of the rule above. Under last, the choose formula with ifnone
   * is replaced by true.
   */
  private val parsedvalue_excrg_dia_last_fullchs =  Parse.parse_patexpr("""last -> (\<: $vl2 | $Rely, $Guar, $INV, choose $vl with $phi in $alpha ifnone $beta \> ($Phi; $esl) <-> true)""")

  val excrg_dia_last_fullchs0 : Primtlrule[Tlseq, Tlseq, Param.LTLMT] =
    PropSimp.prop_primmlem_pre("rgdia last fullchs", parsedvalue_excrg_dia_last_fullchs)

  val excrg_dia_last_fullchs : Tlrule[Tlseq, Tlseq] =
    new Tlrule(excrg_dia_last_fullchs0.primr_hash,
               excrg_dia_last_fullchs0.primr_name,
               (state : Tlstate[Tlseq]) => {
                 val rulearg = excrg_dia_last_fullchs0.primr_testfunc(state)
                 List((excrg_dia_last_fullchs0.primr_name,
                       () => excrg_dia_last_fullchs0.primr_appfunc(state, rulearg)))
               })

  def excrg_dia_last_fullchs_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = excrg_dia_last_fullchs0.primr_testfunc(state)
    excrg_dia_last_fullchs0.primr_appfunc(state, rulearg)
  }

  //[: vl1 | Rely, Guar, Inv, alpha or* beta] (Phi, esl)
  // <-> [: vl1 | Rely, Guar, Inv, alpha] (Phi, esl) and [: vl1 | Rely, Guar, Inv, beta] (Phi, esl)
  private val parsedvalue_excrg_box_itlpor =  Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, $alpha or* $beta] ($Phi; $esl)
                           <-> [: $vl2 | $Rely, $Guar, $INV, $alpha] ($Phi; $esl) and [: $vl2 | $Rely, $Guar, $INV, $beta] ($Phi; $esl)""")
  /**
   * Demonic choice under box: both branches must satisfy the formula. No parameter function is
   * needed, since every right-hand variable already occurs on the left.
   */
  val excrg_box_itlpor0: Primtlrule[Tlseq, Tlseq, Param.LTLMT] = OperatorFct.primr_mlem (
    "rg box or*",
    parsedvalue_excrg_box_itlpor)
  val excrg_box_itlpor: Tlrule[Tlseq, Tlseq] = new Tlrule(excrg_box_itlpor0.primr_hash,
                                        excrg_box_itlpor0.primr_name,
                                        (state : Tlstate[Tlseq]) => {
                                          val rulearg = excrg_box_itlpor0.primr_testfunc(state)
                                          List((excrg_box_itlpor0.primr_name,
                                                () => excrg_box_itlpor0.primr_appfunc(state, rulearg)))
                                        })
  def excrg_box_itlpor_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = excrg_box_itlpor0.primr_testfunc(state)
    excrg_box_itlpor0.primr_appfunc(state, rulearg)
  }

  //\<: vl1 | Rely, Guar, Inv, Run, alpha or* beta \>(Phi, esl) 
  // <-> \<: vl1 | Rely, Guar, Inv, Run, alpha \>(Phi, esl) and \<: vl1 | Rely, Guar, Inv, Run, beta \>(Phi, esl)
  private val parsedvalue_excrg_dia_itlpor =  Parse.parse_patexpr("""   \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha or* $beta \> ($Phi; $esl)
                           <-> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha \> ($Phi; $esl) and \<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \> ($Phi; $esl)""")
  /**
   * This is the diamond version of or*. It is likewise split into a conjunction of both branches,
   * with Run kept in each.
   */
  val excrg_dia_itlpor0: Primtlrule[Tlseq, Tlseq, Param.LTLMT] = OperatorFct.primr_mlem (
    "rgdia or*",
    parsedvalue_excrg_dia_itlpor)
  val excrg_dia_itlpor: Tlrule[Tlseq, Tlseq] = new Tlrule(excrg_dia_itlpor0.primr_hash,
                                        excrg_dia_itlpor0.primr_name,
                                        (state : Tlstate[Tlseq]) => {
                                          val rulearg = excrg_dia_itlpor0.primr_testfunc(state)
                                          List((excrg_dia_itlpor0.primr_name,
                                                () => excrg_dia_itlpor0.primr_appfunc(state, rulearg)))
                                        })

  def excrg_dia_itlpor_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = excrg_dia_itlpor0.primr_testfunc(state)
    excrg_dia_itlpor0.primr_appfunc(state, rulearg)
  }

  //[: vl1 | Rely, Guar, Inv, alpha or beta] (Phi, esl)
  // <-> [: vl1 | Rely, Guar, Inv, alpha] (Phi, esl) and [: vl1 | Rely, Guar, Inv, beta] (Phi, esl)
  private val parsedvalue_excrg_box_por =  Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, $alpha or $beta] ($Phi; $esl)
                           <-> [: $vl2 | $Rely, $Guar, $INV, $alpha] ($Phi; $esl) and [: $vl2 | $Rely, $Guar, $INV, $beta] ($Phi; $esl)""")
  /**
   * This is the same split for the plain or. Both branches must hold, and nothing is computed
   * beyond the pattern match.
   */
  val excrg_box_por0: Primtlrule[Tlseq, Tlseq, Param.LTLMT] = OperatorFct.primr_mlem (
    "rg box or",
    parsedvalue_excrg_box_por)
  val excrg_box_por: Tlrule[Tlseq, Tlseq] = new Tlrule(excrg_box_por0.primr_hash,
                                        excrg_box_por0.primr_name,
                                        (state : Tlstate[Tlseq]) => {
                                          val rulearg = excrg_box_por0.primr_testfunc(state)
                                          List((excrg_box_por0.primr_name,
                                                () => excrg_box_por0.primr_appfunc(state, rulearg)))
                                        })
  def excrg_box_por_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = excrg_box_por0.primr_testfunc(state)
    excrg_box_por0.primr_appfunc(state, rulearg)
  }
  //\<: vl1 | Rely, Guar, Inv, Run, alpha or beta \>(Phi, esl) 
  // <-> \<: vl1 | Rely, Guar, Inv, Run, alpha \>(Phi, esl) and \<: vl1 | Rely, Guar, Inv, Run, beta \>(Phi, esl)
  private val parsedvalue_excrg_dia_por =  Parse.parse_patexpr("""   \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha or $beta \> ($Phi; $esl)
                           <-> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha \> ($Phi; $esl) and \<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \> ($Phi; $esl)""")
  val excrg_dia_por0: Primtlrule[Tlseq, Tlseq, Param.LTLMT] = OperatorFct.primr_mlem (
    "rgdia or",
    parsedvalue_excrg_dia_por)
  val excrg_dia_por: Tlrule[Tlseq, Tlseq] = new Tlrule(excrg_dia_por0.primr_hash,
                                        excrg_dia_por0.primr_name,
                                        (state : Tlstate[Tlseq]) => {
                                          val rulearg = excrg_dia_por0.primr_testfunc(state)
                                          List((excrg_dia_por0.primr_name,
                                                () => excrg_dia_por0.primr_appfunc(state, rulearg)))
                                        })

  def excrg_dia_por_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = excrg_dia_por0.primr_testfunc(state)
    excrg_dia_por0.primr_appfunc(state, rulearg)
  }

  // in the last step the rg formula with an or holds trivially
  private val parsedvalue_excrg_box_last_por =  Parse.parse_patexpr("""last -> ([: $vl2 | $Rely, $Guar, $INV, $alpha or $beta] ($Phi; $esl) <-> true)""")

  /**
   * This lemma applies only under last, where the or formula is replaced by true, as with the
   * choose rules above.
   */
  val excrg_box_last_por0 : Primtlrule[Tlseq, Tlseq, Param.LTLMT] =
    PropSimp.prop_primmlem_pre("rgbox last por", parsedvalue_excrg_box_last_por)

  val excrg_box_last_por : Tlrule[Tlseq, Tlseq] =
    new Tlrule(excrg_box_last_por0.primr_hash,
               excrg_box_last_por0.primr_name,
               (state : Tlstate[Tlseq]) => {
                 val rulearg = excrg_box_last_por0.primr_testfunc(state)
                 List((excrg_box_last_por0.primr_name,
                       () => excrg_box_last_por0.primr_appfunc(state, rulearg)))
               })

  def excrg_box_last_por_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = excrg_box_last_por0.primr_testfunc(state)
    excrg_box_last_por0.primr_appfunc(state, rulearg)
  }

  /**
   * This is the diamond form of the last rule for or. It has the same premise last and the same
   * replacement by true.
   */
  private val parsedvalue_excrg_dia_last_por =  Parse.parse_patexpr("""last -> (\<: $vl2 | $Rely, $Guar, $INV, $alpha or $beta \> ($Phi; $esl) <-> true)""")

  val excrg_dia_last_por0 : Primtlrule[Tlseq, Tlseq, Param.LTLMT] =
    PropSimp.prop_primmlem_pre("rgdia last por", parsedvalue_excrg_dia_last_por)

  val excrg_dia_last_por : Tlrule[Tlseq, Tlseq] =
    new Tlrule(excrg_dia_last_por0.primr_hash,
               excrg_dia_last_por0.primr_name,
               (state : Tlstate[Tlseq]) => {
                 val rulearg = excrg_dia_last_por0.primr_testfunc(state)
                 List((excrg_dia_last_por0.primr_name,
                       () => excrg_dia_last_por0.primr_appfunc(state, rulearg)))
               })

  def excrg_dia_last_por_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = excrg_dia_last_por0.primr_testfunc(state)
    excrg_dia_last_por0.primr_appfunc(state, rulearg)
  }

}
