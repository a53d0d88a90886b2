/*
 * Builds the proof rules that unfold a temporal-logic formula whose leading statement is an if or
 * an if* (the itlif form), on either side of a sequent. For each statement kind there is a
 * predicate, positive and negative predicates and a premise builder. Thin wrappers hand these to
 * the generic rule generators and pick the builder by the global tlwithdefinedness flag. With the
 * flag on, the builder also emits exception cases from the test's deltaEpsilon; with it off, the
 * "nodelta" builder is used. The pos/neg variants keep only the then or else branch and use
 * logic_test_uniform to check that the sequent decides the test.
 */
package kiv.tlrule

import kiv.expr._
import kiv.expr.Exprfuns._
import kiv.expr.FormulaFct._
import kiv.expr.FormulaPattern.{Con, Dis, Neg}
import kiv.prog._
import kiv.prog.ProgConstrs._
import kiv.rule.{Ruleresult, _}
import kiv.util.Basicfuns._
import kiv.kivstate.Devinfo
import kiv.proof._
import TLRuleGenerator._
import RuleGenerator._
import kiv.tl.Param

object IfRules {

  /**
   * Fallback used when the else branch cannot be put in place of the leading statement: it holds
   * where the run ends now (Laststep) without LastExc(None).
   */
  val finalstateformula = Con(Laststep, Neg(LastExc(None)))

  /**
   * Applicability check for the if rules: the leading statement must be an if whose test is an
   * expression and passes unprimedplfmap. orl supplies false as the fallback result.
   */
  def tl_if_pred(phi : Expr, devinfo : Devinfo) =
    orl({val stm = phi.leading_stm_tlphi; stm.ifp && stm.bxp.exprp && stm.bxp.unprimedplfmap}, false)

  /**
   * Adds to tl_if_pred's check a logic_test_uniform call on the test itself. The positive rules
   * therefore apply only when that test on the sequent succeeds; otherwise the result is fail.
   */
  def tl_if_pos_pred(phi : Expr, seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = {
    val stm = phi.leading_stm_tlphi
    if(stm.ifp && stm.bxp.exprp && stm.bxp.unprimedplfmap) logic_test_uniform(stm.bxp,seq,goalinfo,devinfo,true) else fail
  }

  /**
   * Mirror of tl_if_pos_pred that tests the negated condition, used by the negative rules that
   * keep only the else branch.
   */
  def tl_if_neg_pred(phi : Expr, seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = {
    val stm = phi.leading_stm_tlphi
    if(stm.ifp && stm.bxp.exprp && stm.bxp.unprimedplfmap) logic_test_uniform(mkneg(stm.bxp),seq,goalinfo,devinfo,true) else fail
  }

  /**
   * Premise builder without definedness cases. leftp says the formula sits in the antecedent.
   * justposp keeps only the then case and justnegp only the else case; with both false, both
   * branches appear.
   */
  def modify_tl_if_fun_nodelta(leftp : Boolean, justposp : Boolean, justnegp : Boolean)(phi : Expr, restseq : Seq, rotginfo : Goalinfo, devinfo : Devinfo) : TlRuleResult = {
    val ifstm = phi.leading_stm_tlphi
    val test = ifstm.bxp
    // With this option set, prog2 is always used as the else program; otherwise optprog2 is used,
    // which may give no else program at all.
    val addskipwhennoelse = devinfo.devinfosysinfo.sysoptions.addSkipEevenWhenNoElse
    val alpha1 = phi.repl_leading_stm_phi(Some(ifstm.prog1), false)
    // If putting the else program in place fails (for example, when there is none), orl falls back
    // to an Snx formula over finalstateformula. For a non-varprog phi, that formula is made an
    // implication to phi.fma.
    val alpha2 = orl(phi.repl_leading_stm_phi(if (addskipwhennoelse) Some(ifstm.prog2) else ifstm.optprog2, false), new Snx(if (phi.varprogexprp) finalstateformula else mkimp(finalstateformula,phi.fma)))
    // Side condition for the unfolding step: not Blocked, together with the primed equations
    // Param.mkprimedeqs builds from phi.vl.
    val nblveq = mkcon(mkneg(Blocked),Param.mkprimedeqs(phi.vl))
    val prem_list =
      if (phi.varprogexprp)
        // In the antecedent a disjunction splits into separate goals. Example: with both flags
        // false, this yields two premises, alpha1∧test∧nblveq and alpha2∧¬test∧nblveq. With
        // justposp, only the first remains.
        if(leftp)
          (if(!justnegp) List(mkcon(alpha1,mkcon(test,nblveq))) else Nil) ::: (if(!justposp) List(mkcon(alpha2,mkcon(mkneg(test),nblveq))) else Nil)
        else
          // In the succedent one premise is kept: mkite(test, alpha1, alpha2) conjoined with
          // nblveq, or just the chosen branch with its test when a flag restricts it.
          List(mkcon(
            if(justnegp) mkcon(alpha2,mkneg(test))
              else if(justposp) mkcon(alpha1,test)
              else mkite(test,alpha1,alpha2),
            nblveq
            ))
      else {
        // Non-varprog formulas carry rely and guarantee parts, which must be threaded through
        // every premise built below.
        val extrely = phi.fullrely
        val extguar = phi.fullguar
        if(leftp)
          // Antecedent case: one premise stating that an unblocked, non-final step gives the
          // guarantee, and that under the rely the branch formula follows.
          List(mkimp(mkcon(nblveq,mkneg(Laststep)),mkcon(extguar,mkimp(extrely,
            if(justnegp) mkcon(alpha2,mkneg(test))
            else if(justposp) mkcon(alpha1,test)
            else mkite(test,alpha1,alpha2)
            ))))
        else {
          // Succedent case: the first premise proves the guarantee part (extguar.fma1) for an
          // unblocked non-final step. Then comes one implication premise per kept branch, each
          // assuming its test, that step and the rely.
          mkimp(mkcon(nblveq,mkneg(Laststep)),extguar.fma1) ::
          (if(!justnegp) List(mkimp(mkcon(test,mkcon(mkcon(nblveq,mkneg(Laststep)),extrely)),alpha1)) else Nil) :::
          (if(!justposp) List(mkimp(mkcon(mkneg(test),mkcon(mkcon(nblveq,mkneg(Laststep)),extrely)),alpha2)) else Nil)
        }
      }

    // Every premise is wrapped with the same TLPremise flags.
    TlRuleResult(prem_list map (TLPremise(_, true, false)), Nil, Nil)
  }

  /**
   * Like modify_tl_if_fun_nodelta, but the test may be undefined. deltaEpsilon gives testdelta,
   * plus a list of (exception, condition) pairs. Each pair becomes a case in which the leading
   * statement is replaced by a throw of that exception. This builder creates the TLPremise values
   * itself, so the eps premises can carry a different first flag (false) from the branch premises
   * (true).
   */
  def modify_tl_if_fun(leftp : Boolean, justposp : Boolean, justnegp : Boolean)(phi : Expr, restseq : Seq, rotginfo : Goalinfo, devinfo : Devinfo) : TlRuleResult = {
    val ifstm = phi.leading_stm_tlphi
    // Each thrown exception is given the then-branch type, so that the replacement statement is
    // well typed in place of the if.
    val thenType = ifstm.prog1.typ
    val test = ifstm.bxp
    val addskipwhennoelse = devinfo.devinfosysinfo.sysoptions.addSkipEevenWhenNoElse
    val alpha1 = phi.repl_leading_stm_phi(Some(ifstm.prog1), false)
    val alpha2 = orl(phi.repl_leading_stm_phi(if (addskipwhennoelse) Some(ifstm.prog2) else ifstm.optprog2, false), new Snx(if (phi.varprogexprp) finalstateformula else mkimp(finalstateformula,phi.fma)))
    val nblveq = mkcon(mkneg(Blocked),Param.mkprimedeqs(phi.vl))
    val (testdelta, epslist) = test.deltaEpsilon
    val prem_list =
      if (phi.varprogexprp)
        // Antecedent, varprog: one premise per exception condition, with a plain Throw0, comes
        // first. Then come the branch premises, which also conjoin testdelta.
        if(leftp)
          (epslist map (opeps =>
            TLPremise(mkcon(opeps._2,phi.repl_leading_stm_phi(Some(Throw0(opeps._1,thenType)), true)),false,false)
          )) :::
          (if(!justnegp) List(TLPremise(mk_t_f_conjunction(List(alpha1,test,testdelta,nblveq)),true,false)) else Nil) :::
          (if(!justposp) List(TLPremise(mk_t_f_conjunction(List(alpha2,mkneg(test),testdelta,nblveq)),true,false)) else Nil)
        else {
          // Succedent, varprog: the normal case, with nblveq but without testdelta. The exception
          // conditions are wrapped around it next.
          val deltacase =
            if(justnegp) mk_t_f_conjunction(List(alpha2,mkneg(test),nblveq))
            else if(justposp) mk_t_f_conjunction(List(alpha1,test,nblveq))
            else mk_t_f_conjunction(List(mkite(test,alpha1,alpha2),nblveq))
          // foldRight puts the first pair outermost. Example: pairs (e1,c1),(e2,c2) give ite(c1,
          // throw e1, ite(c2, throw e2, deltacase)), each throw being Skip followed by Throw0.
          List(TLPremise(epslist.foldRight(deltacase){(opeps,expr) => mkite(opeps._2,
            phi.repl_leading_stm_phi(Some(mkcomp(Skip,Throw0(opeps._1,thenType))), true), expr)}, true,false))
        }
      else {
        val extrely = phi.fullrely
        val extguar = phi.fullguar
        // For rely/guarantee formulas, the antecedent keeps a single premise, with the exception
        // ites folded around the normal case. The succedent instead gets separate eps premises
        // with a plain Throw0, then the guarantee premise and the branch premises.
        if(leftp) {
          val deltacase = mkimp(mkcon(nblveq,mkneg(Laststep)),mkcon(extguar,mkimp(extrely,
            if(justnegp) mkcon(alpha2,mkneg(test))
            else if(justposp) mkcon(alpha1,test)
            else mkite(test,alpha1,alpha2)
            )))
         List(TLPremise(epslist.foldRight(deltacase){(opeps,expr) => mkite(opeps._2,
           phi.repl_leading_stm_phi(Some(mkcomp(Skip,Throw0(opeps._1, thenType))), true), expr)},true,false))
        } else {
          (epslist map (opeps =>
            TLPremise(mkimp(opeps._2,phi.repl_leading_stm_phi(Some(Throw0(opeps._1,thenType)), true)),false,false))) :::
          TLPremise(mkimp(mkcon(nblveq,mkneg(Laststep)),extguar.fma1),true,false) ::
          (if(!justnegp) List(TLPremise(mkimp(mkcon(test,mkcon(mkcon(nblveq,mkneg(Laststep)),extrely)),alpha1),true,false)) else Nil) :::
          (if(!justposp) List(TLPremise(mkimp(mkcon(mkneg(test),mkcon(mkcon(nblveq,mkneg(Laststep)),extrely)),alpha2),true,false)) else Nil)
        }
      }

    TlRuleResult(prem_list, Nil, Nil)
  }

  /* IF rules */
  def tl_if_r_test_arg(x0: Seq, x1: Goalinfo, x2: Devinfo, x3: Rulearg): Testresult =
    // The test wrappers only pass tl_if_pred to the generic left/right test generators; the side
    // is fixed by which generator is called.
    gen_test_arg_right(tl_if_pred)(x0,x1,x2,x3)

  def tl_if_l_test_arg(x0: Seq, x1: Goalinfo, x2: Devinfo, x3: Rulearg): Testresult =
    gen_test_arg_left(tl_if_pred)(x0,x1,x2,x3)

  def tl_if_r_test(x0: Seq, x1: Goalinfo, x2: Devinfo): Testresult = gen_test_right(tl_if_pred)(x0,x1,x2)
  def tl_if_l_test(x0: Seq, x1: Goalinfo, x2: Devinfo): Testresult = gen_test_left(tl_if_pred)(x0,x1,x2)

  def tl_if_r_rule_arg(x0: Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo, x4: Rulearg) : Ruleresult =
    // The global tlwithdefinedness flag is read at each rule application to choose between the
    // delta and nodelta builders. The rule name and the remaining arguments are the same in both
    // cases.
    if(kiv.util.GlobalOptions.tlwithdefinedness)
      gen_tlrule_arg("tl if right", modify_tl_if_fun(false,false,false),true)(x0,x1,x2, x3, x4)
    else
      gen_tlrule_arg("tl if right", modify_tl_if_fun_nodelta(false,false,false),true)(x0,x1,x2, x3, x4)

  def tl_if_l_rule_arg(x0: Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo, x4: Rulearg) : Ruleresult =
    if(kiv.util.GlobalOptions.tlwithdefinedness)
      gen_tlrule_arg("tl if left", modify_tl_if_fun(true,false,false),true)(x0,x1,x2, x3, x4)
    else
      gen_tlrule_arg("tl if left", modify_tl_if_fun_nodelta(true,false,false),true)(x0,x1,x2, x3, x4)

  def tl_if_r_rule(x0: Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo) : Ruleresult =
    // Applying the rule without an argument goes through the generic generator, which uses
    // tl_if_pred to locate the formula and then calls the _arg version.
    gen_rule_right("tl if right", tl_if_pred, tl_if_r_rule_arg)(x0, x1, x2, x3)

  def tl_if_l_rule(x0: Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo) : Ruleresult =
    gen_rule_left("tl if left", tl_if_pred, tl_if_l_rule_arg)(x0, x1, x2, x3)

  /**
   * The if rules update goal info with generic_update_fun_with_step, unlike the if* rules below,
   * which use generic_update_fun.
   */
  def update_tl_if_r_rule(x0 : Tree, x1: Goalinfo, x2: Rulerestarg) : List[Goalinfo] = generic_update_fun_with_step(x0,x1,x2)
  def update_tl_if_l_rule(x0 : Tree, x1: Goalinfo, x2: Rulerestarg) : List[Goalinfo] = generic_update_fun_with_step(x0,x1,x2)

  /* IF positive and negative rules */
  def tl_if_pos_r_test_arg(x0: Seq, x1: Goalinfo, x2: Devinfo, x3: Rulearg): Testresult =
    // The pos/neg tests use the _testres generators, since their predicates return a Testresult
    // from logic_test_uniform instead of a Boolean.
    gen_test_arg_right_testres(tl_if_pos_pred)(x0,x1,x2,x3)

  def tl_if_pos_l_test_arg(x0: Seq, x1: Goalinfo, x2: Devinfo, x3: Rulearg): Testresult =
    gen_test_arg_left_testres(tl_if_pos_pred)(x0,x1,x2,x3)

  def tl_if_neg_r_test_arg(x0: Seq, x1: Goalinfo, x2: Devinfo, x3: Rulearg): Testresult =
    gen_test_arg_right_testres(tl_if_neg_pred)(x0,x1,x2,x3)

  def tl_if_neg_l_test_arg(x0: Seq, x1: Goalinfo, x2: Devinfo, x3: Rulearg): Testresult =
    gen_test_arg_left_testres(tl_if_neg_pred)(x0,x1,x2,x3)

  def tl_if_pos_r_test(x0: Seq, x1: Goalinfo, x2: Devinfo): Testresult = gen_test_right_testres(tl_if_pos_pred)(x0,x1,x2)
  def tl_if_pos_l_test(x0: Seq, x1: Goalinfo, x2: Devinfo): Testresult = gen_test_left_testres(tl_if_pos_pred)(x0,x1,x2)
  def tl_if_neg_r_test(x0: Seq, x1: Goalinfo, x2: Devinfo): Testresult = gen_test_right_testres(tl_if_neg_pred)(x0,x1,x2)
  def tl_if_neg_l_test(x0: Seq, x1: Goalinfo, x2: Devinfo): Testresult = gen_test_left_testres(tl_if_neg_pred)(x0,x1,x2)

  def tl_if_pos_r_rule_arg(x0: Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo, x4: Rulearg) : Ruleresult =
    if(kiv.util.GlobalOptions.tlwithdefinedness)
      gen_tlrule_arg("tl if positive right", modify_tl_if_fun(false,true,false),true)(x0,x1,x2, x3, x4)
    else
      gen_tlrule_arg("tl if positive right", modify_tl_if_fun_nodelta(false,true,false),true)(x0,x1,x2, x3, x4)

  def tl_if_pos_l_rule_arg(x0: Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo, x4: Rulearg) : Ruleresult =
    if(kiv.util.GlobalOptions.tlwithdefinedness)
      gen_tlrule_arg("tl if positive left", modify_tl_if_fun(true,true,false),true)(x0,x1,x2, x3, x4)
    else
      gen_tlrule_arg("tl if positive left", modify_tl_if_fun_nodelta(true,true,false),true)(x0,x1,x2, x3, x4)

  def tl_if_neg_r_rule_arg(x0: Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo, x4: Rulearg) : Ruleresult =
    if(kiv.util.GlobalOptions.tlwithdefinedness)
      gen_tlrule_arg("tl if negative right", modify_tl_if_fun(false,false,true),true)(x0,x1,x2, x3, x4)
    else
      gen_tlrule_arg("tl if negative right", modify_tl_if_fun_nodelta(false,false,true),true)(x0,x1,x2, x3, x4)

  def tl_if_neg_l_rule_arg(x0: Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo, x4: Rulearg) : Ruleresult =
    if(kiv.util.GlobalOptions.tlwithdefinedness)
      gen_tlrule_arg("tl if negative left", modify_tl_if_fun(true,false,true),true)(x0,x1,x2, x3, x4)
    else
      gen_tlrule_arg("tl if negative left", modify_tl_if_fun_nodelta(true,false,true),true)(x0,x1,x2, x3, x4)

  def tl_if_pos_r_rule(x0: Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo) : Ruleresult =
    // The positive and negative if rules locate the formula with the Testresult predicates, so
    // they apply only when the sequent decides the test accordingly.
    gen_rule_right_testres("tl if positive right", tl_if_pos_pred, tl_if_pos_r_rule_arg)(x0, x1, x2, x3)

  def tl_if_pos_l_rule(x0: Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo) : Ruleresult =
    gen_rule_left_testres("tl if positive left", tl_if_pos_pred, tl_if_pos_l_rule_arg)(x0, x1, x2, x3)

  def tl_if_neg_r_rule(x0: Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo) : Ruleresult =
    gen_rule_right_testres("tl if negative right", tl_if_neg_pred, tl_if_neg_r_rule_arg)(x0, x1, x2, x3)

  def tl_if_neg_l_rule(x0: Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo) : Ruleresult =
    gen_rule_left_testres("tl if negative left", tl_if_neg_pred, tl_if_neg_l_rule_arg)(x0, x1, x2, x3)

  def update_tl_if_pos_r_rule(x0 : Tree, x1: Goalinfo, x2: Rulerestarg) : List[Goalinfo] = generic_update_fun_with_step(x0,x1,x2)
  def update_tl_if_pos_l_rule(x0 : Tree, x1: Goalinfo, x2: Rulerestarg) : List[Goalinfo] = generic_update_fun_with_step(x0,x1,x2)
  def update_tl_if_neg_r_rule(x0 : Tree, x1: Goalinfo, x2: Rulerestarg) : List[Goalinfo] = generic_update_fun_with_step(x0,x1,x2)
  def update_tl_if_neg_l_rule(x0 : Tree, x1: Goalinfo, x2: Rulerestarg) : List[Goalinfo] = generic_update_fun_with_step(x0,x1,x2)

  /* ITLIF */
  def tl_itlif_pred(phi : Expr, devinfo : Devinfo) =
    // Unlike tl_if_pred, this checks only that the leading statement is an itlif; the test's shape
    // is checked inside the builders.
    orl(phi.leading_stm_tlphi.itlifp, false)

  /**
   * Same as tl_if_pos_pred but for an itlif statement: logic_test_uniform on the test, or fail.
   */
  def tl_itlif_pos_pred(phi : Expr, seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = {
    val stm = phi.leading_stm_tlphi
    if(stm.itlifp && stm.bxp.exprp && stm.bxp.unprimedplfmap) logic_test_uniform(stm.bxp,seq,goalinfo,devinfo,true) else fail
  }

  def tl_itlif_neg_pred(phi : Expr, seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = {
    val stm = phi.leading_stm_tlphi
    if(stm.itlifp && stm.bxp.exprp && stm.bxp.unprimedplfmap) logic_test_uniform(mkneg(stm.bxp),seq,goalinfo,devinfo,true) else fail
  }

  /**
   * Builder for if* without definedness. It returns a function producing bare expressions, which
   * the nosplit rule generators turn into premises. The replacement flag here is true, unlike the
   * false used for the plain if, and no nblveq side condition is added.
   */
  def modify_tl_itlif_fun_nodelta(leftp : Boolean, justposp : Boolean, justnegp : Boolean) : (Expr, Seq, Devinfo) => List[Expr] = (phi : Expr, restseq : Seq, devinfo : Devinfo) => {
    val itlifstm = phi.leading_stm_tlphi
    val addskipwhennoelse = devinfo.devinfosysinfo.sysoptions.addSkipEevenWhenNoElse
    val test = itlifstm.bxp
    // Only a test that passes unprimedplfmap can be split by the sequent side; any other test is
    // kept inside the program, as below.
    if(test.unprimedplfmap) {
      val alpha1 = phi.repl_leading_stm_phi(Some(itlifstm.prog1),true)
      // Here the fallback is finalstateformula itself, made an implication to phi.fma for
      // non-varprog formulas, without the Snx wrapper used for plain if.
      val alpha2 = orl(phi.repl_leading_stm_phi(if (addskipwhennoelse) Some(itlifstm.prog2) else itlifstm.optprog2, true),
        if(phi.varprogexprp) finalstateformula else mkimp(finalstateformula,phi.fma))
      if(leftp)
        (if(!justnegp) List(mkcon(alpha1,test)) else Nil) ::: (if(!justposp) List(mkcon(alpha2,mkneg(test))) else Nil)
      else
        (if(!justnegp) List(mkimp(test,alpha1)) else Nil) ::: (if(!justposp) List(mkimp(mkneg(test),alpha2)) else Nil)
    } else {
      // The test becomes a formula conjoined with the branch program over phi.vl. The else side
      // uses the negated test together with prog2, or with the end-of-run formula when there is no
      // else program and the option is off.
      val newprog1 = Exprprog(Con(test,Varprogexpr(phi.vl,itlifstm.prog1)))
      val newprog2 = Exprprog(Con(test.negate,
        if (addskipwhennoelse || itlifstm.optprog2.isDefined) Varprogexpr(phi.vl,itlifstm.prog2) else Con(Laststep, Neg(LastExc(None)))))
      // This path ignores leftp, justposp and justnegp and always yields a single disjunction of
      // the two guarded programs.
      List(Dis(
        phi.repl_leading_stm_phi(Some(newprog1), true),
        phi.repl_leading_stm_phi(Some(newprog2), true)
      ))
    }
  }


  /**
   * Definedness variant for if*. It puts testdelta into every branch case and first emits one case
   * per exception condition, with the leading statement replaced by a throw of the then-branch
   * type. It does not check unprimedplfmap on the test.
   */
  def modify_tl_itlif_fun(leftp : Boolean, justposp : Boolean, justnegp : Boolean) : (Expr, Seq, Devinfo) => List[Expr] = (phi : Expr, restseq : Seq, devinfo : Devinfo) => {
    val itlifstm = phi.leading_stm_tlphi
    val test = itlifstm.bxp
    val thenType = itlifstm.prog1.typ
    val (testdelta, epslist) = test.deltaEpsilon
    val addskipwhennoelse = devinfo.devinfosysinfo.sysoptions.addSkipEevenWhenNoElse
    val alpha1 = phi.repl_leading_stm_phi(Some(itlifstm.prog1),true)
    // alpha2 may be exactly finalstateformula. In the succedent, the else premise then becomes the
    // implication from it to phi.fma instead of the bare formula.
    val alpha2 = orl(phi.repl_leading_stm_phi(if (addskipwhennoelse) Some(itlifstm.prog2) else itlifstm.optprog2,true),
      finalstateformula)
    // Antecedent: conjunctions (exception cases, then kept branches). Succedent: implications in
    // the same order, each from the case condition to the resulting formula.
    if(leftp)
      (epslist map (opeps =>
        mkcon(opeps._2,phi.repl_leading_stm_phi(Some(Throw0(opeps._1,thenType)), true)))) :::
      (if(!justnegp) List(mkcon(alpha1,mkcon(test,testdelta))) else Nil) ::: (if(!justposp) List(mkcon(alpha2,mkcon(mkneg(test),testdelta))) else Nil)
    else
      (epslist map (opeps =>
        mkimp(opeps._2,phi.repl_leading_stm_phi(Some(Throw0(opeps._1,thenType)), true)))) :::
      (if(!justnegp) List(mkimp(mkcon(test,testdelta),alpha1)) else Nil) ::: (if(!justposp) List(mkimp(mkcon(mkneg(test),testdelta),if(alpha2==finalstateformula) mkimp(alpha2,phi.fma) else alpha2)) else Nil)
  }


  /* ITLIF* rules */
  def tl_itlif_r_test_arg(x0: Seq, x1: Goalinfo, x2: Devinfo, x3: Rulearg): Testresult =
    gen_test_arg_right(tl_itlif_pred)(x0,x1,x2,x3)

  def tl_itlif_l_test_arg(x0: Seq, x1: Goalinfo, x2: Devinfo, x3: Rulearg): Testresult =
    gen_test_arg_left(tl_itlif_pred)(x0,x1,x2,x3)

  def tl_itlif_r_test(x0: Seq, x1: Goalinfo, x2: Devinfo): Testresult = gen_test_right(tl_itlif_pred)(x0,x1,x2)
  def tl_itlif_l_test(x0: Seq, x1: Goalinfo, x2: Devinfo): Testresult = gen_test_left(tl_itlif_pred)(x0,x1,x2)

  def tl_itlif_r_rule_arg(x0: Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo, x4: Rulearg) : Ruleresult =
    if(kiv.util.GlobalOptions.tlwithdefinedness)
      // The if* rules use the nosplit generators, which take expression lists from the builder
      // rather than TLPremise lists.
      gen_r_rule_arg_nosplit("tl if* right", modify_tl_itlif_fun(false,false,false))(x0,x1,x2, x3, x4)
    else
      gen_r_rule_arg_nosplit("tl if* right", modify_tl_itlif_fun_nodelta(false,false,false))(x0,x1,x2, x3, x4)

  def tl_itlif_l_rule_arg(x0: Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo, x4: Rulearg) : Ruleresult =
    if(kiv.util.GlobalOptions.tlwithdefinedness)
      gen_l_rule_arg_nosplit("tl if* left", modify_tl_itlif_fun(true,false,false))(x0,x1,x2, x3, x4)
    else
      gen_l_rule_arg_nosplit("tl if* left", modify_tl_itlif_fun_nodelta(true,false,false))(x0,x1,x2, x3, x4)

  def tl_itlif_r_rule(x0: Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo) : Ruleresult =
    gen_rule_right("tl if* right", tl_itlif_pred, tl_itlif_r_rule_arg)(x0, x1, x2, x3)

  def tl_itlif_l_rule(x0: Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo) : Ruleresult =
    gen_rule_left("tl if* left", tl_itlif_pred, tl_itlif_l_rule_arg)(x0, x1, x2, x3)

  /**
   * The if* rules update goal info with generic_update_fun, without the step handling used by the
   * if rules.
   */
  def update_tl_itlif_r_rule(x0 : Tree, x1: Goalinfo, x2: Rulerestarg) : List[Goalinfo] = generic_update_fun(x0,x1,x2)
  def update_tl_itlif_l_rule(x0 : Tree, x1: Goalinfo, x2: Rulerestarg) : List[Goalinfo] = generic_update_fun(x0,x1,x2)

  /* ITLIF* positive and negative rules */
  def tl_itlif_pos_r_test_arg(x0: Seq, x1: Goalinfo, x2: Devinfo, x3: Rulearg): Testresult =
    // Testres test variants for if*, mirroring the if versions, with the itlif pos/neg predicates.
    gen_test_arg_right_testres(tl_itlif_pos_pred)(x0,x1,x2,x3)

  def tl_itlif_pos_l_test_arg(x0: Seq, x1: Goalinfo, x2: Devinfo, x3: Rulearg): Testresult =
    gen_test_arg_left_testres(tl_itlif_pos_pred)(x0,x1,x2,x3)

  def tl_itlif_neg_r_test_arg(x0: Seq, x1: Goalinfo, x2: Devinfo, x3: Rulearg): Testresult =
    gen_test_arg_right_testres(tl_itlif_neg_pred)(x0,x1,x2,x3)

  def tl_itlif_neg_l_test_arg(x0: Seq, x1: Goalinfo, x2: Devinfo, x3: Rulearg): Testresult =
    gen_test_arg_left_testres(tl_itlif_neg_pred)(x0,x1,x2,x3)

  def tl_itlif_pos_r_test(x0: Seq, x1: Goalinfo, x2: Devinfo): Testresult = gen_test_right_testres(tl_itlif_pos_pred)(x0,x1,x2)
  def tl_itlif_pos_l_test(x0: Seq, x1: Goalinfo, x2: Devinfo): Testresult = gen_test_left_testres(tl_itlif_pos_pred)(x0,x1,x2)
  def tl_itlif_neg_r_test(x0: Seq, x1: Goalinfo, x2: Devinfo): Testresult = gen_test_right_testres(tl_itlif_neg_pred)(x0,x1,x2)
  def tl_itlif_neg_l_test(x0: Seq, x1: Goalinfo, x2: Devinfo): Testresult = gen_test_left_testres(tl_itlif_neg_pred)(x0,x1,x2)

  def tl_itlif_pos_r_rule_arg(x0: Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo, x4: Rulearg) : Ruleresult =
    if(kiv.util.GlobalOptions.tlwithdefinedness)
      gen_r_rule_arg_nosplit("tl if* positive right", modify_tl_itlif_fun(false,true,false))(x0,x1,x2, x3, x4)
    else
      gen_r_rule_arg_nosplit("tl if* positive right", modify_tl_itlif_fun_nodelta(false,true,false))(x0,x1,x2, x3, x4)

  def tl_itlif_pos_l_rule_arg(x0: Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo, x4: Rulearg) : Ruleresult =
    if(kiv.util.GlobalOptions.tlwithdefinedness)
      gen_l_rule_arg_nosplit("tl if* positive left", modify_tl_itlif_fun(true,true,false))(x0,x1,x2, x3, x4)
    else
      gen_l_rule_arg_nosplit("tl if* positive left", modify_tl_itlif_fun_nodelta(true,true,false))(x0,x1,x2, x3, x4)

  def tl_itlif_neg_r_rule_arg(x0: Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo, x4: Rulearg) : Ruleresult =
    if(kiv.util.GlobalOptions.tlwithdefinedness)
      gen_r_rule_arg_nosplit("tl if* negative right", modify_tl_itlif_fun(false,false,true))(x0,x1,x2, x3, x4)
    else
      gen_r_rule_arg_nosplit("tl if* negative right", modify_tl_itlif_fun_nodelta(false,false,true))(x0,x1,x2, x3, x4)

  def tl_itlif_neg_l_rule_arg(x0: Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo, x4: Rulearg) : Ruleresult =
    if(kiv.util.GlobalOptions.tlwithdefinedness)
      gen_l_rule_arg_nosplit("tl if* negative left", modify_tl_itlif_fun(true,false,true))(x0,x1,x2, x3, x4)
    else
      gen_l_rule_arg_nosplit("tl if* negative left", modify_tl_itlif_fun_nodelta(true,false,true))(x0,x1,x2, x3, x4)

  def tl_itlif_pos_r_rule(x0: Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo) : Ruleresult =
    // Unlike the if versions, the positive and negative if* rules locate their formula with the
    // plain tl_itlif_pred, so logic_test_uniform is not run here. The pos/neg distinction comes
    // only from the builder flags.
    gen_rule_right("tl if* positive right", tl_itlif_pred, tl_itlif_pos_r_rule_arg)(x0, x1, x2, x3)

  def tl_itlif_pos_l_rule(x0: Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo) : Ruleresult =
    gen_rule_left("tl if* positive left", tl_itlif_pred, tl_itlif_pos_l_rule_arg)(x0, x1, x2, x3)

  def tl_itlif_neg_r_rule(x0: Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo) : Ruleresult =
    gen_rule_right("tl if* negative right", tl_itlif_pred, tl_itlif_neg_r_rule_arg)(x0, x1, x2, x3)

  def tl_itlif_neg_l_rule(x0: Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo) : Ruleresult =
    gen_rule_left("tl if* negative left", tl_itlif_pred, tl_itlif_neg_l_rule_arg)(x0, x1, x2, x3)

  /**
   * Goal-info updates for the pos/neg if* rules, again with generic_update_fun.
   */
  def update_tl_itlif_pos_r_rule(x0 : Tree, x1: Goalinfo, x2: Rulerestarg) : List[Goalinfo] = generic_update_fun(x0,x1,x2)
  def update_tl_itlif_pos_l_rule(x0 : Tree, x1: Goalinfo, x2: Rulerestarg) : List[Goalinfo] = generic_update_fun(x0,x1,x2)
  def update_tl_itlif_neg_r_rule(x0 : Tree, x1: Goalinfo, x2: Rulerestarg) : List[Goalinfo] = generic_update_fun(x0,x1,x2)
  def update_tl_itlif_neg_l_rule(x0 : Tree, x1: Goalinfo, x2: Rulerestarg) : List[Goalinfo] = generic_update_fun(x0,x1,x2)

}
