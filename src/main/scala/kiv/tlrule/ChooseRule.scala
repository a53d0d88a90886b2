/*
 * Builds the sequent rules that execute a leading choose or choose* statement inside a temporal
 * formula, on either side of a sequent. A predicate recognises the statement, and the test
 * functions pass it to RuleGenerator. The rule functions pick a modify function based on
 * GlobalOptions.tlwithdefinedness. Each modify function renames the choose variables apart from
 * the goal, then builds one formula for the case where the guard holds (running the renamed body)
 * and one for the case where no value satisfies it (running prog2). Plain program formulas, rgbox
 * and rgdia are all handled. The definedness variants add the guard's delta condition and one
 * throwing case per epsilon entry, and the plain choose variants put a Skip before the body.
 */
package kiv.tlrule

import kiv.expr.{Blocked, Expr, ExprConstrs, Exprfuns, FormulaFct, FormulaPattern, Laststep, Rgbox0, Rgdia0, Snx, Variables, Varprogexpr}
import kiv.kivstate.Devinfo
import kiv.prog.{Comp, ProgConstrs, Skip, Throw0}
import kiv.proof.{Goalinfo, Seq, Tree}
import kiv.rule.{RuleGenerator, Rulearg, Rulerestarg, Ruleresult, Testresult}
import kiv.signature.DefNewSig
import kiv.tl.Param.mkprimedeqs
import kiv.tlrule.TLRuleGenerator.TLPremise
import kiv.util.{GlobalOptions, Primitive, Usererror}
import kiv.util.Basicfuns.orl

object ChooseRule {
  /**
   * Accepts phi when its leading statement is a choose* whose guard passes unprimedplfmap; the
   * check runs inside orl with false as the alternative result, so the predicate yields a Boolean
   * rather than a formula.
   */
  def tl_itlchoose_pred(phi : Expr, devinfo : Devinfo) : Boolean =
    orl({ val x = phi.leading_stm_tlphi; x.itlchoosep && x.simplebxp.unprimedplfmap }, false)
    
  /**
   * Builds the choose* formulas without definedness conditions; leftp selects the left-rule form
   * (true) or the right-rule form (false). Each of the six pairs of leftp with Varprogexpr, Rgbox0
   * or Rgdia0 gives one or two formulas, and any other formula raises a Usererror.
   */
  def modify_tl_itlchoose_fun_nodelta(leftp : Boolean)(phi: Expr, restseq : Seq, devinfo : Devinfo) : List[Expr] = {
    val choos = phi.leading_stm_tlphi
    val choos_vars = choos.choosevl
    val choos_bxp = choos.simplebxp
    val progvl = phi.vl
    // the variables of the goal are both patterns and forbidden names
    val pats = Primitive.detunion_eq(phi.vars, restseq.vars)
    val forbs = pats
    // The fresh copies of the choose variables avoid every variable of phi and of the rest of the
    // sequent, so the renamed body and guard cannot capture or clash with goal variables.
    val new_choos_vars = DefNewSig.new_xov_list(choos_vars, pats, forbs, true)
    // Only flexible fresh variables need the frame condition below and must join the program's
    // variable list; static ones need neither.
    val new_choos_fvars = new_choos_vars.filter(_.flexiblep)
    // The body is wrapped in a varprogexpr over progvl only so that replace can rename the choose
    // variables in it; .prog then unwraps the renamed program again.
    val new_choos_prog1 = ExprConstrs.mkvarprogexpr(progvl,choos.prog).replace(choos_vars,new_choos_vars,true).prog
    val new_choos_bxp = choos_bxp.replace(choos_vars,new_choos_vars, true)
    // For each flexible fresh variable v this conjoins the equation of v's primed and
    // double-primed versions; with two flexible fresh variables a and b it is a'=a'' and b'=b''.
    // In the Varprogexpr cases it sits under an always operator, and in the rg cases it is
    // conjoined to the rely.
    val unch_vars = FormulaFct.mk_conjunction(new_choos_fvars.map(v => FormulaPattern.Eq(ExprConstrs.mkprime(v),ExprConstrs.mkdprime(v))))
    // The program's variable list grows by the flexible fresh variables, so the continuing program
    // may now change them; for example, progvl [x] with one flexible fresh v becomes [x, v].
    val new_vl = Primitive.detunion_eq(progvl, new_choos_fvars)
    val staticChooseVars = Variables.get_new_static_vars_if_needed(choos_vars,choos_vars,forbs,devinfo)
    // The guard with the original choose variables replaced by static ones is the body of the
    // existential in the none case below, so that this formula speaks about the guard as written,
    // not about its renamed copy.
    val chooseBxpRepl = choos_bxp.repl(choos_vars, staticChooseVars, true)
    // no value satisfies the choose guard
    val notex_choos_bxp = Exprfuns.mkneg(ExprConstrs.mkex(staticChooseVars, chooseBxpRepl))
    ((phi,leftp) : (Expr,Boolean)) match {
      // On the left the result is two conjunctions, one per case: the renamed body runs with the
      // renamed guard true and the fresh variables framed, or prog2 runs when no value satisfies
      // the guard.
      case (Varprogexpr(vl,prog), true) =>
        val new_varprogexpr1 = ExprConstrs.mkvarprogexpr(new_vl, prog.repl_leading_stm_nostep(Some(new_choos_prog1)))
        val new_varprogexpr2 = ExprConstrs.mkvarprogexpr(vl, prog.repl_leading_stm_nostep(Some(choos.prog2)))
        List(Exprfuns.mkcon(new_varprogexpr1, Exprfuns.mkcon(new_choos_bxp,ExprConstrs.mkalw(unch_vars))),
          Exprfuns.mkcon(new_varprogexpr2, notex_choos_bxp))
      // On the right both cases form one disjunction, and the guard case is existentially
      // quantified over the fresh choose variables.
      case (Varprogexpr(vl,prog), false) =>
        val new_varprogexpr1 = ExprConstrs.mkvarprogexpr(new_vl, prog.repl_leading_stm_nostep(Some(new_choos_prog1)))
        val new_varprogexpr2 = ExprConstrs.mkvarprogexpr(vl, prog.repl_leading_stm_nostep(Some(choos.prog2)))
        List(Exprfuns.mkdis(ExprConstrs.mkex(new_choos_vars, Exprfuns.mkcon(new_varprogexpr1, Exprfuns.mkcon(new_choos_bxp,ExprConstrs.mkalw(unch_vars)))),
          Exprfuns.mkcon(new_varprogexpr2, notex_choos_bxp)))
      // On the left an rgbox gives two implications: for all fresh values satisfying the guard,
      // the rgbox with the renamed body holds; if no value satisfies the guard, the rgbox with
      // prog2 holds. The body's rely also carries the frame condition so that the environment
      // leaves the fresh variables alone.
      case (Rgbox0(vl,rely,guar,inv,prog,psi,excs), true) =>
        val new_rgbox1 = ExprConstrs.mkrgbox(new_vl, Exprfuns.mkcon(rely,unch_vars), guar,inv, prog.repl_leading_stm_nostep(Some(new_choos_prog1)), psi, excs)
        val new_rgbox2 = ExprConstrs.mkrgbox(vl, rely,guar,inv, prog.repl_leading_stm_nostep(Some(choos.prog2)), psi, excs)
        List(ExprConstrs.mkall(new_choos_vars, Exprfuns.mkimp(new_choos_bxp,new_rgbox1)),
        Exprfuns.mkimp(notex_choos_bxp,new_rgbox2))
      // The right form matches the left one, except that the guard implication is not universally
      // quantified; the fresh variables stay free.
      case (Rgbox0(vl,rely,guar,inv,prog,psi,excs), false) =>
        val new_rgbox1 = ExprConstrs.mkrgbox(new_vl, Exprfuns.mkcon(rely,unch_vars), guar,inv, prog.repl_leading_stm_nostep(Some(new_choos_prog1)), psi, excs)
        val new_rgbox2 = ExprConstrs.mkrgbox(vl, rely,guar,inv, prog.repl_leading_stm_nostep(Some(choos.prog2)), psi, excs)
        List(Exprfuns.mkimp(new_choos_bxp,new_rgbox1), Exprfuns.mkimp(notex_choos_bxp,new_rgbox2))
      // Same shape as the left rgbox case; the run argument of the rgdia is passed through
      // unchanged to both new formulas.
      case (Rgdia0(vl,rely,guar,inv,run,prog,psi,excs), true) =>
        val new_rgdia1 = ExprConstrs.mkrgdia(new_vl, Exprfuns.mkcon(rely,unch_vars), guar,inv,run, prog.repl_leading_stm_nostep(Some(new_choos_prog1)), psi, excs)
        val new_rgdia2 = ExprConstrs.mkrgdia(vl, rely,guar,inv, run, prog.repl_leading_stm_nostep(Some(choos.prog2)), psi, excs)
        List(ExprConstrs.mkall(new_choos_vars, Exprfuns.mkimp(new_choos_bxp,new_rgdia1)),
          Exprfuns.mkimp(notex_choos_bxp,new_rgdia2))
      // Right-side rgdia form: the same two implications as the left case, without the universal
      // quantifier.
      case (Rgdia0(vl,rely,guar,inv,run,prog,psi,excs), false) =>
        val new_rgdia1 = ExprConstrs.mkrgdia(new_vl, Exprfuns.mkcon(rely,unch_vars), guar,inv,run, prog.repl_leading_stm_nostep(Some(new_choos_prog1)), psi, excs)
        val new_rgdia2 = ExprConstrs.mkrgdia(vl, rely,guar,inv, run, prog.repl_leading_stm_nostep(Some(choos.prog2)), psi, excs)
        List(Exprfuns.mkimp(new_choos_bxp,new_rgdia1), Exprfuns.mkimp(notex_choos_bxp,new_rgdia2))
      case (_,_) =>  throw new Usererror(List("unexpected formula in modify_tl_itlchoose_fun"))
    }
  }

  /**
   * Definedness variant of the choose* formulas. deltaEpsilon on the guard gives a delta
   * condition, added to both main cases, and an epsilon list with one extra case per entry, in
   * which the leading statement becomes a Throw0 of that entry's first component under its second
   * component as condition.
   */
  def modify_tl_itlchoose_fun(leftp : Boolean)(phi: Expr, restseq : Seq, devinfo : Devinfo) : List[Expr] = {
    val choos = phi.leading_stm_tlphi
    val choos_type = choos.typ
    val choos_vars = choos.choosevl
    val choos_bxp = choos.simplebxp
    val progvl = phi.vl
    // the variables of the goal are both patterns and forbidden names
    val pats = Primitive.detunion_eq(phi.vars, restseq.vars)
    val forbs = pats
    val new_choos_vars = DefNewSig.new_xov_list(choos_vars, pats, forbs, true)
    val new_choos_fvars = new_choos_vars.filter(_.flexiblep)
    val new_choos_prog1 = ExprConstrs.mkvarprogexpr(progvl,choos.prog).replace(choos_vars,new_choos_vars,true).prog
    val new_choos_bxp = choos_bxp.replace(choos_vars,new_choos_vars, true)
    // The delta condition and the epsilon list are taken from the guard as written; fulldelta goes
    // with the prog2 case, whose guard is not renamed.
    val (fulldelta, epslist) = choos_bxp.deltaEpsilon()
    // The delta of the renamed guard goes with the body case, because that case mentions the fresh
    // variables instead of the originals.
    val new_fulldelta = new_choos_bxp.deltaEpsilon()._1
    val unch_vars = FormulaFct.mk_conjunction(new_choos_fvars.map(v => FormulaPattern.Eq(ExprConstrs.mkprime(v),ExprConstrs.mkdprime(v))))
    val new_vl = Primitive.detunion_eq(progvl, new_choos_fvars)
    val staticChooseVars = Variables.get_new_static_vars_if_needed(choos_vars,choos_vars,forbs,devinfo)
    val chooseBxpRepl = choos_bxp.repl(choos_vars, staticChooseVars, true)
    // no value satisfies the choose guard
    val notex_choos_bxp = Exprfuns.mkneg(ExprConstrs.mkex(staticChooseVars, chooseBxpRepl))
    ((phi,leftp) : (Expr,Boolean)) match {
      case (Varprogexpr(vl,prog), true) =>
        // Each epsilon pair (e, c) gives c conjoined with phi whose leading statement is replaced
        // by a throw of e, typed with the choose's type; with two pairs the left result has 2 + 2
        // = 4 formulas.
        val eps_elems = epslist.map(opeps => Exprfuns.mkcon(opeps._2,phi.repl_leading_stm_phi(Some(Throw0(opeps._1,choos_type)),true)))
        val new_varprogexpr1 = ExprConstrs.mkvarprogexpr(new_vl, prog.repl_leading_stm_nostep(Some(new_choos_prog1)))
        val new_varprogexpr2 = ExprConstrs.mkvarprogexpr(vl, prog.repl_leading_stm_nostep(Some(choos.prog2)))
        // mk_t_f_conjunction builds the conjunction of the body case with the renamed guard, its
        // delta and the frame condition, and of the prog2 case with the none condition and the
        // original delta.
        List(FormulaFct.mk_t_f_conjunction(List(new_varprogexpr1,new_choos_bxp,new_fulldelta,ExprConstrs.mkalw(unch_vars))),
          FormulaFct.mk_t_f_conjunction(List(new_varprogexpr2,notex_choos_bxp,fulldelta))):::eps_elems
      case (Varprogexpr(vl,prog), false) =>
        val eps_elems = epslist.map(opeps => Exprfuns.mkcon(opeps._2,phi.repl_leading_stm_phi(Some(Throw0(opeps._1,choos_type)),true)))
        val new_varprogexpr1 = ExprConstrs.mkvarprogexpr(new_vl, prog.repl_leading_stm_nostep(Some(new_choos_prog1)))
        val new_varprogexpr2 = ExprConstrs.mkvarprogexpr(vl, prog.repl_leading_stm_nostep(Some(choos.prog2)))
        // Only the body case is existentially quantified over the fresh variables; the prog2 case
        // and the epsilon cases use no fresh variables.
        val delta_elems = List(ExprConstrs.mkex(new_choos_vars, FormulaFct.mk_t_f_conjunction(List(new_varprogexpr1,
          new_choos_bxp, new_fulldelta,ExprConstrs.mkalw(unch_vars)))),
          FormulaFct.mk_t_f_conjunction(List(new_varprogexpr2, notex_choos_bxp, fulldelta)))
        // On the right all cases form one disjunction; with two epsilon pairs it has four
        // disjuncts.
        List(FormulaFct.mk_t_f_disjunction(delta_elems:::eps_elems))
      case (Rgbox0(vl,rely,guar,inv,prog,psi,excs), true) =>
        // In the rg cases an epsilon pair (e, c) becomes an implication from c to phi with a throw
        // of e as leading statement, rather than a conjunction.
        val eps_prems = epslist.map(opeps => Exprfuns.mkimp(opeps._2,phi.repl_leading_stm_phi(Some(Throw0(opeps._1,choos_type)),true)))
        val new_rgbox1 = ExprConstrs.mkrgbox(new_vl, Exprfuns.mkcon(rely,unch_vars), guar,inv, prog.repl_leading_stm_nostep(Some(new_choos_prog1)), psi, excs)
        val new_rgbox2 = ExprConstrs.mkrgbox(vl, rely,guar,inv, prog.repl_leading_stm_nostep(Some(choos.prog2)), psi, excs)
        // Each main implication is guarded by its own delta: the renamed one for the universally
        // quantified body case, the original one for the prog2 case.
        val delta_prems = List(Exprfuns.mkimp(new_fulldelta,ExprConstrs.mkall(new_choos_vars, Exprfuns.mkimp(new_choos_bxp,new_rgbox1))),
          Exprfuns.mkimp(fulldelta, Exprfuns.mkimp(notex_choos_bxp,new_rgbox2)))
        // The epsilon formulas come first and the two delta formulas follow, so the result has one
        // more formula than the two main cases per epsilon entry.
        eps_prems:::delta_prems
      case (Rgbox0(vl,rely,guar,inv,prog,psi,excs), false) =>
        val eps_prems = epslist.map(opeps => Exprfuns.mkimp(opeps._2,phi.repl_leading_stm_phi(Some(Throw0(opeps._1,choos_type)),true)))
        val new_rgbox1 = ExprConstrs.mkrgbox(new_vl, Exprfuns.mkcon(rely,unch_vars), guar,inv, prog.repl_leading_stm_nostep(Some(new_choos_prog1)), psi, excs)
        val new_rgbox2 = ExprConstrs.mkrgbox(vl, rely,guar,inv, prog.repl_leading_stm_nostep(Some(choos.prog2)), psi, excs)
        val delta_prems = List(Exprfuns.mkimp(new_fulldelta,Exprfuns.mkimp(new_choos_bxp,new_rgbox1)),
          Exprfuns.mkimp(fulldelta,Exprfuns.mkimp(notex_choos_bxp,new_rgbox2)))
        eps_prems:::delta_prems
      case (Rgdia0(vl,rely,guar,inv,run,prog,psi,excs), true) =>
        val eps_prems = epslist.map(opeps => Exprfuns.mkimp(opeps._2,phi.repl_leading_stm_phi(Some(Throw0(opeps._1,choos_type)),true)))
        val new_rgdia1 = ExprConstrs.mkrgdia(new_vl, Exprfuns.mkcon(rely,unch_vars), guar,inv,run, prog.repl_leading_stm_nostep(Some(new_choos_prog1)), psi, excs)
        val new_rgdia2 = ExprConstrs.mkrgdia(vl, rely,guar,inv, run, prog.repl_leading_stm_nostep(Some(choos.prog2)), psi, excs)
        val delta_prems = List(Exprfuns.mkimp(new_fulldelta,ExprConstrs.mkall(new_choos_vars, Exprfuns.mkimp(new_choos_bxp,new_rgdia1))),
          Exprfuns.mkimp(fulldelta,Exprfuns.mkimp(notex_choos_bxp,new_rgdia2)))
        eps_prems:::delta_prems
      case (Rgdia0(vl,rely,guar,inv,run,prog,psi,excs), false) =>
        val eps_prems = epslist.map(opeps => Exprfuns.mkimp(opeps._2,phi.repl_leading_stm_phi(Some(Throw0(opeps._1,choos_type)),true)))
        val new_rgdia1 = ExprConstrs.mkrgdia(new_vl, Exprfuns.mkcon(rely,unch_vars), guar,inv,run, prog.repl_leading_stm_nostep(Some(new_choos_prog1)), psi, excs)
        val new_rgdia2 = ExprConstrs.mkrgdia(vl, rely,guar,inv, run, prog.repl_leading_stm_nostep(Some(choos.prog2)), psi, excs)
        val delta_prems = List(Exprfuns.mkimp(new_fulldelta,Exprfuns.mkimp(new_choos_bxp,new_rgdia1)),
          Exprfuns.mkimp(fulldelta,Exprfuns.mkimp(notex_choos_bxp,new_rgdia2)))
        eps_prems:::delta_prems
      case (_,_) =>  throw new Usererror(List("unexpected formula in modify_tl_itlchoose_fun"))
    }
  }

  /**
   * The four test functions hand tl_itlchoose_pred to the generic right or left test, with or
   * without a rule argument.
   */
  def tl_itlchoose_r_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_right(tl_itlchoose_pred)(x0, x1, x2, x3)

  def tl_itlchoose_l_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_left(tl_itlchoose_pred)(x0, x1, x2, x3)

  def tl_itlchoose_r_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
    RuleGenerator.gen_test_right(tl_itlchoose_pred)(x0, x1, x2)

  def tl_itlchoose_l_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
    RuleGenerator.gen_test_left(tl_itlchoose_pred)(x0, x1, x2)

  /**
   * With definedness on, the right rule uses the delta/epsilon formulas, otherwise the plain ones;
   * both go through the nosplit right-rule generator under the same rule name.
   */
  def tl_itlchoose_r_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult =
    if (GlobalOptions.tlwithdefinedness)
      RuleGenerator.gen_r_rule_arg_nosplit("tl choose* right", modify_tl_itlchoose_fun(false) _)(x0, x1, x2, x3, x4)
    else
      RuleGenerator.gen_r_rule_arg_nosplit("tl choose* right", modify_tl_itlchoose_fun_nodelta(false) _)(x0, x1, x2, x3, x4)

  /**
   * Left counterpart: the same choice between the two modify functions, called with leftp true.
   */
  def tl_itlchoose_l_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult =
    if (GlobalOptions.tlwithdefinedness)
      RuleGenerator.gen_l_rule_arg_nosplit("tl choose* left", modify_tl_itlchoose_fun(true) _)(x0, x1, x2, x3, x4)
    else
      RuleGenerator.gen_l_rule_arg_nosplit("tl choose* left", modify_tl_itlchoose_fun_nodelta(true) _)(x0, x1, x2, x3, x4)

  /**
   * The generic right rule gets both the predicate and the argument version of the rule, which
   * already holds the definedness choice.
   */
  def tl_itlchoose_r_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_right("tl choose* right", tl_itlchoose_pred _, tl_itlchoose_r_rule_arg _)(x0, x1, x2, x3)

  def tl_itlchoose_l_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_left("tl choose* left", tl_itlchoose_pred _, tl_itlchoose_l_rule_arg _)(x0, x1, x2, x3)

  /**
   * The choose* rules need no step handling, so both update functions defer to the generic update.
   */
  def update_tl_itlchoose_r_rule(x0 : Tree, x1 : Goalinfo, x2 : Rulerestarg) : List[Goalinfo] =
    RuleGenerator.generic_update_fun(x0, x1, x2)

  def update_tl_itlchoose_l_rule(x0 : Tree, x1 : Goalinfo, x2 : Rulerestarg) : List[Goalinfo] =
    RuleGenerator.generic_update_fun(x0, x1, x2)

  /**
   * Same shape as the choose* predicate, but accepts a plain choose as leading statement.
   */
  def tl_choose_pred(phi : Expr, devinfo : Devinfo) : Boolean =
    orl({ val x = phi.leading_stm_tlphi; x.choosep && x.simplebxp.unprimedplfmap }, false)

  /**
   * Builds the plain choose formulas without definedness and wraps them as a TlRuleResult. The
   * formulas equal those of modify_tl_choose_fun_old; the difference is that they go through the
   * TLRuleGenerator path.
   */
  def modify_tl_choose_fun_nodelta(leftp : Boolean)(phi: Expr, restseq : Seq, rotginfo : Goalinfo, devinfo : Devinfo): TLRuleGenerator.TlRuleResult = {
    val choos = phi.leading_stm_tlphi
    val choos_vars = choos.choosevl
    val choos_bxp = choos.simplebxp
    val progvl = phi.vl
    // the variables of the goal are both patterns and forbidden names
    val pats = Primitive.detunion_eq(phi.vars, restseq.vars)
    val forbs = pats
    val new_choos_vars = DefNewSig.new_xov_list(choos_vars, pats, forbs, true)
    val new_choos_fvars = new_choos_vars.filter(_.flexiblep)
    // Putting Skip before prog2 and before the renamed body lets the resulting program take one
    // step first, which is the difference from the choose* formulas.
    val skipchoosprog2 = Comp(Skip, choos.prog2)
    // Renaming happens inside the varprogexpr wrapper, and only then is the result placed after
    // Skip; the Skip itself has no variables to rename.
    val new_skipchoos_prog1 = Comp(Skip, ExprConstrs.mkvarprogexpr(progvl, choos.prog).replace(choos_vars, new_choos_vars, true).prog)
    val new_choos_bxp = choos_bxp.replace(choos_vars, new_choos_vars, true)
    val unch_vars = FormulaFct.mk_conjunction(new_choos_fvars.map(v => FormulaPattern.Eq(ExprConstrs.mkprime(v), ExprConstrs.mkdprime(v))))
    val new_vl = Primitive.detunion_eq(progvl, new_choos_fvars)
    val staticChooseVars = Variables.get_new_static_vars_if_needed(choos_vars, choos_vars, forbs, devinfo)
    val chooseBxpRepl = choos_bxp.repl(choos_vars, staticChooseVars, true)
    // no value satisfies the choose guard
    val notex_choos_bxp = Exprfuns.mkneg(ExprConstrs.mkex(staticChooseVars, chooseBxpRepl))
    val prem_list = ((phi, leftp): (Expr, Boolean)) match {
      case (Varprogexpr(vl, prog), true) =>
        val new_varprogexpr1 = ExprConstrs.mkvarprogexpr(new_vl, prog.repl_leading_stm_nostep(Some(new_skipchoos_prog1)))
        val new_varprogexpr2 = ExprConstrs.mkvarprogexpr(vl, prog.repl_leading_stm_nostep(Some(skipchoosprog2)))
        List(Exprfuns.mkcon(new_varprogexpr1, Exprfuns.mkcon(new_choos_bxp, ExprConstrs.mkalw(unch_vars))),
          Exprfuns.mkcon(new_varprogexpr2, notex_choos_bxp))
      case (Varprogexpr(vl, prog), false) =>
        val new_varprogexpr1 = ExprConstrs.mkvarprogexpr(new_vl, prog.repl_leading_stm_nostep(Some(new_skipchoos_prog1)))
        val new_varprogexpr2 = ExprConstrs.mkvarprogexpr(vl, prog.repl_leading_stm_nostep(Some(skipchoosprog2)))
        List(Exprfuns.mkdis(ExprConstrs.mkex(new_choos_vars, Exprfuns.mkcon(new_varprogexpr1, Exprfuns.mkcon(new_choos_bxp, ExprConstrs.mkalw(unch_vars)))),
          Exprfuns.mkcon(new_varprogexpr2, notex_choos_bxp)))
      case (Rgbox0(vl, rely, guar, inv, prog, psi, excs), true) =>
        val new_rgbox1 = ExprConstrs.mkrgbox(new_vl, Exprfuns.mkcon(rely, unch_vars), guar, inv, prog.repl_leading_stm_nostep(Some(new_skipchoos_prog1)), psi, excs)
        val new_rgbox2 = ExprConstrs.mkrgbox(vl, rely, guar, inv, prog.repl_leading_stm_nostep(Some(skipchoosprog2)), psi, excs)
        List(ExprConstrs.mkall(new_choos_vars, Exprfuns.mkimp(new_choos_bxp, new_rgbox1)),
          Exprfuns.mkimp(notex_choos_bxp, new_rgbox2))
      case (Rgbox0(vl, rely, guar, inv, prog, psi, excs), false) =>
        val new_rgbox1 = ExprConstrs.mkrgbox(new_vl, Exprfuns.mkcon(rely, unch_vars), guar, inv, prog.repl_leading_stm_nostep(Some(new_skipchoos_prog1)), psi, excs)
        val new_rgbox2 = ExprConstrs.mkrgbox(vl, rely, guar, inv, prog.repl_leading_stm_nostep(Some(skipchoosprog2)), psi, excs)
        List(Exprfuns.mkimp(new_choos_bxp, new_rgbox1), Exprfuns.mkimp(notex_choos_bxp, new_rgbox2))
      case (Rgdia0(vl, rely, guar, inv, run, prog, psi, excs), true) =>
        val new_rgdia1 = ExprConstrs.mkrgdia(new_vl, Exprfuns.mkcon(rely, unch_vars), guar, inv, run, prog.repl_leading_stm_nostep(Some(new_skipchoos_prog1)), psi, excs)
        val new_rgdia2 = ExprConstrs.mkrgdia(vl, rely, guar, inv, run, prog.repl_leading_stm_nostep(Some(skipchoosprog2)), psi, excs)
        List(ExprConstrs.mkall(new_choos_vars, Exprfuns.mkimp(new_choos_bxp, new_rgdia1)),
          Exprfuns.mkimp(notex_choos_bxp, new_rgdia2))
      case (Rgdia0(vl, rely, guar, inv, run, prog, psi, excs), false) =>
        val new_rgdia1 = ExprConstrs.mkrgdia(new_vl, Exprfuns.mkcon(rely, unch_vars), guar, inv, run, prog.repl_leading_stm_nostep(Some(new_skipchoos_prog1)), psi, excs)
        val new_rgdia2 = ExprConstrs.mkrgdia(vl, rely, guar, inv, run, prog.repl_leading_stm_nostep(Some(skipchoosprog2)), psi, excs)
        List(Exprfuns.mkimp(new_choos_bxp, new_rgdia1), Exprfuns.mkimp(notex_choos_bxp, new_rgdia2))
      case (_, _) => throw new Usererror(List("unexpected formula in modify_tl_choose_fun"))
    }
    // Every formula becomes a TLPremise with flags true and false, and the two other lists of the
    // result stay empty.
    TLRuleGenerator.TlRuleResult(prem_list.map(expr => TLPremise(expr, true, false)), List(), List())
  }


  /**
   * Definedness variant of the plain choose rule. It returns TLPremise values, so it can set the
   * flags per formula: epsilon premises in the rg cases get false as first flag and the main
   * premises true. The right-side rg cases model the Skip step explicitly instead of prefixing it.
   */
  def modify_tl_choose_fun(leftp: Boolean)(phi: Expr, restseq: Seq, rotginfo : Goalinfo, devinfo: Devinfo): TLRuleGenerator.TlRuleResult = {
    val choos = phi.leading_stm_tlphi
    val chooseType = choos.typ
    val choos_vars = choos.choosevl
    val choos_bxp = choos.simplebxp
    val progvl = phi.vl
    // the variables of the goal are both patterns and forbidden names
    val pats = Primitive.detunion_eq(phi.vars, restseq.vars)
    val forbs = pats
    val new_choos_vars = DefNewSig.new_xov_list(choos_vars, pats, forbs, true)
    val new_choos_fvars = new_choos_vars.filter(_.flexiblep)
    val skipchoosprog2 = Comp(Skip, choos.prog2)
    val new_skipchoos_prog1 = Comp(Skip, ExprConstrs.mkvarprogexpr(progvl, choos.prog).replace(choos_vars, new_choos_vars, true).prog)
    val new_choos_bxp = choos_bxp.replace(choos_vars, new_choos_vars, true)
    val (fulldelta, epslist) = choos_bxp.deltaEpsilon()
    val new_fulldelta = new_choos_bxp.deltaEpsilon()._1
    val unch_vars = FormulaFct.mk_conjunction(new_choos_fvars.map(v => FormulaPattern.Eq(ExprConstrs.mkprime(v), ExprConstrs.mkdprime(v))))
    val new_vl = Primitive.detunion_eq(progvl, new_choos_fvars)
    val staticChooseVars = Variables.get_new_static_vars_if_needed(choos_vars, choos_vars, forbs, devinfo)
    val chooseBxpRepl = choos_bxp.repl(choos_vars, staticChooseVars, true)
    // no value satisfies the choose guard
    val notex_choos_bxp = Exprfuns.mkneg(ExprConstrs.mkex(staticChooseVars, chooseBxpRepl))
    // Each case yields a list of TLPremise values; the name records the formula and its two flags.
    val prem_step_dropmain_list = ((phi, leftp): (Expr, Boolean)) match {
      case (Varprogexpr(vl, prog), true) =>
        // In the Varprogexpr cases the throw also comes after a Skip, just like the two main
        // continuations.
        val eps_elems = epslist.map(opeps => Exprfuns.mkcon(opeps._2, phi.repl_leading_stm_phi(Some(ProgConstrs.mkcomp(Skip, Throw0(opeps._1, chooseType))), true)))
        val new_varprogexpr1 = ExprConstrs.mkvarprogexpr(new_vl, prog.repl_leading_stm_nostep(Some(new_skipchoos_prog1)))
        val new_varprogexpr2 = ExprConstrs.mkvarprogexpr(vl, prog.repl_leading_stm_nostep(Some(skipchoosprog2)))
        (List(FormulaFct.mk_t_f_conjunction(List(new_varprogexpr1, new_choos_bxp, new_fulldelta, ExprConstrs.mkalw(unch_vars))),
          FormulaFct.mk_t_f_conjunction(List(new_varprogexpr2, notex_choos_bxp, fulldelta))) ::: eps_elems).map(TLPremise(_, true, false))
      case (Varprogexpr(vl, prog), false) =>
        val eps_elems = epslist.map(opeps => Exprfuns.mkcon(opeps._2, phi.repl_leading_stm_phi(Some(ProgConstrs.mkcomp(Skip, Throw0(opeps._1, chooseType))), true)))
        val new_varprogexpr1 = ExprConstrs.mkvarprogexpr(new_vl, prog.repl_leading_stm_nostep(Some(new_skipchoos_prog1)))
        val new_varprogexpr2 = ExprConstrs.mkvarprogexpr(vl, prog.repl_leading_stm_nostep(Some(skipchoosprog2)))
        val delta_elems = List(ExprConstrs.mkex(new_choos_vars, FormulaFct.mk_t_f_conjunction(List(new_varprogexpr1,
          new_choos_bxp, new_fulldelta, ExprConstrs.mkalw(unch_vars)))),
          FormulaFct.mk_t_f_conjunction(List(new_varprogexpr2, notex_choos_bxp, fulldelta)))
        // The right Varprogexpr case is a single premise: the disjunction of the quantified body
        // case, the prog2 case and every epsilon case.
        List(TLPremise(FormulaFct.mk_t_f_disjunction(delta_elems ::: eps_elems), true, false))
      case (Rgbox0(vl, rely, guar, inv, prog, psi, excs), true) =>
        // In the rg cases the throw is not preceded by Skip, and these premises carry false as
        // first flag, unlike the delta premises that follow.
        val eps_prems = epslist.map(opeps => TLPremise(Exprfuns.mkimp(opeps._2, phi.repl_leading_stm_phi(Some(Throw0(opeps._1, chooseType)), true)), false, false))
        val new_skiprgbox1 = ExprConstrs.mkrgbox(new_vl, Exprfuns.mkcon(rely, unch_vars), guar, inv, prog.repl_leading_stm_nostep(Some(new_skipchoos_prog1)), psi, excs)
        val new_skiprgbox2 = ExprConstrs.mkrgbox(vl, rely, guar, inv, prog.repl_leading_stm_nostep(Some(skipchoosprog2)), psi, excs)
        val delta_prems = List(Exprfuns.mkimp(new_fulldelta, ExprConstrs.mkall(new_choos_vars, Exprfuns.mkimp(new_choos_bxp, new_skiprgbox1))),
          Exprfuns.mkimp(fulldelta, Exprfuns.mkimp(notex_choos_bxp, new_skiprgbox2)))
        eps_prems ::: delta_prems.map(TLPremise(_, true, false))
      // For an rgbox on the right the choose step is written out by hand: the continuations use
      // the body and prog2 without Skip, and the step conditions and a strong next are stated
      // directly.
      case (Rgbox0(vl, rely, guar, inv, prog, psi, excs), false) =>
        val eps_prems = epslist.map(opeps => TLPremise(Exprfuns.mkimp(opeps._2, phi.repl_leading_stm_phi(Some(Throw0(opeps._1, chooseType)), true)), false, false))
        // The body is renamed again here without a Skip, since this case builds its own step
        // formula instead.
        val new_choos_prog1 = ExprConstrs.mkvarprogexpr(progvl, choos.prog).replace(choos_vars, new_choos_vars, true).prog
        val new_rgbox1 = ExprConstrs.mkrgbox(new_vl, Exprfuns.mkcon(rely, unch_vars), guar, inv, prog.repl_leading_stm_nostep(Some(new_choos_prog1)), psi, excs)
        val new_rgbox2 = ExprConstrs.mkrgbox(vl, rely, guar, inv, prog.repl_leading_stm_nostep(Some(choos.prog2)), psi, excs)
        // The full rely and guarantee of the new boxes are used to describe the single step;
        // extguar from the body box is used in both step formulas.
        val extrely1 = new_rgbox1.fullrely
        val extguar = new_rgbox1.fullguar
        val extrely2 = new_rgbox2.fullrely
        // Step condition for the body case: not the last step, not blocked, and the primed
        // equalities made by mkprimedeqs over the extended variable list; nblveq2 is the same over
        // the original list.
        val nblveq1 = Exprfuns.mkcon(Exprfuns.mkneg(Laststep), Exprfuns.mkcon(Exprfuns.mkneg(Blocked), mkprimedeqs(new_vl)))
        val nblveq2 = Exprfuns.mkcon(Exprfuns.mkneg(Laststep), Exprfuns.mkcon(Exprfuns.mkneg(Blocked), mkprimedeqs(vl)))
        // A skip step is the step condition together with the full guarantee and full rely.
        val skipphi1 = Exprfuns.mkcon(nblveq1, Exprfuns.mkcon(extguar, extrely1))
        val skipphi2 = Exprfuns.mkcon(nblveq2, Exprfuns.mkcon(extguar, extrely2))
        // Three premises: with the original delta, the step condition must imply the box's
        // guarantee guar; with the renamed delta, guard plus skip step implies the body box at the
        // strong next state; with the original delta, no guard value plus skip step implies the
        // prog2 box at the strong next state.
        val delta_prems = List(Exprfuns.mkimp(fulldelta, Exprfuns.mkimp(nblveq2, guar)),
          Exprfuns.mkimp(new_fulldelta, Exprfuns.mkimp(Exprfuns.mkcon(new_choos_bxp, skipphi1), Snx(new_rgbox1))),
          Exprfuns.mkimp(fulldelta, Exprfuns.mkimp(Exprfuns.mkcon(notex_choos_bxp, skipphi2), Snx(new_rgbox2))))
        // As in the other rg cases, the epsilon premises come before the delta premises.
        eps_prems ::: delta_prems.map(TLPremise(_, true, false))
      // Left rgdia mirrors the left rgbox case: Skip-prefixed continuations, a quantified body
      // case and no explicit step formula.
      case (Rgdia0(vl, rely, guar, inv, run, prog, psi, excs), true) =>
        val eps_prems = epslist.map(opeps => TLPremise(Exprfuns.mkimp(opeps._2, phi.repl_leading_stm_phi(Some(Throw0(opeps._1, chooseType)), true)),false, false))
        val new_skiprgdia1 = ExprConstrs.mkrgdia(new_vl, Exprfuns.mkcon(rely, unch_vars), guar, inv, run, prog.repl_leading_stm_nostep(Some(new_skipchoos_prog1)), psi, excs)
        val new_skiprgdia2 = ExprConstrs.mkrgdia(vl, rely, guar, inv, run, prog.repl_leading_stm_nostep(Some(skipchoosprog2)), psi, excs)
        val delta_prems = List(Exprfuns.mkimp(new_fulldelta, ExprConstrs.mkall(new_choos_vars, Exprfuns.mkimp(new_choos_bxp, new_skiprgdia1))),
          Exprfuns.mkimp(fulldelta, Exprfuns.mkimp(notex_choos_bxp, new_skiprgdia2)))
        eps_prems ::: delta_prems.map(TLPremise(_, true, false))
      // Right rgdia follows the right rgbox case, writing out the step and using a strong next of
      // the new rgdia formulas.
      case (Rgdia0(vl, rely, guar, inv, run, prog, psi, excs), false) =>
        val eps_prems = epslist.map(opeps => TLPremise(Exprfuns.mkimp(opeps._2, phi.repl_leading_stm_phi(Some(Throw0(opeps._1, chooseType)), true)),false, false))
        val new_choos_prog1 = ExprConstrs.mkvarprogexpr(progvl, choos.prog).replace(choos_vars, new_choos_vars, true).prog
        val new_rgdia1 = ExprConstrs.mkrgdia(new_vl, Exprfuns.mkcon(rely, unch_vars), guar, inv, run, prog.repl_leading_stm_nostep(Some(new_choos_prog1)), psi, excs)
        val new_rgdia2 = ExprConstrs.mkrgdia(vl, rely, guar, inv, run, prog.repl_leading_stm_nostep(Some(choos.prog2)), psi, excs)
        val extrely1 = new_rgdia1.fullrely
        val extguar = new_rgdia1.fullguar
        val extrely2 = new_rgdia2.fullrely
        val nblveq1 = Exprfuns.mkcon(Exprfuns.mkneg(Laststep), Exprfuns.mkcon(Exprfuns.mkneg(Blocked), mkprimedeqs(new_vl)))
        val nblveq2 = Exprfuns.mkcon(Exprfuns.mkneg(Laststep), Exprfuns.mkcon(Exprfuns.mkneg(Blocked), mkprimedeqs(vl)))
        val skipphi1 = Exprfuns.mkcon(nblveq1, Exprfuns.mkcon(extguar, extrely1))
        val skipphi2 = Exprfuns.mkcon(nblveq2, Exprfuns.mkcon(extguar, extrely2))
        val delta_prems = List(Exprfuns.mkimp(fulldelta, Exprfuns.mkimp(nblveq2, guar)),
          Exprfuns.mkimp(new_fulldelta, Exprfuns.mkimp(Exprfuns.mkcon(new_choos_bxp, skipphi1), Snx(new_rgdia1))),
          Exprfuns.mkimp(fulldelta, Exprfuns.mkimp(Exprfuns.mkcon(notex_choos_bxp, skipphi2), Snx(new_rgdia2))))
        eps_prems ::: delta_prems.map(TLPremise(_, true, false))
      case (_, _) => throw new Usererror(List("unexpected formula in modify_tl_choose_fun"))
    }
    // Only the premise list is filled; the other two lists of the TlRuleResult are empty.
    TLRuleGenerator.TlRuleResult(prem_step_dropmain_list, List(), List())
  }

    // Gives the plain choose formulas without definedness as a bare list; only the right rule
    // without definedness uses it, through RuleGenerator rather than TLRuleGenerator.
    def modify_tl_choose_fun_old(leftp : Boolean)(phi: Expr, restseq : Seq, devinfo : Devinfo) : List[Expr] = {
    val choos = phi.leading_stm_tlphi
    val choos_vars = choos.choosevl
    val choos_bxp = choos.simplebxp
    val progvl = phi.vl
    // the variables of the goal are both patterns and forbidden names
    val pats = Primitive.detunion_eq(phi.vars, restseq.vars)
    val forbs = pats
    val new_choos_vars = DefNewSig.new_xov_list(choos_vars, pats, forbs, true)
    val new_choos_fvars = new_choos_vars.filter(_.flexiblep)
    val skipchoosprog2 = Comp(Skip, choos.prog2)
    val new_skipchoos_prog1 = Comp(Skip, ExprConstrs.mkvarprogexpr(progvl,choos.prog).replace(choos_vars,new_choos_vars,true).prog)
    val new_choos_bxp = choos_bxp.replace(choos_vars,new_choos_vars, true)
    val unch_vars = FormulaFct.mk_conjunction(new_choos_fvars.map(v => FormulaPattern.Eq(ExprConstrs.mkprime(v),ExprConstrs.mkdprime(v))))
    val new_vl = Primitive.detunion_eq(progvl, new_choos_fvars)
    val staticChooseVars = Variables.get_new_static_vars_if_needed(choos_vars,choos_vars,forbs,devinfo)
    val chooseBxpRepl = choos_bxp.repl(choos_vars, staticChooseVars, true)
    // no value satisfies the choose guard
    val notex_choos_bxp = Exprfuns.mkneg(ExprConstrs.mkex(staticChooseVars, chooseBxpRepl))
    ((phi,leftp) : (Expr,Boolean)) match {
      case (Varprogexpr(vl,prog), true) =>
        val new_varprogexpr1 = ExprConstrs.mkvarprogexpr(new_vl, prog.repl_leading_stm_nostep(Some(new_skipchoos_prog1)))
        val new_varprogexpr2 = ExprConstrs.mkvarprogexpr(vl, prog.repl_leading_stm_nostep(Some(skipchoosprog2)))
        List(Exprfuns.mkcon(new_varprogexpr1, Exprfuns.mkcon(new_choos_bxp,ExprConstrs.mkalw(unch_vars))),
          Exprfuns.mkcon(new_varprogexpr2, notex_choos_bxp))
      case (Varprogexpr(vl,prog), false) =>
        val new_varprogexpr1 = ExprConstrs.mkvarprogexpr(new_vl, prog.repl_leading_stm_nostep(Some(new_skipchoos_prog1)))
        val new_varprogexpr2 = ExprConstrs.mkvarprogexpr(vl, prog.repl_leading_stm_nostep(Some(skipchoosprog2)))
        List(Exprfuns.mkdis(ExprConstrs.mkex(new_choos_vars, Exprfuns.mkcon(new_varprogexpr1, Exprfuns.mkcon(new_choos_bxp,ExprConstrs.mkalw(unch_vars)))),
          Exprfuns.mkcon(new_varprogexpr2, notex_choos_bxp)))
      case (Rgbox0(vl,rely,guar,inv,prog,psi,excs), true) =>
        val new_rgbox1 = ExprConstrs.mkrgbox(new_vl, Exprfuns.mkcon(rely,unch_vars), guar,inv, prog.repl_leading_stm_nostep(Some(new_skipchoos_prog1)), psi, excs)
        val new_rgbox2 = ExprConstrs.mkrgbox(vl, rely,guar,inv, prog.repl_leading_stm_nostep(Some(skipchoosprog2)), psi, excs)
        List(ExprConstrs.mkall(new_choos_vars, Exprfuns.mkimp(new_choos_bxp,new_rgbox1)),
        Exprfuns.mkimp(notex_choos_bxp,new_rgbox2))
      case (Rgbox0(vl,rely,guar,inv,prog,psi,excs), false) =>
        val new_rgbox1 = ExprConstrs.mkrgbox(new_vl, Exprfuns.mkcon(rely,unch_vars), guar,inv, prog.repl_leading_stm_nostep(Some(new_skipchoos_prog1)), psi, excs)
        val new_rgbox2 = ExprConstrs.mkrgbox(vl, rely,guar,inv, prog.repl_leading_stm_nostep(Some(skipchoosprog2)), psi, excs)
        List(Exprfuns.mkimp(new_choos_bxp,new_rgbox1), Exprfuns.mkimp(notex_choos_bxp,new_rgbox2))
      case (Rgdia0(vl,rely,guar,inv,run,prog,psi,excs), true) =>
        val new_rgdia1 = ExprConstrs.mkrgdia(new_vl, Exprfuns.mkcon(rely,unch_vars), guar,inv,run, prog.repl_leading_stm_nostep(Some(new_skipchoos_prog1)), psi, excs)
        val new_rgdia2 = ExprConstrs.mkrgdia(vl, rely,guar,inv, run, prog.repl_leading_stm_nostep(Some(skipchoosprog2)), psi, excs)
        List(ExprConstrs.mkall(new_choos_vars, Exprfuns.mkimp(new_choos_bxp,new_rgdia1)),
          Exprfuns.mkimp(notex_choos_bxp,new_rgdia2))
      case (Rgdia0(vl,rely,guar,inv,run,prog,psi,excs), false) =>
        val new_rgdia1 = ExprConstrs.mkrgdia(new_vl, Exprfuns.mkcon(rely,unch_vars), guar,inv,run, prog.repl_leading_stm_nostep(Some(new_skipchoos_prog1)), psi, excs)
        val new_rgdia2 = ExprConstrs.mkrgdia(vl, rely,guar,inv, run, prog.repl_leading_stm_nostep(Some(skipchoosprog2)), psi, excs)
        List(Exprfuns.mkimp(new_choos_bxp,new_rgdia1), Exprfuns.mkimp(notex_choos_bxp,new_rgdia2))
      case (_,_) =>  throw new Usererror(List("unexpected formula in modify_tl_choose_fun"))
    }
  }

  /**
   * The four test functions hand tl_choose_pred to the generic right or left tests.
   */
  def tl_choose_r_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_right(tl_choose_pred)(x0, x1, x2, x3)

  def tl_choose_l_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_left(tl_choose_pred)(x0, x1, x2, x3)

  def tl_choose_r_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
    RuleGenerator.gen_test_right(tl_choose_pred)(x0, x1, x2)

  def tl_choose_l_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
    RuleGenerator.gen_test_left(tl_choose_pred)(x0, x1, x2)

  /**
   * With definedness on, the right rule runs through TLRuleGenerator with the TlRuleResult
   * builder. Otherwise it runs through the nosplit right-rule generator with the list-returning
   * old builder.
   */
  def tl_choose_r_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult =
    if (GlobalOptions.tlwithdefinedness)
      TLRuleGenerator.gen_tlrule_arg("tl choose right", modify_tl_choose_fun(false) _, true)(x0, x1, x2, x3, x4)
    else
      RuleGenerator.gen_r_rule_arg_nosplit("tl choose right", modify_tl_choose_fun_old(false) _)(x0, x1, x2, x3, x4)

  /**
   * The left rule always runs through TLRuleGenerator; only the modify function changes with the
   * definedness option.
   */
  def tl_choose_l_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult =
    if (GlobalOptions.tlwithdefinedness)
    TLRuleGenerator.gen_tlrule_arg("tl choose left", modify_tl_choose_fun(true) _, true)(x0, x1, x2, x3, x4)
    else
      TLRuleGenerator.gen_tlrule_arg("tl choose left", modify_tl_choose_fun_nodelta(true) _, true)(x0, x1, x2, x3, x4)

  /**
   * Both rule entries pass the predicate and the matching argument function to the generic right
   * or left rule.
   */
  def tl_choose_r_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_right("tl choose right", tl_choose_pred _, tl_choose_r_rule_arg _)(x0, x1, x2, x3)

  def tl_choose_l_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_left("tl choose left", tl_choose_pred _, tl_choose_l_rule_arg _)(x0, x1, x2, x3)

  /**
   * The update must match how the right rule was built: the step-aware update goes with the
   * TLRuleGenerator path under definedness, and the generic one with the RuleGenerator path
   * otherwise.
   */
  def update_tl_choose_r_rule(x0 : Tree, x1 : Goalinfo, x2 : Rulerestarg) : List[Goalinfo] =
    if (GlobalOptions.tlwithdefinedness)
      TLRuleGenerator.generic_update_fun_with_step(x0, x1, x2)
    else RuleGenerator.generic_update_fun(x0, x1, x2)

  /**
   * The left rule always uses TLRuleGenerator, so its update is always the step-aware one.
   */
  def update_tl_choose_l_rule(x0 : Tree, x1 : Goalinfo, x2 : Rulerestarg) : List[Goalinfo] =
    TLRuleGenerator.generic_update_fun_with_step(x0, x1, x2)

}//end of object ChooseRule
