/*
 * Builds four rewrite rules that unfold a forall-parallel operator inside rely-guarantee box and
 * diamond formulas, in a fair (forall\||) and an nf (forall\||nf) form. Each rule pairs a parsed
 * pattern with parameter functions that fill the right side's metavariables. The first parameter
 * function is param_forall_boxdia_app, wrapped by sparam_forall_boxdia; sparam_seq chains it with
 * sparam_exc_bxp_esl. Each rule's parts come from primr_pmlem. Its Tlrule value offers the rule as
 * a deferred alternative, and its _fun method applies it at once.
 */
package kiv.tl

import kiv.parser.Parse
import kiv.util.Primitive._
import kiv.mvmatch.PatPair
import kiv.expr._
import kiv.prog._
import kiv.signature._
import kiv.mvmatch._



import Param.{sparam_seq, Paramfun, mksparam_state_app}
import GlobalSig.{vl0mv,vlmv,psimv,alphamv,psi0mv,chimv,vl1mv,vl2mv,relymv,guarmv,invmv,eslmv,Excmv}
import RGbasic.sparam_exc_bxp_esl


object RGforall {

  // Replaces the forall variables and the free flexible variables of the condition by new static
  // variables and builds the condition psi0 and the equations chi for the rule instance.
  def param_forall_boxdia_app(dis:Boolean)(state : Tlstate[((List[Xov],List[Xov]),(Expr,Prog))]) : Tlstate[((List[Xov],List[Xov]),(Expr,Expr))] = {
      val ((progvl,forallvl), (forallbxp,alpha)) = state.st_obj

      val newvl = progvl:::forallvl
        // The fresh statics avoid every name in newvl, which holds both the program and the forall
        // variables, so they clash with neither.
        val forallvl_static = DefNewSig.new_static_xov_list(forallvl, newvl, newvl)
        val forallvl_static_eqs = forallvl zip forallvl_static map (fs => FormulaPattern.Eq(fs._1,fs._2))
        // The forall variables together must differ from their frozen copies, which removes only the
        // chosen instance from the remaining forall.
        val forallvl_static_neqs = List(Exprfuns.mkneg(FormulaFct.mk_t_f_conjunction(forallvl_static_eqs)))

      // Only flexible free variables of the condition are frozen, and the bound forall variables
      // are excluded. For the condition x < n with forall variable x and flexible n, this gives
      // [n].
      val bxp_free = detdifference_eq(forallbxp.free.filter(_.flexiblep), forallvl)
          val patsforbs0 = newvl ::: forallvl_static
        // The names to avoid include the frozen forall copies, so the two fresh lists are disjoint
        // and can be concatenated into $vl2 without clashes.
        val bxpstaticvl = DefNewSig.new_static_xov_list(bxp_free, patsforbs0, patsforbs0)
          val bxp_flex_static_eqs = bxp_free zip bxpstaticvl map (fs => FormulaPattern.Eq(fs._1,fs._2))

      // After this substitution the remaining forall's condition refers to the statics rather than
      // the flexible variables. It therefore keeps the values they had when this instance was
      // chosen.
      val bxp_subst = forallbxp.subst(bxp_free,bxpstaticvl, true, false)

      // Continuing the example with fresh statics x0 and n0 and program variables [y], psi0
      // becomes x < n0 and not (x = x0), and chi becomes n = n0 and x = x0. The result is $vl1 =
      // [y, x] and $vl2 = [n0, x0].
      val psi0 = FormulaFct.mk_t_f_conjunction(bxp_subst ::  forallvl_static_neqs)
      val chi = FormulaFct.mk_t_f_conjunction(bxp_flex_static_eqs ::: forallvl_static_eqs)
      // The result fills $vl1, $vl2, $psi0 and $chi of the rule pattern. The condition statics
      // and the frozen forall copies become $vl2.
      state.setSt_obj(  ((newvl, bxpstaticvl ::: forallvl_static),  (psi0, chi) ))
  }


  /**
   * Turns param_forall_boxdia_app into a Paramfun. The input is read from the metavariables paired
   * as (($vl0, $vl), ($psi, $alpha)), and the output is written to (($vl1, $vl2), ($psi0, $chi)).
   * The type arguments must match the tuple shapes of both PatPair structures.
   */
  def sparam_forall_boxdia(dis:Boolean, mvl0:PatVl, mvl:PatVl, mpsi:PatExpr, malpha:PatProg, mvl1:PatVl, mvl2: PatVl, mpsi0: PatExpr, mchi: PatExpr) : Paramfun =
    mksparam_state_app[((List[Xov],List[Xov]),(Expr,Prog)) , ((List[Xov],List[Xov]),(Expr,Expr))](
      PatPair.toPatPair((new PatPair(mvl0,mvl),new PatPair(mpsi,malpha))),
        PatPair.toPatPair((new PatPair(mvl1,mvl2),new PatPair(mpsi0, mchi))),
      param_forall_boxdia_app(dis))

  /**
   * The left side is a forall-parallel box. The right side, under $Exc, splits on whether some
   * instance satisfies $psi. In one branch an instance is picked, with $chi binding its statics,
   * and it runs interleaved with the remaining forall over $psi0. In the other branch the run ends
   * with last, no exception and $Phi.
   */
  private val excparsedvalue_excrg_box_forall_fair : PatExpr = Parse.parse_patexpr("""    [: $vl0 | $Rely, $Guar, $INV, forall\|| $vl with $psi do $alpha ] ($Phi; $esl)
                   <->  $Exc((ex $vl. $psi) \:
                                (ex $vl. ex $vl2. $chi and $psi and [: $vl1 | $Rely, $Guar, $INV, $alpha \<|| forall\|| $vl with $psi0 do $alpha] ($Phi; $esl)) ;
                                last and not lastexc() and $Phi)""")

  /**
   * Parameter functions run in the order given. The forall step fills $vl1, $vl2, $psi0 and $chi.
   * Then sparam_exc_bxp_esl works from $vl0, $psi, the rely, guarantee and invariant
   * metavariables, $esl and $Exc.
   */
  val excrg_box_forall_fair0 =
     OperatorFct.primr_pmlem("rgbox forall||", excparsedvalue_excrg_box_forall_fair,
      sparam_seq(sparam_forall_boxdia(true,
        vl0mv, vlmv, psimv, alphamv, vl1mv, vl2mv, psi0mv, chimv),
        sparam_exc_bxp_esl(vl0mv, psimv, relymv, guarmv, invmv, eslmv, Excmv)) )

  /**
   * primr_testfunc runs as soon as the rule is tried on a state. The rule returns a single named
   * alternative whose application waits in a thunk, and that thunk reuses the test result.
   */
  val excrg_box_forall_fair : Tlrule[Tlseq,Tlseq] = new Tlrule(excrg_box_forall_fair0.primr_hash, excrg_box_forall_fair0.primr_name,
    (state:Tlstate[Tlseq]) => {
      val rulearg = excrg_box_forall_fair0.primr_testfunc(state)
      List((excrg_box_forall_fair0.primr_name, (()=> excrg_box_forall_fair0.primr_appfunc(state,rulearg))))
    })
  /**
   * Runs the same test and application directly, without the deferred alternative.
   */
  def excrg_box_forall_fair_fun(state:Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = excrg_box_forall_fair0.primr_testfunc(state)
    excrg_box_forall_fair0.primr_appfunc(state,rulearg)
  }

  /**
   * This is the diamond counterpart of the box rule. It carries $Run through to the unfolded
   * formula.
   */
  private val excparsedvalue_excrg_dia_forall_fair : PatExpr = Parse.parse_patexpr("""    \<: $vl0 | $Rely, $Guar, $INV, $Run, forall\|| $vl with $psi do $alpha \> ($Phi; $esl)
                   <->  $Exc((ex $vl. $psi) \:
                                (ex $vl. ex $vl2. $chi and $psi and \<: $vl1 | $Rely, $Guar, $INV, $Run, $alpha \<|| forall\|| $vl with $psi0 do $alpha \> ($Phi; $esl)) ;
                                last and not lastexc() and $Phi)""")

  val excrg_dia_forall_fair0 =
    OperatorFct.primr_pmlem("rgdia forall||", excparsedvalue_excrg_dia_forall_fair,
      sparam_seq(sparam_forall_boxdia(true,
        vl0mv, vlmv, psimv, alphamv, vl1mv, vl2mv, psi0mv, chimv),
        sparam_exc_bxp_esl(vl0mv, psimv, relymv, guarmv, invmv, eslmv, Excmv)) )

  val excrg_dia_forall_fair: Tlrule[Tlseq, Tlseq] = new Tlrule(excrg_dia_forall_fair0.primr_hash, excrg_dia_forall_fair0.primr_name,
                                                                (state: Tlstate[Tlseq]) => {
                                                                  val rulearg = excrg_dia_forall_fair0.primr_testfunc(state)
                                                                  List((excrg_dia_forall_fair0.primr_name, (() => excrg_dia_forall_fair0.primr_appfunc(state, rulearg))))
                                                                })
  def excrg_dia_forall_fair_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
      val rulearg = excrg_dia_forall_fair0.primr_testfunc(state)
      excrg_dia_forall_fair0.primr_appfunc(state, rulearg)
    }







  /**
   * This is the nf variant. Both the interleaving and the remaining forall keep the nf operators,
   * so the unfolding never switches to the fair form.
   */
  private val excparsedvalue_excrg_box_forall_nfair : PatExpr = Parse.parse_patexpr("""    [: $vl0 | $Rely, $Guar, $INV, forall\||nf $vl with $psi do $alpha ] ($Phi; $esl)
                   <->  $Exc((ex $vl. $psi) \:
                                (ex $vl. ex $vl2. $chi and $psi and [: $vl1 | $Rely, $Guar, $INV, $alpha \<||nf forall\||nf $vl with $psi0 do $alpha] ($Phi; $esl)) ;
                                last and not lastexc() and $Phi)""")

  val excrg_box_forall_nfair0 =
     OperatorFct.primr_pmlem("rgbox forall||nf", excparsedvalue_excrg_box_forall_nfair,
      sparam_seq(sparam_forall_boxdia(true,
        vl0mv, vlmv, psimv, alphamv, vl1mv, vl2mv, psi0mv, chimv),
        sparam_exc_bxp_esl(vl0mv, psimv, relymv, guarmv, invmv, eslmv, Excmv)) )

  val excrg_box_forall_nfair : Tlrule[Tlseq,Tlseq] = new Tlrule(excrg_box_forall_nfair0.primr_hash, excrg_box_forall_nfair0.primr_name,
    (state:Tlstate[Tlseq]) => {
      val rulearg = excrg_box_forall_nfair0.primr_testfunc(state)
      List((excrg_box_forall_nfair0.primr_name, (()=> excrg_box_forall_nfair0.primr_appfunc(state,rulearg))))
    })
  def excrg_box_forall_nfair_fun(state:Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = excrg_box_forall_nfair0.primr_testfunc(state)
    excrg_box_forall_nfair0.primr_appfunc(state,rulearg)
  }

  /**
   * This is the nf diamond rule. It combines $Run with the nf interleaving and the nf forall.
   */
  private val excparsedvalue_excrg_dia_forall_nfair : PatExpr = Parse.parse_patexpr("""    \<: $vl0 | $Rely, $Guar, $INV, $Run, forall\||nf $vl with $psi do $alpha \> ($Phi; $esl)
                   <->  $Exc((ex $vl. $psi) \:
                                (ex $vl. ex $vl2. $chi and $psi and \<: $vl1 | $Rely, $Guar, $INV, $Run, $alpha \<||nf forall\||nf $vl with $psi0 do $alpha \> ($Phi; $esl)) ;
                                last and not lastexc() and $Phi)""")

  val excrg_dia_forall_nfair0 =
    OperatorFct.primr_pmlem("rgdia forall||nf", excparsedvalue_excrg_dia_forall_nfair,
      sparam_seq(sparam_forall_boxdia(true,
        vl0mv, vlmv, psimv, alphamv, vl1mv, vl2mv, psi0mv, chimv),
        sparam_exc_bxp_esl(vl0mv, psimv, relymv, guarmv, invmv, eslmv, Excmv)) )

  val excrg_dia_forall_nfair: Tlrule[Tlseq, Tlseq] = new Tlrule(excrg_dia_forall_nfair0.primr_hash, excrg_dia_forall_nfair0.primr_name,
                                                                (state: Tlstate[Tlseq]) => {
                                                                  val rulearg = excrg_dia_forall_nfair0.primr_testfunc(state)
                                                                  List((excrg_dia_forall_nfair0.primr_name, (() => excrg_dia_forall_nfair0.primr_appfunc(state, rulearg))))
                                                                })
  def excrg_dia_forall_nfair_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
      val rulearg = excrg_dia_forall_nfair0.primr_testfunc(state)
      excrg_dia_forall_nfair0.primr_appfunc(state, rulearg)
    }

}
