/*
 * Dynamic-logic proof steps over Tlseq proof states, each built from a parsed pattern formula.
 * Each equivalence becomes a rule record via primr_mlem or primr_pmlem; the pmlem form adds a side
 * function that computes extra pattern bindings. Each record is then exposed twice: as a Tlrule
 * whose single option defers the rewrite in a thunk, and as a _fun that tests and applies at once.
 * The box, sdia and dia lemmas instead wrap another rule: they move the state down with
 * prims_downfun, run the rule there, and lift each result back with prims_upfun. The lists at the
 * end group these rules and functions, paired with hash values, for the strategy code.
 */
package kiv.tl

import kiv.expr.{Expr, FormulaFct, Xov}
import kiv.expr.Exprfuns._
import kiv.mvmatch.PatPair
import kiv.mvmatch.PatPair.toPatPair
import kiv.parser.Parse
import kiv.printer.Prettyprint.xformat
import kiv.prog._
import kiv.tl.Param.{mksparam, mksparam_app, mksparam_state}
import kiv.signature.DefNewSig
import kiv.signature.GlobalSig._
import kiv.util._
import kiv.util.Basicfuns._
import kiv.util.Hashval.{hashval_box, hashval_dia, hashval_sdia}
import kiv.tl.OperatorFct._
import kiv.tl.Genrule._
import kiv.tl.StrategyFct._

object DL { 

  /**
   * Monotonicity pattern: if Phi1 implies Phi2 under no assumptions, then [alpha] Phi1 implies
   * [alpha] Phi2 under the same $Env.
   */
  private val parsedvalue_dl_box_lem = Parse.parse_patexpr(" \\A \\G ((true -> $Phi1) -> (true -> $Phi2))\n" +
                          "              -> (($Env -> [ $alpha ] $Phi1) -> ($Env -> [ $alpha ] $Phi2))")
  val dl_box_lem0 = primsublem("dl box lem", parsedvalue_dl_box_lem)
  /**
   * Strategy keyed by hashval_box that wraps any rule: it descends with prims_downfun, applies the
   * rule to the resulting downstate, and lifts every result back.
   */
  val dl_box_lem = new Strategy(hashval_box,
  (rule : Tlrule[Tlseq,Tlseq]) => r_make("", (state : Tlstate[Tlseq]) => {
    // prims_downfun must run first, because the mt it returns is needed later by prims_upfun
    // together with the original state.
    val (downstate,mt) = dl_box_lem0.prims_downfun(state)
    val opts = rule.r_func(downstate)
    // An empty option list throws fail, so the wrapped strategy counts as not applicable instead
    // of producing no children.
    if (opts.isEmpty) throw fail
    // Each option keeps its name; only when its thunk is forced is the child state built and
    // lifted, so lifting work is spent only on chosen options.
    opts.map((opt:TlChild[Tlseq]) => (opt._1, () => {
      val rulestate = opt._2()
      dl_box_lem0.prims_upfun(state,mt,rulestate)
    }))
  }, hashval_box))
  /**
   * Eager version of dl_box_lem: applies a state function in place of a rule, with the same down,
   * apply, up order and no option list.
   */
  def dl_box_lem_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) = (state : Tlstate[Tlseq]) => {
    val (downstate,mt) = dl_box_lem0.prims_downfun(state)
    val rulestate = ruf(downstate)
    dl_box_lem0.prims_upfun(state,mt,rulestate)
  }

  private val parsedvalue_dl_sdia_lem = Parse.parse_patexpr(" \\A \\G ((true -> $Phi1) -> (true -> $Phi2))\n" +
                        "              -> (($Env -> \\<| $alpha \\|> $Phi1) -> ($Env -> \\<| $alpha \\|> $Phi2))")
  val dl_sdia_lem0 = primsublem("dl sdia lem", parsedvalue_dl_sdia_lem)
  /**
   * Same shape as dl_box_lem, for the \<| \|> modality matched by parsedvalue_dl_sdia_lem and
   * keyed by hashval_sdia.
   */
  val dl_sdia_lem = new Strategy(hashval_sdia,
    (rule : Tlrule[Tlseq,Tlseq]) => r_make("", (state : Tlstate[Tlseq]) => {
      val (downstate,mt) = dl_sdia_lem0.prims_downfun(state)
      val opts = rule.r_func(downstate)
      if (opts.isEmpty) throw fail
      opts.map((opt: TlChild[Tlseq]) => (opt._1, () => {
        val rulestate = opt._2()
        dl_sdia_lem0.prims_upfun(state,mt,rulestate)
      }))
    }, hashval_sdia))
  def dl_sdia_lem_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) = (state : Tlstate[Tlseq]) => {
    val (downstate,mt) = dl_sdia_lem0.prims_downfun(state)
    val rulestate = ruf(downstate)
    dl_sdia_lem0.prims_upfun(state,mt,rulestate)
  }

  private val parsedvalue_dl_dia_lem = Parse.parse_patexpr("   \\A \\G ((true -> $Phi1) -> (true -> $Phi2))\n" +
                        "              -> (($Env -> \\< $alpha \\> $Phi1) -> ($Env -> \\< $alpha \\> $Phi2))")
  val dl_dia_lem0 = primsublem("dl dia lem", parsedvalue_dl_dia_lem)
  /**
   * Same shape as dl_box_lem, for the \< \> modality; this one is the lemma registered in dl_lems
   * and dl_lem_funs below.
   */
  val dl_dia_lem = new Strategy(hashval_dia,
  (rule : Tlrule[Tlseq,Tlseq]) => r_make("", (state : Tlstate[Tlseq]) => {
    val (downstate,mt) = dl_dia_lem0.prims_downfun(state)
    val opts = rule.r_func(downstate)
    if (opts.isEmpty) throw fail
    opts.map((opt: TlChild[Tlseq]) => (opt._1, () => {
      val rulestate = opt._2()
      dl_dia_lem0.prims_upfun(state,mt,rulestate)
    }))
  }, hashval_dia))
  def dl_dia_lem_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) = (state : Tlstate[Tlseq]) => {
    val (downstate,mt) = dl_dia_lem0.prims_downfun(state)
    val rulestate = ruf(downstate)
    dl_dia_lem0.prims_upfun(state,mt,rulestate)
  }
  
  /**
   * The dia lemma strategy applied below path prefix List(1) of the state, not at the top.
   */
  val dl_dia_ctxtlem = s_path_prefix(List(1), dl_dia_lem)   
  val dl_dia_ctxtprimlem = prims_path_prefix(List(1), dl_dia_lem0)
  def dl_dia_ctxtlem_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) = {
    // pstrat is the same prefixed sublemma as dl_dia_ctxtprimlem, rebuilt on each call of
    // dl_dia_ctxtlem_fun.
    val pstrat = prims_path_prefix(List(1), dl_dia_lem0)
    (state : Tlstate[Tlseq]) => {
      val (downstate,mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state,mt,rulestate)
    }
  }
  
  private val parsedvalue_dl_dia_comp = Parse.parse_patexpr("\\< $alpha; $beta \\> $phi <-> \\< $alpha \\> \\< $beta \\> $phi")
  val dl_dia_comp0 = primr_mlem("dl dia comp", parsedvalue_dl_dia_comp)
  /**
   * testfunc runs as soon as the rule is tried, so a state that does not match throws before any
   * option exists; only appfunc is deferred into the thunk.
   */
  val dl_dia_comp = new Tlrule(dl_dia_comp0.primr_hash, dl_dia_comp0.primr_name,(state: Tlstate[Tlseq]) => {
    val rulearg = dl_dia_comp0.primr_testfunc(state)
    List((dl_dia_comp0.primr_name, () => dl_dia_comp0.primr_appfunc(state, rulearg)))
  })
  def dl_dia_comp_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = dl_dia_comp0.primr_testfunc(state)
    dl_dia_comp0.primr_appfunc(state,rulearg)
  }
  
  /**
   * Side function for the three split rules. It replaces each variable that alpha assigns with a
   * fresh static variable and returns the triple bound to (vl1, psi) and chi.
   */
  def dl_split_app[A](fut : List[Xov], alpha : Prog, phi : Expr, state : Tlstate[A]) : Tlstate[((List[Xov],Expr),Expr)] = {
    val devinfo = state.st_devinfo
    val asgvs = alpha.asgvars
    // Assignments to flexible variables are rejected with a Typeerror, not with fail, so the
    // caller sees an error instead of a non-applicable rule.
    if (asgvs.exists(_.flexiblep))
      throw Typeerror(List(xformat("DL program ~A contains assignments to flexible variables ~A in dl_split_app", alpha, asgvs.filter(_.flexiblep))))
    // New variables must avoid both the assigned variables and every variable of phi, so the
    // renamed phi cannot capture or clash.
    val forbs = asgvs ::: phi.allvars
    val newstats = kiv.expr.Variables.get_new_static_vars_if_needed(asgvs,state.st_vars,forbs,devinfo)
    // Example: if alpha assigns x and y and the fresh statics are v1 and v2, Map2 pairs them in
    // order, psi is x = v1 and y = v2, and chi is phi with v1 and v2 put in for x and y.
    val psi = FormulaFct.mk_conjunction(Primitive.Map2(mkeq, asgvs, newstats))
    val chi = phi.replace(asgvs,newstats,true)
    state.setSt_obj((((newstats,psi),chi)))
  }
  /**
   * Test half of the split rules. It only checks applicability and returns the work of
   * dl_split_app as a thunk for later.
   */
  def dl_split_tst(state : Tlstate[(Prog,Expr)]) : (() => Tlstate[((List[Xov],Expr),Expr)]) = state.st_obj match {
    case (alpha,phi) => {
      val fut = phi.futurevars
      // not applicable if the postcondition has no future variables
      if (fut.isEmpty) throw fail
      () => dl_split_app(fut, alpha, phi, state)
    }
  }
  
  private val parsedvalue_dl_dia_split = Parse.parse_patexpr("\\< $alpha \\> $phi <-> ex $vl1. \\< $alpha \\> $psi and $chi")
  val dl_dia_split0 = primr_pmlem("dl dia split", parsedvalue_dl_dia_split,
      mksparam_state((alphamv, phimv), (PatPair(vl1mv, psimv),chimv), dl_split_tst))
  val dl_dia_split = new Tlrule(dl_dia_split0.primr_hash, dl_dia_split0.primr_name,(state: Tlstate[Tlseq]) => {
    val rulearg = dl_dia_split0.primr_testfunc(state)
    List((dl_dia_split0.primr_name, () => dl_dia_split0.primr_appfunc(state, rulearg)))
  })
  def dl_dia_split_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = dl_dia_split0.primr_testfunc(state)
    dl_dia_split0.primr_appfunc(state,rulearg)
  }
  
  private val parsedvalue_dl_box_split = Parse.parse_patexpr("[ $alpha ] $phi <-> all $vl1. [ $alpha ] $psi -> $chi")
  val dl_box_split0 = primr_pmlem("dl box asg", parsedvalue_dl_box_split,
      mksparam_state((alphamv, phimv), (PatPair(vl1mv, psimv),chimv), dl_split_tst))
  val dl_box_split = new Tlrule(dl_box_split0.primr_hash, dl_box_split0.primr_name,(state: Tlstate[Tlseq]) => {
    val rulearg = dl_box_split0.primr_testfunc(state)
    List((dl_box_split0.primr_name, () => dl_box_split0.primr_appfunc(state, rulearg)))
  })
  def dl_box_split_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = dl_box_split0.primr_testfunc(state)
    dl_box_split0.primr_appfunc(state,rulearg)
  }
  
  /**
   * Unlike the box split, the right side keeps \<| $alpha \|> true as a separate conjunct next to
   * the quantified part.
   */
  private val parsedvalue_dl_sdia_split = Parse.parse_patexpr("\\<| $alpha \\|> $phi <-> \\<| $alpha \\|> true and all $vl1. $psi0 and \\<| $alpha \\|> $psi -> $chi")
  val dl_sdia_split0 = primr_pmlem("dl sdia asg", parsedvalue_dl_sdia_split,
      mksparam_state((alphamv, phimv), (PatPair(vl1mv, psimv),chimv), dl_split_tst))
  val dl_sdia_split = new Tlrule(dl_sdia_split0.primr_hash, dl_sdia_split0.primr_name,(state: Tlstate[Tlseq]) => {
    val rulearg = dl_sdia_split0.primr_testfunc(state)
    List((dl_sdia_split0.primr_name, () => dl_sdia_split0.primr_appfunc(state, rulearg)))
  })
  def dl_sdia_split_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = dl_sdia_split0.primr_testfunc(state)
    dl_sdia_split0.primr_appfunc(state,rulearg)
  }
  
  /**
   * One subst call replaces all assigned variables by their terms together, so for parallel
   * assignments each term is read in the state before the assignment.
   */
  def dl_dia_asg_app(asgs: List[Assign], phi: Expr) = {
    phi.subst(asgs.map(_.vari), asgs.map(_.termAsExpr), false, false)
  }
  
  /**
   * Accepts an expression only if it is an operator, variable, primed or double-primed variable,
   * or numeric or string literal, or an application, quantifier or lambda whose parts recursively
   * pass. Anything else, such as a formula still holding a program, fails.
   */
  def primeddlfmap(obj : Expr) : Boolean = (obj.opp || obj.xovp || obj.primep || obj.dprimep || 
      (obj.app && obj.apexprs.forall(primeddlfmap)) || ((obj.allp || obj.exp) && primeddlfmap(obj.fma)) ||
      (obj.lambdap && primeddlfmap(obj.lambdaexpr)) || obj.numexprp || obj.numintp || obj.numstringp)
  
  /**
   * Test for dl_dia_asg: direct substitution is allowed only when phi passes primeddlfmap and
   * every assignment is a plain one with an expression term.
   */
  def dl_dia_asg_tst(in : (Prog, Expr)) : (() => Expr) = {
    val asgs = in._1.assignlist1
    val phi = in._2
    if (!primeddlfmap(phi))
      throw fail
    // A random assignment (rasgp) has no term to substitute, so it makes the rule inapplicable.
    if (asgs.exists(x => x.rasgp || (x.asgp && !x.term.exprp)))
      throw fail
    () => dl_dia_asg_app(asgs, phi)
  }
  
  private val parsedvalue_dl_dia_asg = Parse.parse_patexpr("\\< $parasg \\> $phi <-> $phi0")
  val dl_dia_asg0 = primr_pmlem("dl dia asg", parsedvalue_dl_dia_asg,
      mksparam((parasgmv,phimv), phi0mv,dl_dia_asg_tst))
  val dl_dia_asg = new Tlrule(dl_dia_asg0.primr_hash, dl_dia_asg0.primr_name,(state: Tlstate[Tlseq]) => {
    val rulearg = dl_dia_asg0.primr_testfunc(state)
    List((dl_dia_asg0.primr_name, () => dl_dia_asg0.primr_appfunc(state, rulearg)))
  })
  def dl_dia_asg_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = dl_dia_asg0.primr_testfunc(state)
    dl_dia_asg0.primr_appfunc(state,rulearg)
  }
  
  /**
   * Builds tau as the conjunction of the equations tv_i = tau_i, paired in order, and returns vs
   * for the quantifier.
   */
  def dl_elim_dia_asg_app(vs : List[Xov], tvs : List[Xov], taus : List[Expr]) : (List[Xov],Expr) = {
    val tau = FormulaFct.mk_conjunction(Primitive.Map2(mkeq,tvs,taus))
    (vs,tau)
  }
  /**
   * The assigned variables (ordinary first, then random) become the quantified vs; only ordinary
   * assignments contribute equations.
   */
  def dl_elim_dia_asg_tst[A](in : (Prog, A)) : (() => (List[Xov],Expr)) = {
    val asgs0 = in._1.assignlist1
    val phi = in._2
    val (rasgs, asgs) = asgs0.partition(_.rasgp)
    val rvs = rasgs.map(_.vari)
    val tvs = asgs.map(_.vari)
    val taus = asgs.map(_.termAsExpr)
    val vs = tvs ::: rvs
    // Example: x := y + 1 passes with vs = [x] and tau x = y + 1; x := x + 1 fails, since x occurs
    // free in its own term and the equation would then mean something else.
    if (!Primitive.disjoint_eq(vs, Primitive.FlatMap((x : Expr) => x.free)(taus)))
      throw fail
    () => dl_elim_dia_asg_app(vs, tvs, taus)
  }
  
  private val parsedvalue_dl_elim_dia_asg_dnf = Parse.parse_patexpr("\\< $parasg \\> $phi <-> ex $vl. $tau and $phi")
  /**
   * The dnf form binds vs existentially with a conjunction; the cnf form below binds them
   * universally with an implication.
   */
  val dl_elim_dia_asg_dnf0 = primr_dnfp(primr_pmlem("elim dia asg dnf", parsedvalue_dl_elim_dia_asg_dnf,
      mksparam((parasgmv,phimv), (vlmv,taumv),dl_elim_dia_asg_tst)))
  val dl_elim_dia_asg_dnf = new Tlrule(dl_elim_dia_asg_dnf0.primr_hash, dl_elim_dia_asg_dnf0.primr_name,(state: Tlstate[Tlseq]) => {
    val rulearg = dl_elim_dia_asg_dnf0.primr_testfunc(state)
    List((dl_elim_dia_asg_dnf0.primr_name, () => dl_elim_dia_asg_dnf0.primr_appfunc(state, rulearg)))
  })
  def dl_elim_dia_asg_dnf_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = dl_elim_dia_asg_dnf0.primr_testfunc(state)
    dl_elim_dia_asg_dnf0.primr_appfunc(state,rulearg)
  }
  
  private val parsedvalue_dl_elim_dia_asg_cnf = Parse.parse_patexpr("\\< $parasg \\> $phi <-> all $vl. $tau -> $phi")
  val dl_elim_dia_asg_cnf0 = primr_cnfp(primr_pmlem("elim dia asg cnf", parsedvalue_dl_elim_dia_asg_cnf,
      mksparam((parasgmv,phimv), (vlmv,taumv),dl_elim_dia_asg_tst)))
  val dl_elim_dia_asg_cnf = new Tlrule(dl_elim_dia_asg_cnf0.primr_hash, dl_elim_dia_asg_cnf0.primr_name,(state: Tlstate[Tlseq]) => {
    val rulearg = dl_elim_dia_asg_cnf0.primr_testfunc(state)
    List((dl_elim_dia_asg_cnf0.primr_name, () => dl_elim_dia_asg_cnf0.primr_appfunc(state, rulearg)))
  })
  def dl_elim_dia_asg_cnf_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = dl_elim_dia_asg_cnf0.primr_testfunc(state)
    dl_elim_dia_asg_cnf0.primr_appfunc(state,rulearg)
  }
  /**
   * Groups the dnf and cnf eliminations under the single name elim dia asg.
   */
  val dl_elim_dia_asg = r_set_name("elim dia asg", r_or2(dl_elim_dia_asg_dnf, dl_elim_dia_asg_cnf))
  
  /**
   * Temporal-logic variant of assignment elimination: every assigned variable gets a fresh
   * variable vs0, and phi is rewritten over vs0 instead of over vs.
   */
  def dl_dia_asg_tl_app(in : (Prog,Expr)) : (List[Xov],(Expr,Expr)) = {
    val parasg = in._1
    val phi = in._2
    val asgs = parasg.assignlist1
    val vs = asgs.map(_.vari)
    val tasgs = asgs.filterNot(_.rasgp)
    val trms = tasgs.map(_.termAsExpr)
    // pats holds phi's other variables and the terms' variables; forbs is the same built from
    // allvars. Both are passed to new_xov_list when the fresh names are chosen.
    val pats = Primitive.detunion_eq(Primitive.detdifference_eq(phi.vars,vs), Primitive.mk_union_eq(trms.map(_.vars)))
    val forbs = Primitive.detunion_eq(Primitive.detdifference_eq(phi.allvars,vs), Primitive.mk_union_eq(trms.map(_.allvars)))
    val vs0 = DefNewSig.new_xov_list(vs, pats, forbs, true)
    // For each ordinary assignment, its fresh variable is found by the position of its target in
    // vs; the minus one turns the posfail result into an index for the list apply. Random
    // assignments get a fresh variable but no equation, so it stays unconstrained.
    val taus = tasgs.map(asg => mkeq(orl(vs0(Primitive.posfail(asg.vari, vs)-1), asg.vari), asg.termAsExpr))
    val tau = FormulaFct.mk_conjunction(taus)
    // Example: for x := y + 1 with phi p(x) and fresh x1, phi0 is p(x1) and tau holds the single
    // equation for x built with x1.
    val phi0 = phi.replace(vs,vs0,true)
    (vs0,(tau, phi0))
  }
  
  private val parsedvalue_dl_dia_asg_tl_dnf = Parse.parse_patexpr("\\< $parasg \\> $phi <-> ex $vl. $tau and $phi0")
  val dl_dia_asg_tl_dnf0 = primr_dnfp(primr_pmlem("dl dia asg tl dnf", parsedvalue_dl_dia_asg_tl_dnf,
      mksparam_app((parasgmv,phimv), (vlmv,PatPair(taumv,phi0mv)), dl_dia_asg_tl_app)))
  val dl_dia_asg_tl_dnf = new Tlrule(dl_dia_asg_tl_dnf0.primr_hash, dl_dia_asg_tl_dnf0.primr_name,(state: Tlstate[Tlseq]) => {
    val rulearg = dl_dia_asg_tl_dnf0.primr_testfunc(state)
    List((dl_dia_asg_tl_dnf0.primr_name, () => dl_dia_asg_tl_dnf0.primr_appfunc(state, rulearg)))
  })
  def dl_dia_asg_tl_dnf_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = dl_dia_asg_tl_dnf0.primr_testfunc(state)
    dl_dia_asg_tl_dnf0.primr_appfunc(state,rulearg)
  }
  
  private val parsedvalue_dl_dia_if = Parse.parse_patexpr(
      """    \< if $phi then $alpha else $beta \> $psi
            <-> $phi and \< $alpha \> $psi or not $phi and \< $beta \> $psi""")
  val dl_dia_if0 = primr_mlem("dl dia if", parsedvalue_dl_dia_if)
  val dl_dia_if = new Tlrule(dl_dia_if0.primr_hash, dl_dia_if0.primr_name,(state: Tlstate[Tlseq]) => {
    val rulearg = dl_dia_if0.primr_testfunc(state)
    List((dl_dia_if0.primr_name, () => dl_dia_if0.primr_appfunc(state, rulearg)))
  })
  def dl_dia_if_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = dl_dia_if0.primr_testfunc(state)
    dl_dia_if0.primr_appfunc(state,rulearg)
  }
  
  
  private val parsedvalue_dl_dia_skp = Parse.parse_patexpr("\\< skip \\> $phi <-> $phi")
  val dl_dia_skp0 = primr_mlem("dl dia skp", parsedvalue_dl_dia_skp)
  val dl_dia_skp = new Tlrule(dl_dia_skp0.primr_hash, dl_dia_skp0.primr_name,(state: Tlstate[Tlseq]) => {
    val rulearg = dl_dia_skp0.primr_testfunc(state)
    List((dl_dia_skp0.primr_name, () => dl_dia_skp0.primr_appfunc(state, rulearg)))
  })
  def dl_dia_skp_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = dl_dia_skp0.primr_testfunc(state)
    dl_dia_skp0.primr_appfunc(state,rulearg)
  }
  
  /**
   * The assignment rules that rewrite \< $parasg \> formulas in different ways.
   */
  val dl_complex = List(dl_dia_asg, dl_dia_asg_tl_dnf, dl_elim_dia_asg)
  val dl_complex_case = List()
  
  val dl_lems = List(dl_dia_lem)
  val dl_primlems = List(dl_dia_lem0)
  /**
   * Each lemma function is paired with the hash value of the modality it handles, matching the key
   * given to the strategy in dl_lems.
   */
  val dl_lem_funs = List((hashval_dia,dl_dia_lem_fun _))
  val dl_first_lems : List[Strategy[Tlseq,Tlseq]] = dl_lems
  val dl_first_lem_funs : List[(Hashval, ((Tlstate[Tlseq]) => (Tlstate[Tlseq])) => ((Tlstate[Tlseq]) => (Tlstate[Tlseq])))] = dl_lem_funs
  
  val dl_ctxtlems = List(dl_dia_ctxtlem)
  val dl_ctxtprimlems = List(dl_dia_ctxtprimlem)
  val dl_ctxtlem_funs = List((hashval_dia,dl_dia_ctxtlem_fun _))
  val dl_first_ctxtlems : List[Strategy[Tlseq,Tlseq]] = List(dl_dia_ctxtlem) 
  
  /**
   * Simplifier rules, each wrapped with r_to_nhr under hashval_dia and its own name.
   */
  val dl_simps : List[Tlrule[Tlseq,Tlseq]] = List(
    r_to_nhr(hashval_dia, "dl dia comp", dl_dia_comp),
    r_to_nhr(hashval_dia, "dl dia skp", dl_dia_skp),
    r_to_nhr(hashval_dia, "dl dia asg", dl_dia_asg),
    r_to_nhr(hashval_dia, "dl dia asg tl dnf", dl_dia_asg_tl_dnf),
    r_to_nhr(hashval_dia, "dl dia if", dl_dia_if)
  )
  /**
   * Same five functions as dl_simps, in the same order; keep the two lists aligned when adding or
   * removing a rule.
   */
  val dl_simp_funs0 : List[(Tlstate[Tlseq]) => (Tlstate[Tlseq]) ] = List(
     dl_dia_comp_fun _, dl_dia_skp_fun _, dl_dia_asg_fun _, dl_dia_asg_tl_dnf_fun _, dl_dia_if_fun _)
  /**
   * The same five functions again, each paired with hashval_dia.
   */
  val dl_simp_funs : List[(Hashval, ((Tlstate[Tlseq]) => (Tlstate[Tlseq])))] = List(
      (hashval_dia,dl_dia_comp_fun _), (hashval_dia,dl_dia_skp_fun _), (hashval_dia,dl_dia_asg_fun _),
      (hashval_dia,dl_dia_asg_tl_dnf_fun _), (hashval_dia, dl_dia_if_fun _))
  
  val dl_execs = List() 
}
