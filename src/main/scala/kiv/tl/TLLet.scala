/*
 * Defines proof rules and strategies for temporal-logic goals whose program is a let* block
 * (Itllet) or a plain let block, each a pair of an environment and a boxed var-program expression.
 * Most rules start as a lemma pattern parsed from concrete syntax, become a primitive rule through
 * OperatorFct, and are then wrapped as a Tlrule. That Tlrule tests eagerly and applies lazily, and
 * a _fun twin runs test and apply in one call. The lem strategies carry a sub-rule into the block
 * body, and the tau strategies carry it into the i-th initial term; each uses a down step, the
 * sub-rule and an up step that rebuilds the block. param_exc_vl_anylet_app supplies the fresh
 * variables and equations for the unfolding rules. The extract rules chain a body rule with the
 * live or safe rule, turning a let into a let* first.
 */
package kiv.tl

import kiv.expr.{Expr, PExpr, Xov, FormulaFct, FormulaPattern, ExprConstrs, DeltaEpsilon, Vars}
import kiv.mvmatch.{Mv, PatExpr, PatPair, PatProg, PatVdl, PatVl}
import kiv.parser.Parse.{parse_patexpr, parse_patprog}
import kiv.printer.Prettyprint
import kiv.prog.{Itllet, Let, Prog, ProgConstrs, Skip, Vardecl, Vdecl}
import kiv.signature.{DefNewSig, GlobalSig}
import kiv.util.Hashval
import kiv.util.Basicfuns.{fail, set, orl}
import kiv.util.ListFct.{dec, assocsnd}
import kiv.util.Primitive.{disjoint_eq, detunion_eq, FlatMap, FlatMap2}
import kiv.util.ScalaExtensions._

object TLLet {

  /**
   * Computes $Env0 for the lem lemmas from the environment $Env and the declarations $vdl.
   * Environment conjuncts that mention a declared variable are dropped, because inside the block
   * those names are rebound. Each declaration that is not rvardeclp then adds the equation that
   * tl_vardecl2eq builds. Example: env "a > 0 and x = 1" with a declaration of x keeps only "a >
   * 0" and appends x's equation.
   */
  def param_exc_itllet_lem_app(in:(Expr, List[Vdecl])) : Expr = {
    val (env, vdcls) = in;
    val phis0 = env.split_conjunction
    val vls = vdcls map (_.vari)
    // A conjunct is kept only if none of its free variables is one of the declared variables;
    // comparison uses disjoint_eq.
    val phis = phis0 filter (phi => disjoint_eq(phi.free, vls))
    // rvardeclp declarations contribute no equation; every other declaration contributes exactly
    // one, in list order.
    val eqs = vdcls filterNot (_.rvardeclp) map (_.tl_vardecl2eq)
    val env0 = FormulaFct.mk_conjunction(phis:::eqs)
    env0;
  }

  /**
   * Parameter function for both lem lemmas. It reads the matches of menv and mvdl, runs
   * param_exc_itllet_lem_app on them, and binds menv0 to the computed environment.
   */
  def sparam_exc_itllet_lem(menv : PatExpr, mvdl : PatVdl, menv0 : PatExpr) = {
      Param.mksparam_app(new PatPair(menv,mvdl), menv0, 
                         (in : (Expr, List[Vdecl])) => { param_exc_itllet_lem_app(in) } ) }

  def param_exc_vl_anylet_app(dis : Boolean,
                              state : Tlstate[((List[Vdecl], Prog), (List[Xov], Prog))])
    : Tlstate[((Expr, List[Xov]), ((Expr, List[Xov]), (Prog, Expr)))] = {
    // The tuple layout follows the input pattern of sparam_exc_vl_anylet: ((vdl, forbidden
    // program), (program variable list, body)).
    val ((vdecls, forbexpr), (progvl, alpha)) = state.st_obj
    val xpats = forbexpr.vars
    val xs = vdecls map (_.vari)
    // ts equates each declared variable with its own initial term, but only for declarations of
    // class Vardecl, because filterType drops every other Vdecl kind. It feeds only the $Exc
    // wrapper built below.
    val ts = FormulaFct.mk_conjunction(vdecls.filterType[Vardecl].map(vd => FormulaPattern.Eq(vd.vari, vd.termAsExpr)))
    // Collects every name the fresh variables must avoid: the forbidden program's variables, the
    // program variable list, the body's variables, and the variables of the initial terms of
    // vardeclp declarations. Example: declarations [x = y + 1], program variables [z] and a body
    // using x and z give {x, y, z}, plus the forbidden program's variables, so x must be renamed
    // to a name outside that set.
    val pats = detunion_eq(xpats,
                           detunion_eq(detunion_eq(progvl, alpha.vars),
                                       Vars.vars_exprlist(FlatMap((vd : Vdecl) => if (vd.vardeclp) List(vd.termAsExpr) else Nil)(vdecls))))
    val forbs = pats
    // One fresh variable is made per declared variable, with pats serving as both the pattern and
    // the forbidden set. newxs is then paired with xs position by position, both in the renaming
    // and in tau.
    val newxs = DefNewSig.new_xov_list(xs, pats, forbs, true)
    val newfxs = newxs filter (_.flexiblep)
    // A static fresh variable only causes a message on standard error; the computation goes on,
    // and filtering on flexiblep keeps that variable out of newfxs, varl1 and tau1.
    if (newxs exists (_.statxovp))
      System.err.println("nonflexible variables in excprg_anylet_param_app??")
    // Renames the declared variables in the body. The program is wrapped as a var-program
    // expression so that Expr.replace can act on it, and the program is then taken out again and
    // cast back to Prog.
    val beta = ExprConstrs.mkvarprogexpr(progvl, alpha).replace(xs, newxs, true).prog.asInstanceOf[Prog]
    // tau gives each fresh variable the initial term of its declaration, pairing vdecls with newxs
    // by position and skipping declarations that are not vardeclp. Example: with [x = y + 1]
    // renamed to x0, tau is x0 = y + 1; y stays as it is because it is not declared.
    val tau = FormulaFct.mk_conjunction(
      FlatMap2((vd : Vdecl, newx : Xov) => if (vd.vardeclp) List(FormulaPattern.Eq(newx, vd.termAsExpr)) else Nil)(vdecls, newxs))
    // For each flexible fresh variable, tau1 equates its primed and double-primed forms; it fills
    // the \G $tau1 conjunct of the unfolding lemma.
    val tau1 = FormulaFct.mk_conjunction(newfxs map (v => FormulaPattern.Eq(ExprConstrs.mkprime(v), ExprConstrs.mkdprime(v))))
    // The box after unfolding ranges over the old program variables plus the flexible fresh
    // variables only.
    val varl1 = detunion_eq(progvl, newfxs)
    // dis is forwarded unchanged. It is the only difference between excprg_itllet0_dnf and
    // excprg_itllet0_cnf.
    val exc = DeltaEpsilon.deltaEpsilonWrap(ts, progvl, dis, None)
    // The result order must match the output pattern of sparam_exc_vl_anylet: ((Exc, vl), ((tau,
    // vl1), (beta, tau1))).
    state.setSt_obj(((exc, newxs), ((tau, varl1), (beta, tau1))))
  }

  /**
   * Binds the pattern variables for param_exc_vl_anylet_app. The input pattern pairs the
   * declaration list with the forbidden program, and the variable list with the body; the output
   * pattern names the six results in the order the function returns them. Every caller in this
   * object passes Skip as the forbidden program.
   */
  def sparam_exc_vl_anylet(dis : Boolean, mvdlmv : PatVdl, mvl2 : PatVl, mforbsprog : PatProg, malpha : PatProg,
                           excmv : PatExpr, mvl : PatVl, mtau : PatExpr, mvl1 : PatVl, mbeta : PatProg, mtau1 : PatExpr) = {
    Param.mksparam_state_app(
      PatPair.toPatPair((new PatPair(mvdlmv, mforbsprog), new PatPair(mvl2, malpha))),
      PatPair.toPatPair((new PatPair(excmv, mvl), new PatPair(new PatPair(mtau, mvl1), new PatPair(mbeta, mtau1)))),
      (state : Tlstate[((List[Vdecl], Prog), (List[Xov], Prog))]) => param_exc_vl_anylet_app(dis, state)) }

  // ====================================
  //  itll lemmata

  private val excparsedvalue_excprg_itllet_lem : PatExpr = parse_patexpr("""   \A \G (($Env0 -> [: $vl2 | $alpha1]) -> ($Env0 -> [: $vl2 | $alpha2]))
              -> (   ($Env -> [: $vl2 | let* $vdl in $alpha1])
                  -> ($Env -> [: $vl2 | let* $vdl in $alpha2]) )""")
    
  /**
   * Primitive strategy from the let* lem lemma. If, under \A \G, the premise $Env0 makes the box
   * over $alpha1 imply the box over $alpha2, then the same holds for the let* block under $Env.
   * $Env0 is computed by param_exc_itllet_lem_app from the global pattern variables, and prims_dnf
   * wraps the primitive built by primsubplem.
   */
  val excprg_itllet_lem0 : Primstrategy[Tlseq, Tlseq] =
    StrategyFct.prims_dnf(StrategyFct.primsubplem(
      name = "lem lem",
      lem = excparsedvalue_excprg_itllet_lem,
      paramfun = sparam_exc_itllet_lem(GlobalSig.envmv, GlobalSig.vdlmv, GlobalSig.env0mv)));
    
  /**
   * Turns a rule on the block body into a rule on the whole let* goal. The down step runs once
   * when the rule is tested, and the sub-rule's options are tested on the resulting goal. Each
   * option's apply thunk first applies the sub-rule and then lifts its result with prims_upfun.
   * The outer rule has the empty name, so every option keeps the name its sub-rule gave it.
   */
  val excprg_itllet_lem : Strategy[Tlseq, Tlseq] =
    new Strategy(Hashval.hashval_vl_itllet, 
      (rule : Tlrule[Tlseq, Tlseq]) => Genrule.r_make(
        "",
        (state : Tlstate[Tlseq]) => {
          // mt is the match found by the down step; the up step needs it, together with the
          // original state, to rebuild the let* goal.
          val (downstate, mt) = excprg_itllet_lem0.prims_downfun(state);
          val opts = rule.r_func(downstate); 
          // If the body goal yields no option, the whole rule fails rather than returning an empty
          // list.
          if (opts.isEmpty) fail else
          opts.map(opt => (opt._1, () => {
            // The sub-rule is applied only when this option is chosen, and its result goes
            // straight into the up step.
            val rulestate = opt._2() ;
            excprg_itllet_lem0.prims_upfun(state, mt, rulestate) })) },
        Hashval.hashval_vl_itllet));

  /**
   * Function form of excprg_itllet_lem for a state-to-state rule function: down, ruf applied once,
   * then up with the saved match. There is no option list and no emptiness check, so any failure
   * comes from ruf or from the primitive itself.
   */
  def excprg_itllet_lem_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = excprg_itllet_lem0.prims_downfun(state);
      val rulestate = ruf(downstate);
      excprg_itllet_lem0.prims_upfun(state, mt, rulestate) }

  /**
   * The same strategy applied at path [1] of the goal instead of at the goal itself.
   */
  val excprg_itllet_ctxtlem = StrategyFct.s_path_prefix(List(1), excprg_itllet_lem)

  /**
   * Primitive form at the same path [1], for callers that combine primitive strategies directly.
   */
  val excprg_itllet_ctxtprimlem = StrategyFct.prims_path_prefix(List(1), excprg_itllet_lem0)

  /**
   * Function form of excprg_itllet_ctxtlem. The path-prefixed primitive is built once per ruf, and
   * the returned function reuses it for every state.
   */
  def excprg_itllet_ctxtlem_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    val pstrat = StrategyFct.prims_path_prefix(List(1), excprg_itllet_lem0)
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state);
      val rulestate = ruf(downstate);
      pstrat.prims_upfun(state, mt, rulestate) } }

  /**
   * Runs the chosen sub-rule option for the i-th initial term and rebuilds the goal. The result
   * expression of the sub-rule becomes the new term of declaration i, while the body and the other
   * declarations stay as they are. The var-program expression gets back the original variable list
   * and is paired with the original environment. set receives i itself, while the test read the
   * declaration as inits(i - 1).
   */
  def excprg_itllet_lem_tau_app(appf : () => Tlstate[Tlseq], i : Int, env : Expr, a_vl : List[Xov], prg : PExpr, vdcl : Vdecl) : Tlstate[Tlseq] = {
    val pstate = appf();
    val out = pstate.st_obj;
    val pxpr = ExprConstrs.mkvarprogexpr(a_vl, new Itllet(set(i, ProgConstrs.mkvardecl(vdcl.vari, out.tlseq_expr), prg.vdl), prg.prog))
    val prm = Tlseq(env, pxpr);
    pstate.setSt_obj(prm)
  }

  /**
   * Same rebuild as excprg_itllet_lem_tau_app, for a state that has already been produced; the up
   * step of primstrat_itllet_tau_i calls it.
   */
  def excprg_itllet_lem_tau_app_fun(pstate : Tlstate[Tlseq], i : Int, env : Expr, a_vl : List[Xov], prg : PExpr, vdcl : Vdecl) : Tlstate[Tlseq] = {
    val out = pstate.st_obj;
    val pxpr = ExprConstrs.mkvarprogexpr(a_vl, new Itllet(set(i, ProgConstrs.mkvardecl(vdcl.vari, out.tlseq_expr), prg.vdl), prg.prog))
    val prm = Tlseq(env, pxpr);
    pstate.setSt_obj(prm)
  }

  /**
   * Test of the tau strategy at index i. The goal must be a let* with a variable list, i must lie
   * in 1..number of declarations, and declaration i must be vardeclp; otherwise the test fails.
   * The sub-rule is then tested on the goal (env, tau), where tau is that declaration's initial
   * term. Example: for let* x = a + 0, y = b in alpha and i = 1, the subgoal is (env, a + 0), and
   * the result replaces a + 0 in x's declaration.
   */
  def excprg_itllet_lem_tau_tst(name : String, i : Int, subrule_f : Tlrule[Tlseq, Tlseq], state : Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] = {
    val conc = state.st_obj;
    val env = conc.tlseq_env
    val xpr = conc.tlseq_expr
    if (!xpr.vlitlletp) fail;
    val prg = xpr.prog
    val a_vl = xpr.vl
    val inits = prg.vdl
    // i is 1-based: i = 0, or an i larger than the list length, fails, and the declaration read is
    // inits(i - 1).
    if (i >= 1 && inits.length >= i) {
      val vdcl = inits(i - 1)
      // A declaration that is not vardeclp has no initial term to rewrite, so the strategy fails
      // instead of skipping it.
      if (!vdcl.vardeclp) fail;
      val tau = vdcl.termAsExpr
      val subconc = Tlseq(env, tau);
      // r_test only tests the sub-rule on the subgoal state; the option thunks stay unrun until
      // excprg_itllet_lem_tau_app calls them.
      val opts = Genrule.r_test(subrule_f, state.setSt_obj(subconc));
      opts.map(opt => {
        // unnamed options take the name of the strategy
        val optname = if (opt._1 == "") name else opt._1
        (optname, () => excprg_itllet_lem_tau_app(opt._2, i, env, a_vl, prg, vdcl)) })
    } else fail }

  /**
   * Primitive-strategy form of the tau step at index i. Down makes the same checks as
   * excprg_itllet_lem_tau_tst and returns the subgoal with a new match. Up reads the declaration
   * again from the old state and rebuilds the goal around the new term.
   */
  def primstrat_itllet_tau_i(i : Int) : Primstrategy[Tlseq, Tlseq] =
    new Primstrategy[Tlseq, Tlseq](Hashval.hashval_vl_itllet,
                     (state) => {
                       val conc = state.st_obj;
                       val env = conc.tlseq_env
                       val xpr = conc.tlseq_expr
                       if (!xpr.vlitlletp) fail;
                       val prg = xpr.prog
                       val inits = prg.vdl
                       if (i >= 1 && inits.length >= i) {
                         val vdcl = inits(i - 1)
                         if (!vdcl.vardeclp) fail;
                         val tau = vdcl.termAsExpr
                         val subconc = Tlseq(env, tau);
                         (state.setSt_obj(subconc), Mv.newMVMatch)
                       } else fail },
                     (oldstate, mt, state) => {
                       // Up repeats none of the checks, because it relies on down having succeeded
                       // on this same oldstate; inits(i - 1) is therefore in range and vardeclp.
                       val conc = oldstate.st_obj;
                       val env = conc.tlseq_env
                       val xpr = conc.tlseq_expr
                       val prg = xpr.prog
                       val a_vl = xpr.vl
                       val inits = prg.vdl
                       val vdcl = inits(i - 1)
                       excprg_itllet_lem_tau_app_fun(state, i, env, a_vl, prg, vdcl) })

  /**
   * Named strategy for index i. Its name, for example "let* lem tau 2" for i = 2, is given to
   * sub-rule options that come back with an empty name.
   */
  def excprg_itllet_lem_tau_i(i : Int) : Strategy[Tlseq, Tlseq] = {
    val name = Prettyprint.lformat("let* lem tau ~A", i);
    new Strategy(Hashval.hashval_vl_itllet, 
                 (subrule_f : Tlrule[Tlseq, Tlseq]) => 
                 Genrule.r_make(name,
                                (state : Tlstate[Tlseq]) => excprg_itllet_lem_tau_tst(name, i, subrule_f, state),
                                Hashval.hashval_vl_itllet))}

  /**
   * Deterministic function form of primstrat_itllet_tau_i, built with prims_to_sfun.
   */
  def excprg_itllet_lem_tau_i_fun(i : Int) = StrategyFct.prims_to_sfun(primstrat_itllet_tau_i(i))

  /**
   * Tau strategy for index i, applied under the path prefix [0, 0, dec(i), 1], which depends on i.
   */
  def excprg_itllet_ctxtlem_tau_i(i : Int) : Strategy[Tlseq, Tlseq] =
    StrategyFct.s_path_prefix(List(0,0,dec(i),1), excprg_itllet_lem_tau_i(i))

  /**
   * Function form of excprg_itllet_ctxtlem_tau_i under the same i-dependent path prefix.
   */
  def excprg_itllet_ctxtlem_tau_i_fun(i : Int) =
    StrategyFct.prims_to_sfun(StrategyFct.prims_path_prefix(List(0,0,dec(i),1), primstrat_itllet_tau_i(i)))

  /**
   * Folds the per-index strategies for indices 1 to n, where n is the number of declarations of
   * the current let*, joining them with s_or2; s_abort is the fold's base. Example: three
   * declarations give indices [1, 2, 3]. The index list is worked out from each state, so the
   * number of alternatives follows the goal, and a goal that is not a let* with a variable list
   * fails.
   */
  val excprg_itllet_lem_tau : Strategy[Tlseq, Tlseq] =
    StrategyFct.Strategy_fold(Hashval.hashval_vl_itllet, 
                  (state : Tlstate[Tlseq]) => {
                    val left = state.st_obj.tlseq_expr;
                    if(!left.vlitlletp) fail else
                    List.range(1, left.prog.vdl.length + 1) },
                  excprg_itllet_lem_tau_i,
                  (strat1 : Strategy[Tlseq, Tlseq], strat2 : Strategy[Tlseq, Tlseq]) => 
                  StrategyFct.s_or2(strat1, strat2),
                  StrategyFct.s_abort)

  /**
   * Same fold as excprg_itllet_lem_tau, but over the path-prefixed per-index strategies.
   */
  val excprg_itllet_ctxtlem_tau : Strategy[Tlseq, Tlseq] =
    StrategyFct.Strategy_fold(Hashval.hashval_vl_itllet, 
                  (state : Tlstate[Tlseq]) => {
                    val left = state.st_obj.tlseq_expr;
                    if(!left.vlitlletp) fail else
                    List.range(1, left.prog.vdl.length + 1) },
                  excprg_itllet_ctxtlem_tau_i,
                  (strat1 : Strategy[Tlseq, Tlseq], strat2 : Strategy[Tlseq, Tlseq]) => 
                  StrategyFct.s_or2(strat1, strat2),
                  StrategyFct.s_abort)

  /**
   * Function form: folds the per-index function builders with sfun_or2, uses sfun_abort as the
   * base, and applies the folded builder to the rule function x0.
   */
  def excprg_itllet_ctxtlem_tau_fun(x0 : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    StrategyFct.mkstratfun_fold(
                  (state : Tlstate[Tlseq]) => {
                    val left = state.st_obj.tlseq_expr;
                    if(!left.vlitlletp) fail else
                    List.range(1, left.prog.vdl.length + 1) },
                  excprg_itllet_ctxtlem_tau_i_fun,
                  (strat1fun : (Tlstate[Tlseq] => Tlstate[Tlseq]) => Tlstate[Tlseq] => Tlstate[Tlseq],
                   strat2fun : (Tlstate[Tlseq] => Tlstate[Tlseq]) => Tlstate[Tlseq] => Tlstate[Tlseq]) =>
                  StrategyFct.sfun_or2(strat1fun, strat2fun),
                  (rule : Tlstate[Tlseq] => Tlstate[Tlseq]) => StrategyFct.sfun_abort[Tlstate[Tlseq] => Tlstate[Tlseq], Tlseq](rule))(x0)

  /**
   * Differs from excprg_itllet_lem_tau only in joining the indices with s_try2 instead of s_or2;
   * excprg_itllet_simp_tau runs the simplifier through it.
   */
  val excprg_itllet_traverse_tau : Strategy[Tlseq, Tlseq] =
    StrategyFct.Strategy_fold(Hashval.hashval_vl_itllet, 
                  (state : Tlstate[Tlseq]) => {
                    val left = state.st_obj.tlseq_expr;
                    if(!left.vlitlletp) fail else
                    List.range(1, left.prog.vdl.length + 1) },
                  excprg_itllet_lem_tau_i,
                  (strat1 : Strategy[Tlseq, Tlseq], strat2 : Strategy[Tlseq, Tlseq]) => 
                  StrategyFct.s_try2(strat1, strat2),
                  StrategyFct.s_abort)

  /**
   * Function form of excprg_itllet_traverse_tau. It uses the per-index functions without a path
   * prefix, joined with sfun_try2, and excprg_itllet_simp_tau_fun calls it.
   */
  def excprg_itllet_traverse_tau_fun(x0 : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    StrategyFct.mkstratfun_fold(
                  (state : Tlstate[Tlseq]) => {
                    val left = state.st_obj.tlseq_expr;
                    if(!left.vlitlletp) fail else
                    List.range(1, left.prog.vdl.length + 1) },
                  excprg_itllet_lem_tau_i_fun,
                  (strat1fun : (Tlstate[Tlseq] => Tlstate[Tlseq]) => Tlstate[Tlseq] => Tlstate[Tlseq],
                   strat2fun : (Tlstate[Tlseq] => Tlstate[Tlseq]) => Tlstate[Tlseq] => Tlstate[Tlseq]) =>
                  StrategyFct.sfun_try2(strat1fun, strat2fun),
                  (rule : Tlstate[Tlseq] => Tlstate[Tlseq]) => StrategyFct.sfun_abort[Tlstate[Tlseq] => Tlstate[Tlseq], Tlseq](rule))(x0)

  private val excparsedvalue_excprg_itllet_dis : PatExpr = parse_patexpr("""    [: $vl2 | let* $vdl in [PL $Phi1 or $Phi2]]
                      <-> [: $vl2 | let* $vdl in [PL $Phi1]] or [: $vl2 | let* $vdl in [PL $Phi2]]""");

  /**
   * Primitive rule from the lemma that a let* over [PL $Phi1 or $Phi2] equals the disjunction of
   * two let* boxes, one per disjunct.
   */
  val excprg_itllet_dis0 = OperatorFct.primr_mlem("let* dis",
                                                  excparsedvalue_excprg_itllet_dis);
    
  /**
   * Every Tlrule in this object is built the same way. The test function calls primr_testfunc at
   * once, so a failed match makes the rule inapplicable. The one option returned then holds
   * primr_appfunc with that argument until it is chosen.
   */
  val excprg_itllet_dis : Tlrule[Tlseq, Tlseq] = 
      new Tlrule(excprg_itllet_dis0.primr_hash, excprg_itllet_dis0.primr_name, 
               (state : Tlstate[Tlseq]) => { 
                 val rulearg = excprg_itllet_dis0.primr_testfunc(state); 
                 List((excprg_itllet_dis0.primr_name, () => excprg_itllet_dis0.primr_appfunc(state, rulearg)))})

  /**
   * Test and apply in one call; if the test fails, the call ends before anything is applied.
   */
  def excprg_itllet_dis_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = excprg_itllet_dis0.primr_testfunc(state);
    excprg_itllet_dis0.primr_appfunc(state, rulearg) }

  private val excparsedvalue_excprg_itllet : PatExpr = parse_patexpr("""    [: $vl2 | let* $vdl in $alpha]
                                               <-> $Exc(ex $vl. $tau and [: $vl1 | $beta] and \G $tau1)""");

  /**
   * Unfolding lemma for let*. The block equals $Exc applied to an existential over the fresh
   * variables $vl of the initial equations $tau, the renamed body $beta boxed over $vl1, and \G
   * $tau1. All of these come from param_exc_vl_anylet_app; this version passes dis = true.
   */
  val excprg_itllet0_dnf = 
      OperatorFct.primr_pmlem("let*",
                              excparsedvalue_excprg_itllet,
                              sparam_exc_vl_anylet(true,
                                                   GlobalSig.vdlmv,
                                                   GlobalSig.vl2mv,
                                                   Skip,
                                                   GlobalSig.alphamv,
                                                   GlobalSig.Excmv,
                                                   GlobalSig.vlmv,
                                                   GlobalSig.taumv,
                                                   GlobalSig.vl1mv,
                                                   GlobalSig.betamv,
                                                   GlobalSig.tau1mv));

  /**
   * Same lemma and parameters, except that dis = false reaches deltaEpsilonWrap; both rules carry
   * the name let*.
   */
  val excprg_itllet0_cnf = 
      OperatorFct.primr_pmlem("let*",
                              excparsedvalue_excprg_itllet,
                              sparam_exc_vl_anylet(false,
                                                   GlobalSig.vdlmv,
                                                   GlobalSig.vl2mv,
                                                   Skip,
                                                   GlobalSig.alphamv,
                                                   GlobalSig.Excmv,
                                                   GlobalSig.vlmv,
                                                   GlobalSig.taumv,
                                                   GlobalSig.vl1mv,
                                                   GlobalSig.betamv,
                                                   GlobalSig.tau1mv));

  /**
   * Rule form of the dis = false unfolding.
   */
  val excprg_itllet_cnf : Tlrule[Tlseq, Tlseq] = 
      new Tlrule(excprg_itllet0_cnf.primr_hash, excprg_itllet0_cnf.primr_name, 
               (state : Tlstate[Tlseq]) => { 
                 val rulearg = excprg_itllet0_cnf.primr_testfunc(state); 
                 List((excprg_itllet0_cnf.primr_name, () => excprg_itllet0_cnf.primr_appfunc(state, rulearg)))})

  /**
   * Rule form of the dis = true unfolding.
   */
  val excprg_itllet_dnf : Tlrule[Tlseq, Tlseq] = 
      new Tlrule(excprg_itllet0_dnf.primr_hash, excprg_itllet0_dnf.primr_name, 
               (state : Tlstate[Tlseq]) => { 
                 val rulearg = excprg_itllet0_dnf.primr_testfunc(state); 
                 List((excprg_itllet0_dnf.primr_name, () => excprg_itllet0_dnf.primr_appfunc(state, rulearg)))})

  def excprg_itllet_dnf_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = excprg_itllet0_dnf.primr_testfunc(state);
    excprg_itllet0_dnf.primr_appfunc(state, rulearg) }

  def excprg_itllet_cnf_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = excprg_itllet0_cnf.primr_testfunc(state);
    excprg_itllet0_cnf.primr_appfunc(state, rulearg) }

  /**
   * Side condition of the live and safe rules: true only if no declared variable of the let*
   * occurs in the quantified variables $vl or among the variables of $tau. Example: a declaration
   * of x with $vl = [n] and $tau = n > 0 passes; $tau = x > n fails.
   */
  def excprg_itllet_live_tst(in : (List[Vdecl], (List[Xov], Expr))) : Boolean = {
    val (vds, (vls, tau)) = in
    val locs = vds map (_.vari) 
    disjoint_eq(detunion_eq(vls, tau.vars), locs) }

  private val excparsedvalue_excprg_itllet_live_phi0 : PatExpr = parse_patexpr("(\\F $tau0) and $phi0");
  private val excparsedvalue_excprg_itllet_live_psi : PatExpr = parse_patexpr("[: $vl2 | let* $vdl in abort]");
  private val excparsedvalue_excprg_itllet_live_phi : PatExpr = parse_patexpr("(\\F $tau) and $phi");
  private val excparsedvalue_excprg_itllet_live : PatExpr = parse_patexpr("""
                [: $vl2 | let* $vdl in [PL ex $vl. \F $tau and $phi]]
              -> ex $vl0. \F $tau0 and [: $vl2 | let* $vdl in [PL $phi0]]""");

  /**
   * From a let* over [PL ex $vl. \F $tau and $phi], concludes ex $vl0. \F $tau0 and the let* over
   * [PL $phi0], provided excprg_itllet_live_tst holds. sparam_quant fills $vl0, $tau0 and $phi0
   * from $vl and the three patterns, and the lemma is turned into a rule by primr_weakenp. Both
   * parts are joined by sparam_and, so the side condition and the parameter computation must both
   * succeed.
   */
  val excprg_itllet_live0 = 
    Genrule.primr_weakenp(OperatorFct.primr_pmlem("let* live",
                                                excparsedvalue_excprg_itllet_live,
                                                   Param.sparam_and(
                                                     // side condition
                                                     Param.mksparam_tst(PatPair.toPatPair((GlobalSig.vdlmv,new PatPair(GlobalSig.vlmv,GlobalSig.taumv))), excprg_itllet_live_tst),
                                                     // parameters
                                                     Param.sparam_quant(GlobalSig.vlmv, 
                                                                        excparsedvalue_excprg_itllet_live_phi,
                                                                        excparsedvalue_excprg_itllet_live_psi,
                                                                        GlobalSig.vl0mv,
                                                                        excparsedvalue_excprg_itllet_live_phi0))));

  /**
   * Rule form of the let* live rule.
   */
  val excprg_itllet_live : Tlrule[Tlseq, Tlseq] = 
      new Tlrule(excprg_itllet_live0.primr_hash, excprg_itllet_live0.primr_name, 
               (state : Tlstate[Tlseq]) => { 
                 val rulearg = excprg_itllet_live0.primr_testfunc(state); 
                 List((excprg_itllet_live0.primr_name, () => excprg_itllet_live0.primr_appfunc(state, rulearg)))})

  private val excparsedvalue_excprg_itllet_safe_phi0 : PatExpr = parse_patexpr("(\\F $tau0) and $phi0");
  private val excparsedvalue_excprg_itllet_safe_psi : PatExpr = parse_patexpr("[: $vl2 | let* $vdl in abort]");
  private val excparsedvalue_excprg_itllet_safe_phi : PatExpr = parse_patexpr("(\\F $tau) and $phi");
  private val excparsedvalue_excprg_itllet_safe : PatExpr = 
      parse_patexpr("""   (all $vl0. \F $tau0 -> [: $vl2 | let* $vdl in [PL $phi0]])
        -> [: $vl2 | let* $vdl in [PL all $vl. \F $tau -> $phi]]""");

  /**
   * Counterpart for universal bodies: all $vl0. \F $tau0 -> let* over [PL $phi0] gives the let*
   * over [PL all $vl. \F $tau -> $phi]. It uses the same side condition excprg_itllet_live_tst and
   * is built with primr_strengthenp.
   */
  val excprg_itllet_safe0 = Genrule.primr_strengthenp(OperatorFct.primr_pmlem("let* safe",
                                                   excparsedvalue_excprg_itllet_safe,
                                                   Param.sparam_and(
                                                     // side condition
                                                     Param.mksparam_tst(PatPair.toPatPair((GlobalSig.vdlmv,new PatPair(GlobalSig.vlmv,GlobalSig.taumv))), excprg_itllet_live_tst),
                                                     // parameters
                                                     Param.sparam_quant(GlobalSig.vlmv, 
                                                                        excparsedvalue_excprg_itllet_safe_phi,
                                                                        excparsedvalue_excprg_itllet_safe_psi,
                                                                        GlobalSig.vl0mv,
                                                                        excparsedvalue_excprg_itllet_safe_phi0))));

  /**
   * Rule form of the let* safe rule.
   */
  val excprg_itllet_safe : Tlrule[Tlseq, Tlseq] = 
      new Tlrule(excprg_itllet_safe0.primr_hash, excprg_itllet_safe0.primr_name, 
               (state : Tlstate[Tlseq]) => { 
                 val rulearg = excprg_itllet_safe0.primr_testfunc(state); 
                 List((excprg_itllet_safe0.primr_name, () => excprg_itllet_safe0.primr_appfunc(state, rulearg)))})

  /**
   * True for a declaration that is not rvardeclp and whose initial term is not a static variable.
   * Example: x = y + 1 gives true; x = c with c static gives false.
   */
  def excprg_complex_vardeclp(vdcl : Vdecl) : Boolean = !vdcl.rvardeclp && !vdcl.termAsExpr.statxovp

  /**
   * Replaces the initial term of a declaration with the value that m pairs with its variable.
   * Example: x = a with m = [(x, b)] gives x = b. orl returns vdcl unchanged when the block fails,
   * as it does for an rvardeclp declaration.
   */
  def excprg_vardecl_subst_term(vdcl : Vdecl, m : List[(Xov, Expr)]) : Vdecl =
    orl({ if (vdcl.rvardeclp) fail;
          val y = vdcl.vari
          ProgConstrs.mkvardecl(vdcl.vari, assocsnd(y, m)) },
        vdcl)

  private val excparsedvalue_excprg_itllet_false : PatExpr = 
      parse_patexpr("[: $vl2 | let* $vdl in [PL false]] <-> false");

  /**
   * Primitive rule: a let* block whose body is [PL false] is equivalent to false.
   */
  val excprg_itllet_false0 = OperatorFct.primr_mlem("let* false",excparsedvalue_excprg_itllet_false);

  val excprg_itllet_false : Tlrule[Tlseq, Tlseq] = 
      new Tlrule(excprg_itllet_false0.primr_hash, excprg_itllet_false0.primr_name, 
               (state : Tlstate[Tlseq]) => { 
                 val rulearg = excprg_itllet_false0.primr_testfunc(state); 
                 List((excprg_itllet_false0.primr_name, () => excprg_itllet_false0.primr_appfunc(state, rulearg)))})

  def excprg_itllet_false_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = excprg_itllet_false0.primr_testfunc(state);
    excprg_itllet_false0.primr_appfunc(state, rulearg) }

  /**
   * True only when the program's declaration list is empty; the let* empty and let empty rules use
   * it as their side condition.
   */
  def excprg_vdl_empty_tst(in:Prog) : Boolean = (in.vdl.isEmpty)

  /**
   * Side condition on a program pattern: the program matched by mvlet must have no declarations.
   */
  def excprg_vdl_empty_sparam(mvlet : PatProg) = Param.mksparam_tst(mvlet, excprg_vdl_empty_tst);

  private val excparsedvalue_excprg_itllet_empty_vlet : PatProg = parse_patprog("let* $vdl in $alpha0");
  private val excparsedvalue_excprg_itllet_empty : PatExpr = 
      parse_patexpr("[: $vl2 | let* $vdl in $alpha] <-> [: $vl2 | $alpha]");

  /**
   * Removes an empty let*: when $vdl is empty, the let* box equals the box over $alpha alone.
   */
  val excprg_itllet_empty0 = OperatorFct.primr_pmlem("let* empty",
                            excparsedvalue_excprg_itllet_empty,
                            excprg_vdl_empty_sparam(excparsedvalue_excprg_itllet_empty_vlet));
                                                   
  val excprg_itllet_empty : Tlrule[Tlseq, Tlseq] = 
      new Tlrule(excprg_itllet_empty0.primr_hash, excprg_itllet_empty0.primr_name, 
               (state : Tlstate[Tlseq]) => { 
                 val rulearg = excprg_itllet_empty0.primr_testfunc(state); 
                 List((excprg_itllet_empty0.primr_name, () => excprg_itllet_empty0.primr_appfunc(state, rulearg)))})

  def excprg_itllet_empty_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = excprg_itllet_empty0.primr_testfunc(state);
    excprg_itllet_empty0.primr_appfunc(state, rulearg) }

  /**
   * Merges two declaration lists. Declarations of vdcls1 whose variable is declared again in
   * vdcls2 are dropped, and vdcls2 follows the rest. Example: [x = 1, y = 2] and [x = 3, z = 4]
   * give [y = 2, x = 3, z = 4].
   */
  def excprg_itllet_contract_app(vdcls1:List[Vdecl], vdcls2:List[Vdecl]) : List[Vdecl] = { 
    val vdcls2_vs = vdcls2 map (_.vari);
    val vdcls = vdcls1 filterNot (vdcl => vdcls2_vs contains vdcl.vari);
    vdcls:::vdcls2
  }

  /**
   * Side condition of let* contract: fails if any variable declared in vdcls1 occurs free in an
   * initial term of vdcls2, with rvardeclp declarations left out of the check. Example: [x = 1]
   * and [y = x + 1] fail. On success it returns the merge as a thunk, which the parameter
   * mechanism evaluates.
   */
  def excprg_itllet_contract_tst(in:(List[Vdecl],List[Vdecl])) : () => List[Vdecl] = {
    val (vdcls1, vdcls2) = in
    val vdcls1_vs = vdcls1 map (_.vari)
    val inits2_vs = FlatMap((x:Expr) => x.free)(vdcls2 filterNot (_.rvardeclp) map (_.termAsExpr))
    if(!disjoint_eq(vdcls1_vs, inits2_vs)) fail;
    () => excprg_itllet_contract_app(vdcls1, vdcls2)
  }

  private val excparsedvalue_excprg_itllet_contract : PatExpr = parse_patexpr("[: $vl2 | let* $vdl1 in let* $vdl2 in $alpha] <-> [: $vl2 | let* $vdl0 in $alpha]");

  /**
   * Merges let* $vdl1 in let* $vdl2 in $alpha into a single let* whose declarations $vdl0 come
   * from excprg_itllet_contract_tst.
   */
  val excprg_itllet_contract0 = OperatorFct.primr_pmlem(
      "let* contract",
      excparsedvalue_excprg_itllet_contract,
      Param.mksparam(PatPair.toPatPair((GlobalSig.vdl1mv,GlobalSig.vdl2mv)), GlobalSig.vdl0mv,
                     (in:(List[Vdecl],List[Vdecl])) => { excprg_itllet_contract_tst(in) }));

  val excprg_itllet_contract : Tlrule[Tlseq, Tlseq] = 
      new Tlrule(excprg_itllet_contract0.primr_hash, excprg_itllet_contract0.primr_name, 
               (state : Tlstate[Tlseq]) => { 
                 val rulearg = excprg_itllet_contract0.primr_testfunc(state); 
                 List((excprg_itllet_contract0.primr_name, () => excprg_itllet_contract0.primr_appfunc(state, rulearg)))})

  def excprg_itllet_contract_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = excprg_itllet_contract0.primr_testfunc(state);
    excprg_itllet_contract0.primr_appfunc(state, rulearg) }

  /**
   * Runs the propositional simplifier on the initial terms through excprg_itllet_traverse_tau,
   * with the let* hash and the name "let* simp tau".
   */
  val excprg_itllet_simp_tau : Tlrule[Tlseq, Tlseq] =
    Genrule.r_set_name("let* simp tau",
                       Genrule.r_set_hash(Hashval.hashval_vl_itllet,
                                          StrategyFct.s_apply(excprg_itllet_traverse_tau, 
                                                              PropSimp.prop_simplifier_ext)))

  /**
   * Function form: the simplifier function passed through excprg_itllet_traverse_tau_fun.
   */
  def excprg_itllet_simp_tau_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    excprg_itllet_traverse_tau_fun(PropSimp.prop_simplifier_ext_fun)(x0)

  private val excparsedvalue_excprg_itllet_const : PatExpr = 
      parse_patexpr("""    [: $vl2 | let* $vdl in [PL $tau and $phi]]
             <-> $tau and [: $vl2 | let* $vdl in [PL $phi]] """);

  /**
   * Pulls a static conjunct out of a let* body: the let* over [PL $tau and $phi] equals $tau and
   * the let* over [PL $phi]. The test accepts $tau only if it is tl_staticp and not true, so a
   * literal true conjunct makes the rule inapplicable.
   */
  val excprg_itllet_const0 = 
      OperatorFct.primr_pmlem("let* const", 
                              excparsedvalue_excprg_itllet_const,
                              Param.mksparam_tst(GlobalSig.taumv, 
                                                 (phi:Expr) => !(phi.truep) && phi.tl_staticp
                                               ));

  val excprg_itllet_const : Tlrule[Tlseq, Tlseq] = 
      new Tlrule(excprg_itllet_const0.primr_hash, excprg_itllet_const0.primr_name, 
               (state : Tlstate[Tlseq]) => { 
                 val rulearg = excprg_itllet_const0.primr_testfunc(state); 
                 List((excprg_itllet_const0.primr_name, () => excprg_itllet_const0.primr_appfunc(state, rulearg)))})

  def excprg_itllet_const_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = excprg_itllet_const0.primr_testfunc(state);
    excprg_itllet_const0.primr_appfunc(state, rulearg) }

  /**
   * Applies live_f to the let* body through excprg_itllet_lem, then applies excprg_itllet_live to
   * its result; r_seq2 runs the two in order.
   */
  def excprg_itllet_extract_live(live_f : Tlrule[Tlseq, Tlseq], safe_f : Tlrule[Tlseq, Tlseq]) : Tlrule[Tlseq, Tlseq] =
    Genrule.r_set_name("let* extract live",
                       OperatorFct.r_seq2(StrategyFct.s_apply(excprg_itllet_lem, live_f), excprg_itllet_live))

  /**
   * Same sequence through excprg_itllet_ctxtlem, which works at path [1] of the goal.
   */
  def excprg_itllet_extract_live_ctxt(live_f : Tlrule[Tlseq, Tlseq], safe_f : Tlrule[Tlseq, Tlseq]) : Tlrule[Tlseq, Tlseq] =
    Genrule.r_set_name("let* extract live ctxt",
                       OperatorFct.r_seq2(StrategyFct.s_apply(excprg_itllet_ctxtlem, live_f), excprg_itllet_live))

  /**
   * Applies safe_f to the let* body through excprg_itllet_lem, then applies excprg_itllet_safe to
   * the result.
   */
  def excprg_itllet_extract_safe(live_f : Tlrule[Tlseq, Tlseq], safe_f : Tlrule[Tlseq, Tlseq]) : Tlrule[Tlseq, Tlseq] =
    Genrule.r_set_name("let* extract safe",
                       OperatorFct.r_seq2(StrategyFct.s_apply(excprg_itllet_lem, safe_f), excprg_itllet_safe))

  /**
   * Same sequence through the path [1] strategy excprg_itllet_ctxtlem.
   */
  def excprg_itllet_extract_safe_ctxt(live_f : Tlrule[Tlseq, Tlseq], safe_f : Tlrule[Tlseq, Tlseq]) : Tlrule[Tlseq, Tlseq] =
    Genrule.r_set_name("let* extract safe ctxt",
                       OperatorFct.r_seq2(StrategyFct.s_apply(excprg_itllet_ctxtlem, safe_f), excprg_itllet_safe))

  // ====================================
  //  ll lemmata

  private val excparsedvalue_excprg_let_lem : PatExpr = parse_patexpr(
      """   \A \G (($Env0 -> [: $vl2 | $alpha1]) -> ($Env0 -> [: $vl2 | $alpha2]))
              -> (   ($Env -> [: $vl2 | let $vdl in $alpha1])
                  -> ($Env -> [: $vl2 | let $vdl in $alpha2]) )""");

  /**
   * Same lem lemma shape and $Env0 computation as for let*, but over a plain let block.
   */
  val excprg_let_lem0 : Primstrategy[Tlseq, Tlseq] =
    StrategyFct.prims_dnf(StrategyFct.primsubplem(
      name = "lem lem",
      lem = excparsedvalue_excprg_let_lem,
      paramfun = sparam_exc_itllet_lem(GlobalSig.envmv, GlobalSig.vdlmv, GlobalSig.env0mv)));
    
  /**
   * Lifts a body rule to the let goal exactly as excprg_itllet_lem does, under the let hash.
   */
  val excprg_let_lem : Strategy[Tlseq, Tlseq] =
    new Strategy(Hashval.hashval_vl_let, 
      (rule : Tlrule[Tlseq, Tlseq]) => Genrule.r_make(
        "",
        (state : Tlstate[Tlseq]) => {
          // The match mt from the down step is kept for the up step in each option thunk.
          val (downstate, mt) = excprg_let_lem0.prims_downfun(state);
          val opts = rule.r_func(downstate); 
          if (opts.isEmpty) fail else
          opts.map(opt => (opt._1, () => {
            val rulestate = opt._2() ;
            excprg_let_lem0.prims_upfun(state, mt, rulestate) })) },
        Hashval.hashval_vl_let));

  /**
   * Function form of excprg_let_lem: down, ruf applied once, then up.
   */
  def excprg_let_lem_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = excprg_let_lem0.prims_downfun(state);
      val rulestate = ruf(downstate);
      excprg_let_lem0.prims_upfun(state, mt, rulestate) }

  /**
   * Let lem strategy applied at path [1] of the goal.
   */
  val excprg_let_ctxtlem = StrategyFct.s_path_prefix(List(1), excprg_let_lem)

  /**
   * Primitive form of the let lem at path [1].
   */
  val excprg_let_ctxtprimlem = StrategyFct.prims_path_prefix(List(1), excprg_let_lem0)

  /**
   * The path-prefixed primitive is built once per ruf and reused for every state.
   */
  def excprg_let_ctxtlem_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    val pstrat = StrategyFct.prims_path_prefix(List(1), excprg_let_lem0)
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state);
      val rulestate = ruf(downstate);
      pstrat.prims_upfun(state, mt, rulestate) } }

  /**
   * Same rebuild as excprg_itllet_lem_tau_app, but the block is rebuilt as a Let, so a plain let
   * stays a plain let.
   */
  def excprg_let_lem_tau_app(appf : () => Tlstate[Tlseq], i : Int, env : Expr, a_vl : List[Xov], prg : PExpr, vdcl : Vdecl) : Tlstate[Tlseq] = {
    val pstate = appf();
    val out = pstate.st_obj;
    val pxpr = ExprConstrs.mkvarprogexpr(a_vl, new Let(set(i, ProgConstrs.mkvardecl(vdcl.vari, out.tlseq_expr), prg.vdl), prg.prog))
    val prm = Tlseq(env, pxpr);
    pstate.setSt_obj(prm)
  }

  /**
   * Rebuild for a state that has already been produced; the up step of primstrat_let_tau_i calls
   * it.
   */
  def excprg_let_lem_tau_app_fun(pstate : Tlstate[Tlseq], i : Int, env : Expr, a_vl : List[Xov], prg : PExpr, vdcl : Vdecl) : Tlstate[Tlseq] = {
    val out = pstate.st_obj;
    val pxpr = ExprConstrs.mkvarprogexpr(a_vl, new Let(set(i, ProgConstrs.mkvardecl(vdcl.vari, out.tlseq_expr), prg.vdl), prg.prog))
    val prm = Tlseq(env, pxpr);
    pstate.setSt_obj(prm)
  }

  /**
   * Test of the let tau strategy: it requires vlletp instead of vlitlletp and otherwise works like
   * excprg_itllet_lem_tau_tst. Example: let x = a, y = b + 0 in alpha with i = 2 gives the subgoal
   * (env, b + 0).
   */
  def excprg_let_lem_tau_tst(name : String, i : Int, subrule_f : Tlrule[Tlseq, Tlseq], state : Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] = {
    val conc = state.st_obj;
    val env = conc.tlseq_env
    val xpr = conc.tlseq_expr
    if (!xpr.vlletp) fail;
    val prg = xpr.prog
    val a_vl = xpr.vl
    val inits = prg.vdl
    // The same 1-based bounds as for let*: an i outside 1..length fails.
    if (i >= 1 && inits.length >= i) {
      val vdcl = inits(i - 1)
      if (!vdcl.vardeclp) fail;
      val tau = vdcl.termAsExpr
      val subconc = Tlseq(env, tau);
      val opts = Genrule.r_test(subrule_f, state.setSt_obj(subconc));
      opts.map(opt => {
        // unnamed options take the name of the strategy
        val optname = if (opt._1 == "") name else opt._1
        (optname, () => excprg_let_lem_tau_app(opt._2, i, env, a_vl, prg, vdcl)) })
    } else fail }

  /**
   * Primitive form for a plain let, with the same checks in down and the rebuild in up through
   * excprg_let_lem_tau_app_fun.
   */
  def primstrat_let_tau_i(i : Int) : Primstrategy[Tlseq, Tlseq] =
    new Primstrategy[Tlseq, Tlseq](Hashval.hashval_vl_let,
                     (state) => {
                       val conc = state.st_obj;
                       val env = conc.tlseq_env
                       val xpr = conc.tlseq_expr
                       if (!xpr.vlletp) fail;
                       val prg = xpr.prog
                       val inits = prg.vdl
                       if (i >= 1 && inits.length >= i) {
                         val vdcl = inits(i - 1)
                         if (!vdcl.vardeclp) fail;
                         val tau = vdcl.termAsExpr
                         val subconc = Tlseq(env, tau);
                         (state.setSt_obj(subconc), Mv.newMVMatch)
                       } else fail },
                     (oldstate, mt, state) => {
                       // Up relies on down having checked this oldstate, so inits(i - 1) is read
                       // without checks.
                       val conc = oldstate.st_obj;
                       val env = conc.tlseq_env
                       val xpr = conc.tlseq_expr
                       val prg = xpr.prog
                       val a_vl = xpr.vl
                       val inits = prg.vdl
                       val vdcl = inits(i - 1)
                       excprg_let_lem_tau_app_fun(state, i, env, a_vl, prg, vdcl) })

  // this is the strategy at an index i.
  def excprg_let_lem_tau_i(i : Int) : Strategy[Tlseq, Tlseq] = {
    // The name, for example "let lem tau 1", is given to sub-rule options that come back unnamed.
    val name = Prettyprint.lformat("let lem tau ~A", i);
    new Strategy(Hashval.hashval_vl_let, 
                 (subrule_f : Tlrule[Tlseq, Tlseq]) => 
                 Genrule.r_make(name,
                                (state : Tlstate[Tlseq]) => excprg_let_lem_tau_tst(name, i, subrule_f, state),
                                Hashval.hashval_vl_let))}

  /**
   * Deterministic function form of primstrat_let_tau_i.
   */
  def excprg_let_lem_tau_i_fun(i : Int) = StrategyFct.prims_to_sfun(primstrat_let_tau_i(i))

  /**
   * Tau strategy for index i under the i-dependent path prefix [0, 0, dec(i), 1].
   */
  def excprg_let_ctxtlem_tau_i(i : Int) : Strategy[Tlseq, Tlseq] =
    StrategyFct.s_path_prefix(List(0,0,dec(i),1), excprg_let_lem_tau_i(i))

  /**
   * Function form under the same path prefix.
   */
  def excprg_let_ctxtlem_tau_i_fun(i : Int) =
    StrategyFct.prims_to_sfun(StrategyFct.prims_path_prefix(List(0,0,dec(i),1), primstrat_let_tau_i(i)))

  /**
   * Joins the per-index let strategies for 1..n with s_or2, with s_abort as base; n is read from
   * each state, and the fold fails for a goal that is not a let with a variable list.
   */
  val excprg_let_lem_tau : Strategy[Tlseq, Tlseq] =
    StrategyFct.Strategy_fold(Hashval.hashval_vl_let, 
                  (state : Tlstate[Tlseq]) => {
                    val left = state.st_obj.tlseq_expr;
                    if(!left.vlletp) fail else
                    List.range(1, left.prog.vdl.length + 1) },
                  excprg_let_lem_tau_i,
                  (strat1 : Strategy[Tlseq, Tlseq], strat2 : Strategy[Tlseq, Tlseq]) => 
                  StrategyFct.s_or2(strat1, strat2),
                  StrategyFct.s_abort)

  // builds on the strategies at an index and applies them inside a larger expression
  val excprg_let_ctxtlem_tau : Strategy[Tlseq, Tlseq] =
    // Index list and joining as in excprg_let_lem_tau, with the path-prefixed per-index
    // strategies.
    StrategyFct.Strategy_fold(Hashval.hashval_vl_let, 
                  (state : Tlstate[Tlseq]) => {
                    val left = state.st_obj.tlseq_expr;
                    if(!left.vlletp) fail else
                    List.range(1, left.prog.vdl.length + 1) },
                  excprg_let_ctxtlem_tau_i,
                  (strat1 : Strategy[Tlseq, Tlseq], strat2 : Strategy[Tlseq, Tlseq]) => 
                  StrategyFct.s_or2(strat1, strat2),
                  StrategyFct.s_abort)

  /**
   * Folds the path-prefixed per-index functions with sfun_or2 and applies the result to x0.
   */
  def excprg_let_ctxtlem_tau_fun(x0 : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    StrategyFct.mkstratfun_fold(
                  (state : Tlstate[Tlseq]) => {
                    val left = state.st_obj.tlseq_expr;
                    if(!left.vlletp) fail else
                    List.range(1, left.prog.vdl.length + 1) },
                  excprg_let_ctxtlem_tau_i_fun,
                  (strat1fun : (Tlstate[Tlseq] => Tlstate[Tlseq]) => Tlstate[Tlseq] => Tlstate[Tlseq],
                   strat2fun : (Tlstate[Tlseq] => Tlstate[Tlseq]) => Tlstate[Tlseq] => Tlstate[Tlseq]) =>
                  StrategyFct.sfun_or2(strat1fun, strat2fun),
                  (rule : Tlstate[Tlseq] => Tlstate[Tlseq]) => StrategyFct.sfun_abort[Tlstate[Tlseq] => Tlstate[Tlseq], Tlseq](rule))(x0)
  
  /**
   * Like excprg_let_lem_tau but joined with s_try2; excprg_let_simp_tau uses it.
   */
  val excprg_let_traverse_tau : Strategy[Tlseq, Tlseq] =
    StrategyFct.Strategy_fold(Hashval.hashval_vl_let, 
                  (state : Tlstate[Tlseq]) => {
                    val left = state.st_obj.tlseq_expr;
                    if(!left.vlletp) fail else
                    List.range(1, left.prog.vdl.length + 1) },
                  excprg_let_lem_tau_i,
                  (strat1 : Strategy[Tlseq, Tlseq], strat2 : Strategy[Tlseq, Tlseq]) => 
                  StrategyFct.s_try2(strat1, strat2),
                  StrategyFct.s_abort)

  /**
   * Function form joined with sfun_try2; excprg_let_simp_tau_fun uses it.
   */
  def excprg_let_traverse_tau_fun(x0 : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    StrategyFct.mkstratfun_fold(
                  (state : Tlstate[Tlseq]) => {
                    val left = state.st_obj.tlseq_expr;
                    if(!left.vlletp) fail else
                    List.range(1, left.prog.vdl.length + 1) },
                  excprg_let_lem_tau_i_fun,
                  (strat1fun : (Tlstate[Tlseq] => Tlstate[Tlseq]) => Tlstate[Tlseq] => Tlstate[Tlseq],
                   strat2fun : (Tlstate[Tlseq] => Tlstate[Tlseq]) => Tlstate[Tlseq] => Tlstate[Tlseq]) =>
                  StrategyFct.sfun_try2(strat1fun, strat2fun),
                  (rule : Tlstate[Tlseq] => Tlstate[Tlseq]) => StrategyFct.sfun_abort[Tlstate[Tlseq] => Tlstate[Tlseq], Tlseq](rule))(x0)

  private val excparsedvalue_excprg_let_dis : PatExpr = parse_patexpr("""    [: $vl2 | let $vdl in [PL $Phi1 or $Phi2]]
                      <-> [: $vl2 | let $vdl in [PL $Phi1]] or [: $vl2 | let $vdl in [PL $Phi2]]""");

  /**
   * Primitive rule splitting a let over [PL $Phi1 or $Phi2] into two let boxes joined by or.
   */
  val excprg_let_dis0 = OperatorFct.primr_mlem("let dis",
                                               excparsedvalue_excprg_let_dis);
    
  val excprg_let_dis : Tlrule[Tlseq, Tlseq] = 
      new Tlrule(excprg_let_dis0.primr_hash, excprg_let_dis0.primr_name, 
               (state : Tlstate[Tlseq]) => { 
                 val rulearg = excprg_let_dis0.primr_testfunc(state); 
                 List((excprg_let_dis0.primr_name, () => excprg_let_dis0.primr_appfunc(state, rulearg)))})

  def excprg_let_dis_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = excprg_let_dis0.primr_testfunc(state);
    excprg_let_dis0.primr_appfunc(state, rulearg) }

  private val excparsedvalue_excprg_let : PatExpr = parse_patexpr("""    [: $vl2 | let $vdl in $alpha]
                                               <-> $Exc(ex $vl. $tau and [: $vl1 | skip;$beta] and \G $tau1)""");

  /**
   * Unfolding for a plain let. Unlike the let* lemma, the right side puts skip before $beta. The
   * parameters come from the same param_exc_vl_anylet_app with dis = true.
   */
  val excprg_let0 = 
      OperatorFct.primr_pmlem("let",
                              excparsedvalue_excprg_let,
                              sparam_exc_vl_anylet(true,
                                                 GlobalSig.vdlmv,
                                                 GlobalSig.vl2mv,
                                                 Skip,
                                                 GlobalSig.alphamv,
                                                 GlobalSig.Excmv,
                                                 GlobalSig.vlmv,
                                                 GlobalSig.taumv,
                                                 GlobalSig.vl1mv,
                                                 GlobalSig.betamv,
                                                 GlobalSig.tau1mv));

  val excprg_let : Tlrule[Tlseq, Tlseq] = 
      new Tlrule(excprg_let0.primr_hash, excprg_let0.primr_name, 
               (state : Tlstate[Tlseq]) => { 
                 val rulearg = excprg_let0.primr_testfunc(state); 
                 List((excprg_let0.primr_name, () => excprg_let0.primr_appfunc(state, rulearg)))})

  /**
   * Test and apply of the let unfolding in one call.
   */
  def excprg_let_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = excprg_let0.primr_testfunc(state);
    excprg_let0.primr_appfunc(state, rulearg) }

  private val excparsedvalue_excprg_let_to_itllet : PatExpr = parse_patexpr("""     [: $vl2 | let $vdl in $alpha]
                                                <-> [: $vl2 | let* $vdl in {skip; $alpha}]""");

  /**
   * Rewrites let vdl in alpha into let* vdl in {skip; alpha}, under the name "let livesafe". The
   * let extract rules run it first, so that the let* lem, live and safe rules can then apply.
   */
  val excprg_let_to_itllet0 = OperatorFct.primr_mlem("let livesafe",excparsedvalue_excprg_let_to_itllet);

  val excprg_let_to_itllet : Tlrule[Tlseq, Tlseq] = 
      new Tlrule(excprg_let_to_itllet0.primr_hash, excprg_let_to_itllet0.primr_name, 
               (state : Tlstate[Tlseq]) => { 
                 val rulearg = excprg_let_to_itllet0.primr_testfunc(state); 
                 List((excprg_let_to_itllet0.primr_name, () => excprg_let_to_itllet0.primr_appfunc(state, rulearg)))})

  def excprg_let_to_itllet_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = excprg_let_to_itllet0.primr_testfunc(state);
    excprg_let_to_itllet0.primr_appfunc(state, rulearg) }

  private val excparsedvalue_excprg_let_false : PatExpr = 
      parse_patexpr("[: $vl2 | let $vdl in [PL false]] <-> false");

  /**
   * Primitive rule: a let block whose body is [PL false] is equivalent to false.
   */
  val excprg_let_false0 = OperatorFct.primr_mlem("let false",excparsedvalue_excprg_let_false);

  val excprg_let_false : Tlrule[Tlseq, Tlseq] = 
      new Tlrule(excprg_let_false0.primr_hash, excprg_let_false0.primr_name, 
               (state : Tlstate[Tlseq]) => { 
                 val rulearg = excprg_let_false0.primr_testfunc(state); 
                 List((excprg_let_false0.primr_name, () => excprg_let_false0.primr_appfunc(state, rulearg)))})

  def excprg_let_false_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = excprg_let_false0.primr_testfunc(state);
    excprg_let_false0.primr_appfunc(state, rulearg) }

  private val excparsedvalue_excprg_let_empty_vlet : PatProg = parse_patprog("let $vdl in $alpha0");
  private val excparsedvalue_excprg_let_empty : PatExpr = 
      parse_patexpr("[: $vl2 | let $vdl in $alpha] <-> [: $vl2 | skip;$alpha]");

  /**
   * Empty let: with no declarations, the box equals the box over skip; $alpha, keeping the same
   * leading skip as the let unfolding.
   */
  val excprg_let_empty0 = OperatorFct.primr_pmlem("let empty",
                            excparsedvalue_excprg_let_empty,
                            excprg_vdl_empty_sparam(excparsedvalue_excprg_let_empty_vlet));
                                                   
  val excprg_let_empty : Tlrule[Tlseq, Tlseq] = 
      new Tlrule(excprg_let_empty0.primr_hash, excprg_let_empty0.primr_name, 
               (state : Tlstate[Tlseq]) => { 
                 val rulearg = excprg_let_empty0.primr_testfunc(state); 
                 List((excprg_let_empty0.primr_name, () => excprg_let_empty0.primr_appfunc(state, rulearg)))})

  def excprg_let_empty_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = excprg_let_empty0.primr_testfunc(state);
    excprg_let_empty0.primr_appfunc(state, rulearg) }

  /**
   * Same merge as excprg_itllet_contract_app, used when a let* is directly followed by a let.
   */
  def excprg_itllet_let_contract_app(vdcls1:List[Vdecl], vdcls2:List[Vdecl]) : List[Vdecl] = { 
    val vdcls2_vs = vdcls2 map (_.vari);
    val vdcls = vdcls1 filterNot (vdcl => vdcls2_vs contains vdcl.vari);
    vdcls:::vdcls2
  }

  /**
   * Same side condition as excprg_itllet_contract_tst. Example: vdcls1 [x = 1] and vdcls2 [y = z]
   * pass and merge to [x = 1, y = z].
   */
  def excprg_itllet_let_contract_tst(in:(List[Vdecl],List[Vdecl])) : () => List[Vdecl] = {
    val (vdcls1, vdcls2) = in
    val vdcls1_vs = vdcls1 map (_.vari)
    val inits2_vs = FlatMap((x:Expr) => x.free)(vdcls2 filterNot (_.rvardeclp) map (_.termAsExpr))
    if(!disjoint_eq(vdcls1_vs, inits2_vs)) fail;
    () => excprg_itllet_let_contract_app(vdcls1, vdcls2)
  }

  private val excparsedvalue_excprg_itllet_let_contract : PatExpr = parse_patexpr("[: $vl2 | let* $vdl1 in let $vdl2 in $alpha] <-> [: $vl2 | let $vdl0 in $alpha]");

  /**
   * Merges let* $vdl1 in let $vdl2 in $alpha into one block over $vdl0; the result is a plain let,
   * not a let*.
   */
  val excprg_itllet_let_contract0 = OperatorFct.primr_pmlem(
      "let contract",
      excparsedvalue_excprg_itllet_let_contract,
      Param.mksparam(PatPair.toPatPair((GlobalSig.vdl1mv,GlobalSig.vdl2mv)), GlobalSig.vdl0mv,
                     (in:(List[Vdecl],List[Vdecl])) => { excprg_itllet_let_contract_tst(in) }));

  val excprg_itllet_let_contract : Tlrule[Tlseq, Tlseq] = 
      new Tlrule(excprg_itllet_let_contract0.primr_hash, excprg_itllet_let_contract0.primr_name, 
               (state : Tlstate[Tlseq]) => { 
                 val rulearg = excprg_itllet_let_contract0.primr_testfunc(state); 
                 List((excprg_itllet_let_contract0.primr_name, () => excprg_itllet_let_contract0.primr_appfunc(state, rulearg)))})

  def excprg_itllet_let_contract_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = excprg_itllet_let_contract0.primr_testfunc(state);
    excprg_itllet_let_contract0.primr_appfunc(state, rulearg) }

  /**
   * Runs the propositional simplifier on the let's initial terms through excprg_let_traverse_tau,
   * with the let hash.
   */
  val excprg_let_simp_tau : Tlrule[Tlseq, Tlseq] = Genrule.r_set_name(
       "let simp tau",
       Genrule.r_set_hash(
         Hashval.hashval_vl_let,
         StrategyFct.s_apply(excprg_let_traverse_tau, PropSimp.prop_simplifier_ext)));

  /**
   * Function form through excprg_let_traverse_tau_fun.
   */
  def excprg_let_simp_tau_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    excprg_let_traverse_tau_fun(PropSimp.prop_simplifier_ext_fun)(x0)

  private val excparsedvalue_excprg_let_const : PatExpr = 
      parse_patexpr("""    [: $vl2 | let $vdl in [PL $tau and $phi]]
             <-> $tau and [: $vl2 | let $vdl in [PL $phi]] """);

  /**
   * Pulls a static conjunct out of a let body, with the same test as for let*: $tau must be
   * tl_staticp and not true.
   */
  val excprg_let_const0 = 
      OperatorFct.primr_pmlem("let const", 
                              excparsedvalue_excprg_let_const,
                              Param.mksparam_tst(GlobalSig.taumv, 
                                                 (phi:Expr) => !(phi.truep) && phi.tl_staticp
                                               ));

  val excprg_let_const : Tlrule[Tlseq, Tlseq] = 
      new Tlrule(excprg_let_const0.primr_hash, excprg_let_const0.primr_name, 
               (state : Tlstate[Tlseq]) => { 
                 val rulearg = excprg_let_const0.primr_testfunc(state); 
                 List((excprg_let_const0.primr_name, () => excprg_let_const0.primr_appfunc(state, rulearg)))})

  def excprg_let_const_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = excprg_let_const0.primr_testfunc(state);
    excprg_let_const0.primr_appfunc(state, rulearg) }

  private val excparsedvalue_excprg_last_let : PatExpr = 
      parse_patexpr("last -> ([: $vl2 | let $vdl in $alpha] <-> false)");

  /**
   * Built with PropSimp.prop_primmlem_pre from the lemma that, under last, any let box is
   * equivalent to false.
   */
  val excprg_last_let0 = PropSimp.prop_primmlem_pre("last let",excparsedvalue_excprg_last_let);

  val excprg_last_let : Tlrule[Tlseq, Tlseq] = 
      new Tlrule(excprg_last_let0.primr_hash, excprg_last_let0.primr_name, 
               (state : Tlstate[Tlseq]) => { 
                 val rulearg = excprg_last_let0.primr_testfunc(state); 
                 List((excprg_last_let0.primr_name, () => excprg_last_let0.primr_appfunc(state, rulearg)))})

  def excprg_last_let_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = excprg_last_let0.primr_testfunc(state);
    excprg_last_let0.primr_appfunc(state, rulearg) }

  /**
   * Converts the let to a let* with excprg_let_to_itllet, then applies live_f to the let* body
   * through excprg_itllet_lem, and finally applies excprg_itllet_live; each step works on the
   * previous step's result.
   */
  def excprg_let_extract_live(live_f : Tlrule[Tlseq, Tlseq], safe_f : Tlrule[Tlseq, Tlseq]) : Tlrule[Tlseq, Tlseq] =
    Genrule.r_set_name("let extract live",
                       OperatorFct.r_seq2(excprg_let_to_itllet, 
                                          OperatorFct.r_seq2(StrategyFct.s_apply(excprg_itllet_lem, live_f), excprg_itllet_live)))

  /**
   * Same chain, but the body rule runs through the path [1] strategy excprg_itllet_ctxtlem.
   */
  def excprg_let_extract_live_ctxt(live_f : Tlrule[Tlseq, Tlseq], safe_f : Tlrule[Tlseq, Tlseq]) : Tlrule[Tlseq, Tlseq] =
    Genrule.r_set_name("let extract live ctxt",
                       OperatorFct.r_seq2(excprg_let_to_itllet, 
                                          OperatorFct.r_seq2(StrategyFct.s_apply(excprg_itllet_ctxtlem, live_f), excprg_itllet_live)))

  /**
   * Converts the let to a let*, then applies safe_f through excprg_itllet_lem, and finishes with
   * excprg_itllet_safe.
   */
  def excprg_let_extract_safe(live_f : Tlrule[Tlseq, Tlseq], safe_f : Tlrule[Tlseq, Tlseq]) : Tlrule[Tlseq, Tlseq] =
    Genrule.r_set_name("let extract safe",
                       OperatorFct.r_seq2(excprg_let_to_itllet, 
                                          OperatorFct.r_seq2(StrategyFct.s_apply(excprg_itllet_lem, safe_f), excprg_itllet_safe)))

  /**
   * Same safe chain, with the body rule running through the path [1] strategy
   * excprg_itllet_ctxtlem.
   */
  def excprg_let_extract_safe_ctxt(live_f : Tlrule[Tlseq, Tlseq], safe_f : Tlrule[Tlseq, Tlseq]) : Tlrule[Tlseq, Tlseq] =
    Genrule.r_set_name("let extract safe ctxt",
                       OperatorFct.r_seq2(excprg_let_to_itllet, 
                                          OperatorFct.r_seq2(StrategyFct.s_apply(excprg_itllet_ctxtlem, safe_f), excprg_itllet_safe)))
}
