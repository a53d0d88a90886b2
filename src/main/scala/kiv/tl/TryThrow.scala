/*
 * Defines temporal-logic rules that rewrite formulas with throw and try/catch programs as
 * equivalences between parsed patterns. Most rules follow one shape. A pattern is turned into a
 * primitive rule by primr_mlem, or by primr_pmlem when a parameter function must compute
 * right-side metavariables from the match. That primitive is then wrapped as a Tlrule offering one
 * deferred application, plus a _fun method that tests and applies at once. The throw rule also
 * gets dnf and cnf forms through r_dnfp and r_cnfp. The try rules take a try block apart step by
 * step: false, disjunction, existential, last step, strong and weak next, and the kind of
 * exception raised. The handler-selection functions build the formulas for the catch clauses from
 * the handler list.
 */
package kiv.tl

import kiv.expr._
import kiv.mvmatch._
import kiv.parser._
import kiv.prog._
import kiv.tl.OperatorFct.{primr_mlem, primr_pmlem}
import kiv.tl.StrategyFct.{prims_dnf, prims_lem}
import kiv.util.{Basicfuns, Hashval, Primitive}
import kiv.signature._
import kiv.signature.GlobalSig.{true_op}
import kiv.tl.Param.{Paramfun, param_last_blck, param_last_tau, sparam_eqlist, sparam_stp}
import kiv.tl.Genrule.{r_cnfp, r_dnfp, r_make}
import kiv.printer.Prettyprint._

/**
 * Rules for try/throw formulas.
 */
object TryThrow {
  /**
   * $tau0 appears only on the right side, so the rule cannot get it from matching; the parameter
   * function passed below supplies it from the matched $vl0.
   */
  private val excparsedvalue_excprg_throw : PatExpr = (Parse.parse_patexpr("[: $vl0 | throw $op ] <-> $tau0 and not blocked and \\X(last and lastexc($op))"))
  /**
   * primr_pmlem pairs the pattern with sparam_eqlist, so $tau0 is instantiated from the variable
   * list $vl0 when the rule is applied.
   */
  val excprg_throw0 : Primtlrule[Tlseq,Tlseq,Param.LTLMT] =
    primr_pmlem("throw", excparsedvalue_excprg_throw, sparam_eqlist(GlobalSig.vl0mv,GlobalSig.tau0mv))
  /**
   * The applicability test runs as soon as the rule function is called, while the application is
   * deferred in a thunk paired with the rule name, so a caller can list this single option first
   * and apply it later with the already computed test result.
   */
  val excprg_throw : Tlrule[Tlseq,Tlseq] = Tlrule(excprg_throw0.primr_hash, excprg_throw0.primr_name,
                                                  state => { val rulearg =
                                                    excprg_throw0.primr_testfunc(state)
                                                    List((excprg_throw0.primr_name,
                                                          () => excprg_throw0.primr_appfunc(state, rulearg)))})
  /**
   * Tests and applies in one call and returns the rewritten state, without building an option
   * list.
   */
  def excprg_throw_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = excprg_throw0.primr_testfunc(state)
    excprg_throw0.primr_appfunc(state, rulearg)
  }

  /**
   * Same equivalence as the plain throw rule, but the right side is written as a tl-dnf of
   * now-part, blocked-part and next-part, and the variable list is $vl2.
   */
  private val excparsedvalue_excprg_throw_dnf_new : PatExpr = (Parse.parse_patexpr("[: $vl2 | throw $op ] <-> tl-dnf($tau0, not blocked, \\X (last and lastexc($op)))"))
  val excprg_throw_dnf_new0 : Primtlrule[Tlseq,Tlseq,Param.LTLMT] =
    // $tau0 is again derived by sparam_eqlist, this time from the matched $vl2.
    primr_pmlem("throw dnf", excparsedvalue_excprg_throw_dnf_new, sparam_eqlist(GlobalSig.vl2mv,GlobalSig.tau0mv))
  val excprg_throw_dnf_new : Tlrule[Tlseq,Tlseq] = Tlrule(excprg_throw_dnf_new0.primr_hash, excprg_throw_dnf_new0.primr_name,
                                                  state => { val rulearg = 
                                                    excprg_throw_dnf_new0.primr_testfunc(state)
                                                    List((excprg_throw_dnf_new0.primr_name, 
                                                          () => excprg_throw_dnf_new0.primr_appfunc(state, rulearg)))})
  def excprg_throw_dnf_new_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { 
    val rulearg = excprg_throw_dnf_new0.primr_testfunc(state)
    excprg_throw_dnf_new0.primr_appfunc(state, rulearg)
  }

  /**
   * Lifts the dnf form of the throw rule through r_dnfp into an OperatorFct.TLRule.
   */
  val excprg_throw_dnf : OperatorFct.TLRule =  r_dnfp(excprg_throw_dnf_new)

  /**
   * Each of the three conjuncts carries one component of the dnf in its own tl-cnf slot, with
   * false and weak next false filling the other slots.
   */
  private val excparsedvalue_excprg_throw_cnf_new : PatExpr = (Parse.parse_patexpr("""[: $vl2 | throw $op ] <->     tl-cnf($tau0, false, \W false)
                       and tl-cnf(false, not blocked, \W false)
                       and tl-cnf(false, false, \X (last and lastexc($op)))"""))
  val excprg_throw_cnf_new0 : Primtlrule[Tlseq,Tlseq,Param.LTLMT] =
    primr_pmlem("throw cnf", excparsedvalue_excprg_throw_cnf_new, sparam_eqlist(GlobalSig.vl2mv,GlobalSig.tau0mv))
  val excprg_throw_cnf_new : Tlrule[Tlseq,Tlseq] = Tlrule(excprg_throw_cnf_new0.primr_hash, excprg_throw_cnf_new0.primr_name,
                                                  state => { val rulearg = 
                                                    excprg_throw_cnf_new0.primr_testfunc(state)
                                                    List((excprg_throw_cnf_new0.primr_name, 
                                                          () => excprg_throw_cnf_new0.primr_appfunc(state, rulearg)))})
  def excprg_throw_cnf_new_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { 
    val rulearg = excprg_throw_cnf_new0.primr_testfunc(state)
    excprg_throw_cnf_new0.primr_appfunc(state, rulearg)
  }

  /**
   * Lifts the cnf form through r_cnfp, mirroring the dnf form above.
   */
  val excprg_throw_cnf : OperatorFct.TLRule = r_cnfp(excprg_throw_cnf_new)

  // ******************************************************************************************
  // try

  private val parsedvalue_try_lem : PatExpr = (Parse.parse_patexpr("""\A \W ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
                                    -> ([: $vl2 | try { $alpha1 } catch { $ehl }] -> [: $vl2 | try { $alpha2 } catch { $ehl }])"""))
  /**
   * The lemma says that if alpha1 always weakly implies alpha2, then wrapping both in the same
   * try/catch preserves the implication; prims_dnf wraps the lemma strategy.
   */
  val excitl_try_lem0 : Primstrategy[Tlseq,Tlseq] = prims_dnf(prims_lem("try lem", parsedvalue_try_lem))
  /**
   * Runs the lemma's down step to get a new state and the match data mt, applies the given rule
   * function ruf to that state, then combines original state, mt and result in the up step; mt
   * must come from the same down step whose state ruf worked on.
   */
  def excitl_try_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): (Tlstate[Tlseq]) => Tlstate[Tlseq] = (state : Tlstate[Tlseq]) => {
    val (downstate,mt) = excitl_try_lem0.prims_downfun(state)
    val rulestate = ruf(downstate)
    excitl_try_lem0.prims_upfun(state, mt, rulestate)
  }
  /**
   * For any rule, builds a rule that applies it beneath the try lemma. The down step runs once per
   * call and is shared by every option the inner rule returns. Each option's thunk is then
   * extended so that its result is lifted back by the up step.
   */
  val excitl_try_lem : Strategy[Tlseq,Tlseq] = new Strategy(Hashval.hashval_vl_try, (rule: Tlrule[Tlseq,Tlseq]) =>
    r_make("",
      (state: Tlstate[Tlseq]) => {
        val (downstate,mt) = excitl_try_lem0.prims_downfun(state)
        val opts = rule.r_func(downstate)
        // An empty option list means the inner rule found nothing to do under the lemma, so the
        // combined rule fails through Basicfuns.fail instead of returning no options.
        if(!opts.isEmpty) opts.map((opt: (String, () => Tlstate[Tlseq])) => (opt._1, () => {
          val rulestate = opt._2()
          excitl_try_lem0.prims_upfun(state, mt, rulestate)
        }))
        else throw Basicfuns.fail
      }, Hashval.hashval_vl_try))
  
  /**
   * A try block whose body is PL false has no run, so the whole program formula is false
   * regardless of the handlers.
   */
  private val parsedvalue_try_false : PatExpr = (Parse.parse_patexpr("[: $vl2 | try { [PL false] } catch { $ehl }] <-> false"))
  val excitl_try_false0 : Primtlrule[Tlseq,Tlseq,Param.LTLMT] =
    primr_mlem("try false", parsedvalue_try_false)
  val excitl_try_false : Tlrule[Tlseq,Tlseq] = Tlrule(excitl_try_false0.primr_hash, excitl_try_false0.primr_name,
                                                  state => { val rulearg = 
                                                    excitl_try_false0.primr_testfunc(state)
                                                    List((excitl_try_false0.primr_name, 
                                                          () => excitl_try_false0.primr_appfunc(state, rulearg)))})
  def excitl_try_false_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { 
    val rulearg = excitl_try_false0.primr_testfunc(state)
    excitl_try_false0.primr_appfunc(state, rulearg)
  }

  /**
   * A disjunction in the try body splits into one try formula per disjunct, with the same variable
   * list and the same handlers on both sides.
   */
  private val parsedvalue_try_dis : PatExpr = (Parse.parse_patexpr("""[: $vl2 | try { [PL $Phi1 or $Phi2] } catch { $ehl }]
                                               <->    [: $vl2 | try { [PL $Phi1] } catch { $ehl }]
                                                   or [: $vl2 | try { [PL $Phi2] } catch { $ehl }]"""))
  val excitl_try_dis0 : Primtlrule[Tlseq,Tlseq,Param.LTLMT] =
    primr_mlem("try dis", parsedvalue_try_dis)
  val excitl_try_dis : Tlrule[Tlseq,Tlseq] = Tlrule(excitl_try_dis0.primr_hash, excitl_try_dis0.primr_name,
                                                  state => { val rulearg = 
                                                    excitl_try_dis0.primr_testfunc(state)
                                                    List((excitl_try_dis0.primr_name, 
                                                          () => excitl_try_dis0.primr_appfunc(state, rulearg)))})
  def excitl_try_dis_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { 
    val rulearg = excitl_try_dis0.primr_testfunc(state)
    excitl_try_dis0.primr_appfunc(state, rulearg)
  }

  /**
   * Pulls an existential out of the try body; the bound variables become $vl0 and the body $Phi0,
   * both computed by the parameter function below.
   */
  private val parsedvalue_try_ex : PatExpr = (Parse.parse_patexpr("""[: $vl2 | try { [PL ex $vl. $Phi] } catch { $ehl }] <-> ex $vl0. [: $vl2 | try { [PL $Phi0] } catch { $ehl }]"""))
  /**
   * The input is ((vl, phi), (vl2, ehlist)), and the output is the new bound list and the renamed
   * body.
   */
  def excitl_try_ex_sparam_app(in : ((List[Xov], Expr), (List[Xov], List[ExceptionHandler]))) : (List[Xov], Expr) = {
      val ((vl, phi), (vl2, ehlist)) = in
      val psi = FormulaFct.mk_conjunction(ehlist.map((h: ExceptionHandler) => ExprConstrs.mkvarprogexpr(vl2, h.prog)))
      // pats holds phi's variables other than the bound ones, plus every variable of the handler
      // formulas. Example: vl = [x], phi.vars = [x, y] and the handlers use x give [y] then [y,
      // x]. The new variable for x therefore stays clear of the handlers' x, which the moved
      // quantifier would otherwise capture.
      val pats = Primitive.detunion_eq(Primitive.detdifference_eq(phi.vars, vl), psi.vars)
      val forbs = pats
      val vl0 = DefNewSig.new_xov_list(vl, pats, forbs, true)
      val phi0 = phi.replace(vl, vl0, true)
      (vl0, phi0)
    }

  /**
   * Wires excitl_try_ex_sparam_app to metavariables: the matched pairs ($vl, $Phi) and ($vl2,
   * $ehl) go in, and the result instantiates $vl0 and $Phi0.
   */
  def excitl_try_ex_sparam(mvl : PatVl, mphi : PatExpr, mvl2 : PatVl, mehl : PatEhl, mvl0 : PatVl, mphi0 : PatExpr) : Paramfun =  {
    val pairvlvl2 = PatPair.toPatPair((new PatPair(mvl, mphi), new PatPair(mvl2, mehl)))
    Param.mksparam_app(pairvlvl2, PatPair.toPatPair((mvl0, mphi0)), excitl_try_ex_sparam_app)
    }
  
  val excitl_try_ex0 : Primtlrule[Tlseq,Tlseq,Param.LTLMT] =
    primr_pmlem("try ex", parsedvalue_try_ex, excitl_try_ex_sparam(GlobalSig.vlmv, GlobalSig.bigphimv, GlobalSig.vl2mv, GlobalSig.ehlmv, GlobalSig.vl0mv, GlobalSig.bigphi0mv))
  val excitl_try_ex : Tlrule[Tlseq,Tlseq] = Tlrule(excitl_try_ex0.primr_hash, excitl_try_ex0.primr_name,
                                                  state => { val rulearg = 
                                                    excitl_try_ex0.primr_testfunc(state)
                                                    List((excitl_try_ex0.primr_name, 
                                                          () => excitl_try_ex0.primr_appfunc(state, rulearg)))})
  def excitl_try_ex_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { 
    val rulearg = excitl_try_ex0.primr_testfunc(state)
    excitl_try_ex0.primr_appfunc(state, rulearg)
  }

  // maps the given lastexc and lastexc() to true, every other lastexc to false
  private def mapping_tau_apply_lastexc(expr: Expr, lastexc: LastExc) : Expr = {
    // Inside programs the substitution is passed to mapping_apply_dl as this two-entry list
    // mapping the given lastexc and lastexc() to true.
    val dlp_theta = List((lastexc, true_op), (LastExc(None), true_op))
    expr match {
      case InstOp(decls, rigid) => expr
      // Example with lastexc = lastexc(f): lastexc(f) becomes true, lastexc() becomes true, and
      // lastexc(g) becomes false.
      case lastexc0@LastExc(_) => if(lastexc0 == lastexc) GlobalSig.true_op
        else if (lastexc0 == LastExc(None)) GlobalSig.true_op
        else GlobalSig.false_op
      case _: Xov => expr
      // Applications are rebuilt with both the function part and every argument mapped.
      case Ap(fct, termlist) => ExprConstrs.mkap(mapping_tau_apply_lastexc(fct, lastexc), termlist.map({ case x => mapping_tau_apply_lastexc(x, lastexc) } : Expr => Expr)) 
      // Bound variables must be static; flexible ones are reported through print_error_fail.
      // Otherwise the bound variables are renamed away from all variables of the whole expression
      // before the body is mapped.
      case Ex(vs, fma) => { if (vs.exists((e : Xov) => e.flexiblep))
        Basicfuns.print_error_fail(lformat("mapping-apply-expr: Flexible variables '~A' are illegal in mapping-apply-expr", vs))
       val pats = expr.vars; val forbs = pats
       // avoid capture
       val new_vs = DefNewSig.new_xov_list(vs, pats, forbs, true); val repl_body = fma.replace(vs, new_vs, true)
       val new_body = mapping_tau_apply_lastexc(repl_body, lastexc)
       ExprConstrs.mkex(new_vs, new_body)  
      }
      // Same handling as the existential case, rebuilt with mkall.
      case All(vs, fma) => {if (vs.exists((e : Xov) => e.flexiblep))
        Basicfuns.print_error_fail(lformat("mapping-apply-expr: Flexible variables '~A' are illegal in mapping-apply-expr", vs))
        val pats = expr.vars; val forbs = pats
        // avoid capture 
        val new_vs = DefNewSig.new_xov_list(vs, pats, forbs, true); val repl_body = fma.replace(vs, new_vs, true); val new_body = mapping_tau_apply_lastexc(repl_body, lastexc)
        ExprConstrs.mkall(new_vs, new_body)  
      }
      // Same handling for lambda abstractions, rebuilt with mklambda.
      case Lambda(vs, lambdaexpr) => {if (vs.exists((e : Xov) => e.flexiblep))
        Basicfuns.print_error_fail(lformat("mapping-apply-expr: Flexible variables '~A' are illegal in mapping-apply-expr", vs))
        val pats = expr.vars; val forbs = pats
        // avoid capture 
        val new_vs = DefNewSig.new_xov_list(vs, pats, forbs, true); val repl_body = lambdaexpr.replace(vs, new_vs, true); val new_body = mapping_tau_apply_lastexc(repl_body, lastexc)
        ExprConstrs.mklambda(new_vs, new_body)
      }
      // For a box, the postcondition and every exception specification formula are mapped
      // recursively, and the program is mapped with dlp_theta.
      case Boxe(prog, fma, exceptions) => { val rex : List[ExceptionSpecification] = exceptions.map({ case OpExceptionSpecification(op, fma) =>
          OpExceptionSpecification(op, mapping_tau_apply_lastexc(fma, lastexc))
        case DefaultExceptionSpecification(fma) =>
          DefaultExceptionSpecification(mapping_tau_apply_lastexc(fma, lastexc))})
        ExprConstrs.mkbox(prog.mapping_apply_dl(dlp_theta), mapping_tau_apply_lastexc(fma, lastexc), rex)
       }
      // Diamond case, identical in structure to the box case.
      case Diae(prog, fma, exceptions) => { val rex : List[ExceptionSpecification] = exceptions.map({ case OpExceptionSpecification(op, fma) =>
          OpExceptionSpecification(op, mapping_tau_apply_lastexc(fma, lastexc))
        case DefaultExceptionSpecification(fma) =>
          DefaultExceptionSpecification(mapping_tau_apply_lastexc(fma, lastexc))})
        ExprConstrs.mkdia(prog.mapping_apply_dl(dlp_theta), mapping_tau_apply_lastexc(fma, lastexc), rex)
       }
      // Strong diamond case, identical in structure to the box case.
      case Sdiae(prog, fma, exceptions) => { val rex : List[ExceptionSpecification] = exceptions.map({ case OpExceptionSpecification(op, fma) =>
          OpExceptionSpecification(op, mapping_tau_apply_lastexc(fma, lastexc))
        case DefaultExceptionSpecification(fma) =>
          DefaultExceptionSpecification(mapping_tau_apply_lastexc(fma, lastexc))})
        ExprConstrs.mksdia(prog.mapping_apply_dl(dlp_theta), mapping_tau_apply_lastexc(fma, lastexc), rex)
       }
      // Numbers contain no lastexc and are returned unchanged.
      case Numexpr(n) => expr
      // Primed and double-primed expressions are returned as they are, without descending into e.
      case Prime(e) => expr
      case Dprime(e) => expr
      // Any expression kind not listed above is reported as an error rather than passed through.
      case _ => throw Basicfuns.print_error_anyfail(lformat("Unknown expr in 'mapping-apply-expr': ~2%~A", expr))
    }
  }
  
  
  /**
   * The input is ((tau, blck), (vl2s, ehls)), and the result is (hdl, (tau0, blck0)) for $Hdl,
   * $tau0 and $blck0. tau0 and blck0 come from param_last_tau and param_last_blck, and each
   * handler contributes the lastexc it catches: lastexc(op) for an operation handler, lastexc()
   * for the default one.
   */
  def excitl_try_last_sparam_app(taublckvlehl : (((Expr, Expr), (List[Xov], List[ExceptionHandler])))) : (Expr, (Expr, Expr)) = {
    val ((tau, blck), (vl2s, ehls)) = taublckvlehl
    val tau0 = param_last_tau(tau)
    val blck0 = param_last_blck(blck)

    val handled_lastexcs = ehls.map((handler : ExceptionHandler) => handler match {
      case OpHandler(op, prog) => LastExc(Some(op))
      case DefaultHandler(prog) => LastExc(None)
    })
    
    // if lastexc() occurs in tau0, then use all cases that can be mentioned by handlers
    val tau0_lastexcs = tau0.tl_lastexcs
    // Example: if tau0 mentions lastexc() and lastexc(f), used_lastexcs is [lastexc(),
    // lastexc(f)]. The filter keeps lastexc() from appearing twice.
    val used_lastexcs = if(tau0_lastexcs.contains(LastExc(None))) LastExc(None)::tau0_lastexcs.filter((x: LastExc) => x.optop.nonEmpty)
      else tau0_lastexcs
    
    // first get all relevant cases:
    // a) the first state does not have an exception
    // b) an exception happened with some operation 
    // now, for each of these cases, compute the following formula:
    // if there is a handler for the exception: the formula that has to be fulfilled by the handler
    // otherwise: the modality with the weak next true (i.e. leave the loop).
    // then, if necessary, add another case:
    // if there was no last exception, but we can reach a state with lastexc: add the case for the default handler.

    val pats_forbs = Primitive.detunion_eq(Primitive.detunion_eq(vl2s, tau0.vars), ehls.flatMap((h : ExceptionHandler) => h.prog.vars))
    
    // A new boolean variable, kept away from the handlers, tau0 and vl2s, serves as the lambda
    // parameter of $Hdl. The pattern applies $Hdl to the no-exception case, which becomes the
    // lambda's first disjunct.
    val onebvar = DefNewSig.new_xov_list(List(GlobalSig.bool_var), List(), pats_forbs, true)
    
    // An operation handler contributes a case only if tau0 can mention its exception, either
    // directly or through lastexc(). Its case is tau0 specialised to lastexc(op), together with
    // blck0 and a weak-next-true dnf, followed by the handler program run on vl2s.
    val handler_cases : List[Expr] = ehls.flatMap({ case OpHandler(op, prog) =>
      if(used_lastexcs.contains(LastExc(Some(op))) || used_lastexcs.contains(LastExc(None))) {
        val handler_fma = FormulaFct.mk_t_f_conjunction(List(mapping_tau_apply_lastexc(tau0, LastExc(Some(op))), blck0))
        List(Exprfuns.mkcon(Ap(GlobalSig.tl_dnf_op, List(handler_fma, GlobalSig.true_op, Wnx(GlobalSig.true_op))), ExprConstrs.mkvarprogexpr(vl2s, prog)))
      } else List()
      case DefaultHandler(prog) => {
        // last case: default handler
        // this case is very similar: find all relevant last exceptions, but
        // now ignore those that are handled by a specific operation handler
        val handler_lexes = Primitive.detunion(Primitive.detdifference(used_lastexcs, handled_lastexcs), List(LastExc(None)))
        // handler_lexes is the unhandled used exceptions plus lastexc(). Example: used =
        // [lastexc(), lastexc(f), lastexc(g)] with handlers for f and default gives [lastexc(g),
        // lastexc()]. Since this overlaps used, the default case is the disjunction of tau0
        // specialised to each of these.
        if(Primitive.detintersection(handler_lexes, used_lastexcs).nonEmpty) {
          val handler_fma = FormulaFct.mk_t_f_con(FormulaFct.mk_t_f_disjunction(handler_lexes.map((x: LastExc) => mapping_tau_apply_lastexc(tau0, x))), blck0)
          List(Exprfuns.mkcon(Ap(GlobalSig.tl_dnf_op, List(handler_fma, GlobalSig.true_op, Wnx(GlobalSig.true_op))), ExprConstrs.mkvarprogexpr(vl2s, prog)))
        } else List()
      }})
    
    // unhandled exception, but there are some handlers (so the implicit default handler
    // should be used)
    val no_default_case =
      // This case applies only without a default handler, when tau0 mentions an exception no
      // handler catches. Example: a single handler for f and tau0 mentioning lastexc(g) gives
      // tl-dnf(tau0 and blck0 and lastexc() and not lastexc(f), true, Laststep), so the exception
      // leaves the try.
      if(!(handled_lastexcs.contains(LastExc(None))) && Primitive.detdifference(tau0_lastexcs, handled_lastexcs).nonEmpty) {
        val negated_lastexcs = handled_lastexcs.filter((x : LastExc) => x.optop.nonEmpty).map({case x => Exprfuns.mkneg(x)})
        Ap(GlobalSig.tl_dnf_op, List(FormulaFct.mk_t_f_conjunction(List(tau0, blck0, LastExc(None))++negated_lastexcs), GlobalSig.true_op, Laststep))
      }
      else GlobalSig.false_op
    
    // hdl is a lambda over onebvar whose body is that variable or any handler case or the
    // unhandled case.
    val hdl = Lambda(onebvar, FormulaFct.mk_t_f_disjunction(List(onebvar.head)++handler_cases++List(no_default_case)))
    
    (hdl, (tau0, blck0))
  }
  
  /**
   * Wires the handler computation to metavariables: ($tau, $blck) and ($vl2, $ehl) go in, and the
   * result instantiates $Hdl together with ($tau0, $blck0).
   */
  def excitl_try_last_sparam(mtau : PatExpr, mblck : PatExpr, mvl2 : PatVl, mehl : PatEhl, mhdl : PatExpr, mtau0 : PatExpr, mblck0 : PatExpr) : Paramfun =  {
    val pair12 = PatPair.toPatPair((new PatPair(mtau, mblck), new PatPair(mvl2, mehl)))
    val pair3 = new PatPair(mtau0, mblck0)
    
    Param.mksparam_app(pair12, PatPair.toPatPair((mhdl, pair3)), excitl_try_last_sparam_app)
  }
  
  /**
   * A try block whose body ends after this step is equivalent to $Hdl applied to the ending
   * without any exception, so the handler cases are offered as alternatives.
   */
  private val parsedvalue_try_last : PatExpr = (Parse.parse_patexpr("""[: $vl2 | try { [PL tl-dnf($tau, $blck, last)] } catch { $ehl }]
             <-> $Hdl(tl-dnf($tau0 and $blck0 and not lastexc(), true, last))"""))
  val excitl_try_last_h0 : Primtlrule[Tlseq,Tlseq,Param.LTLMT] =
    // sparam_and combines sparam_stp over $tau and $blck with the handler computation, so one
    // application computes all the right-side metavariables.
    primr_pmlem("try last", parsedvalue_try_last, Param.sparam_and(sparam_stp(GlobalSig.taumv, GlobalSig.blckmv), excitl_try_last_sparam(GlobalSig.taumv, GlobalSig.blckmv, GlobalSig.vl2mv, GlobalSig.ehlmv, GlobalSig.Hdlmv, GlobalSig.tau0mv, GlobalSig.blck0mv)))
  val excitl_try_last_h : Tlrule[Tlseq,Tlseq] = Tlrule(excitl_try_last_h0.primr_hash, excitl_try_last_h0.primr_name,
                                                  state => { val rulearg = 
                                                    excitl_try_last_h0.primr_testfunc(state)
                                                    List((excitl_try_last_h0.primr_name, 
                                                          () => excitl_try_last_h0.primr_appfunc(state, rulearg)))})
  def excitl_try_last_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { 
    val rulearg = excitl_try_last_h0.primr_testfunc(state)
    excitl_try_last_h0.primr_appfunc(state, rulearg)
  }
  
  /**
   * When the body steps on by a strong next, the now and blocked parts stay outside and the
   * try/catch moves into the next state around $Phi.
   */
  private val parsedvalue_try_step_h : PatExpr = (Parse.parse_patexpr("""[: $vl2 | try { [PL tl-dnf($tau, $blck, \X $Phi)] } catch { $ehl }]
             <-> tl-dnf($tau, $blck, \X [: $vl2 | try { [PL $Phi] } catch { $ehl }])"""))
  val excitl_try_step_h0 : Primtlrule[Tlseq,Tlseq,Param.LTLMT] =
    primr_mlem("try step", parsedvalue_try_step_h)
  val excitl_try_step_h : Tlrule[Tlseq,Tlseq] = Tlrule(excitl_try_step_h0.primr_hash, excitl_try_step_h0.primr_name,
                                                  state => { val rulearg = 
                                                    excitl_try_step_h0.primr_testfunc(state)
                                                    List((excitl_try_step_h0.primr_name, 
                                                          () => excitl_try_step_h0.primr_appfunc(state, rulearg)))})
  def excitl_try_step_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { 
    val rulearg = excitl_try_step_h0.primr_testfunc(state)
    excitl_try_step_h0.primr_appfunc(state, rulearg)
  }
  
  // No exception could have occured in the previous state (checked by the dnf),
  // so just continue
  private val parsedvalue_try_step_no_lastexc_h : PatExpr = (Parse.parse_patexpr("""[: $vl2 | try { [PL tl-dnf($tau, $blck, \X (last and not lastexc()))] } catch { $ehl }]
             <-> tl-dnf($tau, $blck, \X (last and not lastexc()))"""))
  /**
   * Matches only a body whose next step ends without an exception. The try block then adds nothing
   * and drops away, leaving the dnf unchanged.
   */
  val excitl_try_step_no_lastexc_h0 : Primtlrule[Tlseq,Tlseq,Param.LTLMT] =
    primr_mlem("try step no lastexc", parsedvalue_try_step_no_lastexc_h)
  val excitl_try_step_no_lastexc_h : Tlrule[Tlseq,Tlseq] = Tlrule(excitl_try_step_no_lastexc_h0.primr_hash, excitl_try_step_no_lastexc_h0.primr_name,
                                                  state => { val rulearg = 
                                                    excitl_try_step_no_lastexc_h0.primr_testfunc(state)
                                                    List((excitl_try_step_no_lastexc_h0.primr_name, 
                                                          () => excitl_try_step_no_lastexc_h0.primr_appfunc(state, rulearg)))})
  def excitl_try_step_no_lastexc_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { 
    val rulearg = excitl_try_step_no_lastexc_h0.primr_testfunc(state)
    excitl_try_step_no_lastexc_h0.primr_appfunc(state, rulearg)
  }
  
  /**
   * The input is ((vl2, tau), (blck, ehl)). After a step ending in some unknown exception, each
   * handler is one possible continuation: the exception is cleared and the handler program runs on
   * vl2 in the strong next state.
   */
  def excitl_try_step_any_lastexc_h_sparam_app(in : ((((List[Xov], Expr), (Expr, List[ExceptionHandler]))))) : (Expr) = {
    val ((vl2, tau), (blck, ehl)) = in
    
    val handler_dnfs = ehl.map({ case OpHandler(op, prog) =>
      Ap(GlobalSig.tl_dnf_op, List(tau, blck, Snx(Exprfuns.mkcon(Exprfuns.mkneg(LastExc(None)), ExprConstrs.mkvarprogexpr(vl2, prog)))))
      case DefaultHandler(prog) =>
        Ap(GlobalSig.tl_dnf_op, List(tau, blck, Snx(Exprfuns.mkcon(Exprfuns.mkneg(LastExc(None)), ExprConstrs.mkvarprogexpr(vl2, prog)))))
        })

    val unhandled_case = {
      // if there is no handler at all, or no default handler: we have to leave the loop
      if(ehl.isEmpty || ehl.last.ophandlerp) {
        // In this branch the cast treats every handler as an OperationHandler; a default handler
        // placed anywhere but last would make the cast throw.
        val negated_lastexcs = ehl.map((h: ExceptionHandler) => Exprfuns.mkneg(LastExc(Some(h.asInstanceOf[OpHandler].op))))
        Ap(GlobalSig.tl_dnf_op, List(tau, blck, Snx(FormulaFct.mk_t_f_conjunction(List(Laststep, LastExc(None))++negated_lastexcs))))
        } else GlobalSig.false_op // can be ignored, because in this case there is a default case
    }
    
    // The result is the disjunction of all handler continuations and the unhandled case, which is
    // false when a default handler exists.
    FormulaFct.mk_t_f_disjunction(handler_dnfs:+unhandled_case)
  }
  /**
   * Wires the function to metavariables: ($vl2, $tau) and ($blck, $ehl) go in, and the result
   * instantiates $Phi.
   */
  def excitl_try_step_any_lastexc_h_sparam(mvl2 : PatVl, mtau : PatExpr, mblck : PatExpr, mehl : PatEhl, mphi : PatExpr) : Paramfun = {
    val pair12 = PatPair.toPatPair((new PatPair(mvl2, mtau), new PatPair(mblck, mehl)))
    Param.mksparam_app(pair12, mphi, excitl_try_step_any_lastexc_h_sparam_app)
  }
  
  
  private val parsedvalue_try_step_any_lastexc_h : PatExpr = (Parse.parse_patexpr("""[: $vl2 | try { [PL tl-dnf($tau, $blck, \X (last and lastexc()))] } catch { $ehl }]
                                                              <-> $Phi"""))
  val excitl_try_step_any_lastexc_h0 : Primtlrule[Tlseq,Tlseq,Param.LTLMT] =
    primr_pmlem("try step any lastexc", parsedvalue_try_step_any_lastexc_h, excitl_try_step_any_lastexc_h_sparam(GlobalSig.vl2mv, GlobalSig.taumv, GlobalSig.blckmv, GlobalSig.ehlmv, GlobalSig.bigphimv))
  val excitl_try_step_any_lastexc_h : Tlrule[Tlseq,Tlseq] = Tlrule(excitl_try_step_any_lastexc_h0.primr_hash, excitl_try_step_any_lastexc_h0.primr_name,
                                                  state => { val rulearg = 
                                                    excitl_try_step_any_lastexc_h0.primr_testfunc(state)
                                                    List((excitl_try_step_any_lastexc_h0.primr_name, 
                                                          () => excitl_try_step_any_lastexc_h0.primr_appfunc(state, rulearg)))})
  def excitl_try_step_any_lastexc_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { 
    val rulearg = excitl_try_step_any_lastexc_h0.primr_testfunc(state)
    excitl_try_step_any_lastexc_h0.primr_appfunc(state, rulearg)
  }
  
  /**
   * The input is ((vl2, tau), (ehl, excop)); tau is not used. The first operation handler for
   * excop wins; otherwise a trailing default handler is used. Example: ehl = [handler for f,
   * default] with excop g selects the default handler's program.
   */
  def excitl_try_step_op_lastexc_h_sparam_app(in : ((((List[Xov], Expr), (List[ExceptionHandler], Op))))) : (Expr) = {
    val ((vl2, tau), (ehl, excop)) = in
    
    val opthandler = ehl.find((h : ExceptionHandler) => h.ophandlerp && h.op==excop)
    
    if(opthandler.nonEmpty) {
      Exprfuns.mkcon(Exprfuns.mkneg(LastExc(None)), ExprConstrs.mkvarprogexpr(vl2, opthandler.get.prog))
    } else if(ehl.nonEmpty && !ehl.last.ophandlerp) {
      // default handler
      Exprfuns.mkcon(Exprfuns.mkneg(LastExc(None)), ExprConstrs.mkvarprogexpr(vl2, ehl.last.prog))
    } else {
      // no matching or default handler, so the exception stays the last one
      Exprfuns.mkcon(Laststep, LastExc(Some(excop)))
    }
  }
  /**
   * The input pair is built as ($vl2, $tau) and ($ehl, $op) to match the tuple order the function
   * destructures; the result instantiates $Phi.
   */
  def excitl_try_step_op_lastexc_h_sparam(mvl2 : PatVl, mtau : PatExpr, mop : PatOp, mehl : PatEhl, mphi : PatExpr) : Paramfun = {
    val pair12 = PatPair.toPatPair((new PatPair(mvl2, mtau), new PatPair(mehl, mop)))
    Param.mksparam_app(pair12, mphi, excitl_try_step_op_lastexc_h_sparam_app)
  }
  private val parsedvalue_try_step_op_lastexc_h : PatExpr = (Parse.parse_patexpr("""[: $vl2 | try { [PL tl-dnf($tau, $blck, \X (last and lastexc($op)))] } catch { $ehl }]
             <-> tl-dnf($tau, $blck, \X $Phi)"""))
  val excitl_try_step_op_lastexc_h0 : Primtlrule[Tlseq,Tlseq,Param.LTLMT] =
    primr_pmlem("try step op lastexc", parsedvalue_try_step_op_lastexc_h, excitl_try_step_op_lastexc_h_sparam(GlobalSig.vl2mv, GlobalSig.taumv, GlobalSig.opmv, GlobalSig.ehlmv, GlobalSig.bigphimv))
  val excitl_try_step_op_lastexc_h : Tlrule[Tlseq,Tlseq] = Tlrule(excitl_try_step_op_lastexc_h0.primr_hash, excitl_try_step_op_lastexc_h0.primr_name,
                                                  state => { val rulearg = 
                                                    excitl_try_step_op_lastexc_h0.primr_testfunc(state)
                                                    List((excitl_try_step_op_lastexc_h0.primr_name, 
                                                          () => excitl_try_step_op_lastexc_h0.primr_appfunc(state, rulearg)))})
  def excitl_try_step_op_lastexc_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { 
    val rulearg = excitl_try_step_op_lastexc_h0.primr_testfunc(state)
    excitl_try_step_op_lastexc_h0.primr_appfunc(state, rulearg)
  }
  
  /**
   * A body that ends after the next step with no exception information ends the try without an
   * exception, so the right side adds not lastexc() explicitly.
   */
  private val parsedvalue_try_step_last_h : PatExpr = (Parse.parse_patexpr("""[: $vl2 | try { [PL tl-dnf($tau, $blck, \X last)] } catch { $ehl }]
             <-> tl-dnf($tau, $blck, \X (last and not lastexc()))"""))
  val excitl_try_step_last_h0 : Primtlrule[Tlseq,Tlseq,Param.LTLMT] =
    primr_mlem("try step last", parsedvalue_try_step_last_h)
  val excitl_try_step_last_h : Tlrule[Tlseq,Tlseq] = Tlrule(excitl_try_step_last_h0.primr_hash, excitl_try_step_last_h0.primr_name,
                                                  state => { val rulearg = 
                                                    excitl_try_step_last_h0.primr_testfunc(state)
                                                    List((excitl_try_step_last_h0.primr_name, 
                                                          () => excitl_try_step_last_h0.primr_appfunc(state, rulearg)))})
  def excitl_try_step_last_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { 
    val rulearg = excitl_try_step_last_h0.primr_testfunc(state)
    excitl_try_step_last_h0.primr_appfunc(state, rulearg)
  }

  
  // the wstep rule is split into different cases 
  private val parsedvalue_try_wstep_h : PatExpr = (Parse.parse_patexpr("""[: $vl2 | try { [PL tl-dnf($tau, $blck, \W $Phi)] } catch { $ehl }]
             <->    $Hdl(tl-dnf($tau0 and $blck0 and not lastexc(), true, \W true))
                 or tl-dnf($tau, $blck, \X [: $vl2 | try { [PL $Phi] } catch { $ehl }])"""))
  /**
   * The weak step splits into two cases, reusing the handler computation of the try last rule.
   * Either the interval ends now, with $Hdl over a weak-next-true ending, or it continues with the
   * try/catch moved around $Phi in the next state.
   */
  val excitl_try_wstep_h0 : Primtlrule[Tlseq,Tlseq,Param.LTLMT] =
    primr_pmlem("try wstep", parsedvalue_try_wstep_h, Param.sparam_and(sparam_stp(GlobalSig.taumv, GlobalSig.blckmv), excitl_try_last_sparam(GlobalSig.taumv, GlobalSig.blckmv, GlobalSig.vl2mv, GlobalSig.ehlmv, GlobalSig.Hdlmv, GlobalSig.tau0mv, GlobalSig.blck0mv)))
  val excitl_try_wstep_h : Tlrule[Tlseq,Tlseq] = Tlrule(excitl_try_wstep_h0.primr_hash, excitl_try_wstep_h0.primr_name,
                                                  state => { val rulearg = 
                                                    excitl_try_wstep_h0.primr_testfunc(state)
                                                    List((excitl_try_wstep_h0.primr_name, 
                                                          () => excitl_try_wstep_h0.primr_appfunc(state, rulearg)))})
  def excitl_try_wstep_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { 
    val rulearg = excitl_try_wstep_h0.primr_testfunc(state)
    excitl_try_wstep_h0.primr_appfunc(state, rulearg)
  }
}
