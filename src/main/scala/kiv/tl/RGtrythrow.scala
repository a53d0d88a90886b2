/*
 * Builds rewrite rules, lemma strategies and their parameter helpers for try/catch and throw
 * inside rely-guarantee box ([: ...]) and diamond (\<: ... \>) formulas. Each rule starts as a
 * pattern equivalence parsed once from a string, becomes a primitive through OperatorFct,
 * StrategyFct or PropSimp, and is then exposed twice: as a Tlrule or Strategy value and as a plain
 * state-to-state function. Rules whose right-hand side needs computed pieces get them from
 * parameter functions. The helpers at the top compute those pieces: lastexc atoms specialised to
 * one exception, the case split over handlers, and the lambda chosen for a thrown operation. Box
 * and diamond versions come in pairs that differ by the $Run slot and the constructor used.
 */
package kiv.tl

import kiv.expr._
import kiv.expr.ExprConstrs.{mkap, mkex, mkall, mklambda, mkbox, mkdia, mksdia}
import kiv.expr.FormulaFct._
import kiv.mvmatch.{PatEhl, PatEsl, PatExpr, PatOp, PatPair, PatVl}
import kiv.mvmatch.PatPair.toPatPair
import kiv.parser.Parse
import kiv.printer.Prettyprint.lformat
import kiv.prog.{DefaultHandler, ExceptionHandler, OpHandler}
import kiv.signature.{DefNewSig, GlobalSig}
import kiv.util.Basicfuns._
import kiv.util.{Hashval, Primitive}

/**
 * The pattern strings are parsed once, in textual order, when the object is first initialised.
 * Each parsedvalue val is declared above the rule that reads it, and that initialisation order
 * requires this; moving a rule above its pattern would hand it an uninitialised value.
 */
object RGtrythrow {

  /**
   * Specialises expr to the exception lastexc. Each LastExc atom becomes true if it equals lastexc
   * or is the unspecific LastExc(None), and false otherwise, while the rest of the term is rebuilt
   * around it. Example with lastexc = LastExc(Some(E1)): lastexc(E1) or lastexc(E2) or lastexc()
   * turns into true or false or true. Binders get fresh bound variables on the way down, and modal
   * formulas hand their program to mapping_apply_dl.
   */
  private def mapping_tau_apply_lastexc(expr : Expr, lastexc : LastExc) : Expr =
    ((expr match {
      case Ap(fct0, termlist0) =>
        // Application: the function part and each argument are specialised separately, and the
        // argument order is kept.
        val dlp_fct = mapping_tau_apply_lastexc(fct0, lastexc)
        val dlp_termlist = termlist0.map((x : Expr) => mapping_tau_apply_lastexc(x, lastexc))
        Some(mkap(dlp_fct, dlp_termlist))
      case Ex(vs, fma) =>
        // Flexible bound variables are rejected before any renaming, and the same test is repeated
        // in each of the three binder cases.
        if (vs.exists(_.flexiblep)) print_error_fail(lformat("mapping-tau-apply-lastexc: Flexible variables '~A' are illegal in mapping-apply-expr", vs));
        // Fresh copies of the bound variables are chosen against the variables of the whole
        // quantified expression. The body is renamed to those copies before the recursive call, so
        // the rebuilt binder binds the fresh list.
        var new_vs = DefNewSig.new_xov_list(vs, expr.vars, expr.vars, true)
        val repl_body = fma.replace(vs, new_vs, true)
        val new_body = mapping_tau_apply_lastexc(repl_body, lastexc)
        Some(mkex(new_vs, new_body))
      case All(vs, fma) =>
        if (vs.exists(_.flexiblep)) print_error_fail(lformat("mapping-tau-apply-lastexc: Flexible variables '~A' are illegal in mapping-apply-expr", vs));
        var new_vs = DefNewSig.new_xov_list(vs, expr.vars, expr.vars, true)
        val repl_body = fma.replace(vs, new_vs, true)
        val new_body = mapping_tau_apply_lastexc(repl_body, lastexc)
        Some(mkall(new_vs, new_body))
      case Lambda(vs, lambdaexpr) =>
        if (vs.exists(_.flexiblep)) print_error_fail(lformat("mapping-tau-apply-lastexc: Flexible variables '~A' are illegal in mapping-apply-expr", vs));
        var new_vs = DefNewSig.new_xov_list(vs, expr.vars, expr.vars, true)
        val repl_body = lambdaexpr.replace(vs, new_vs, true)
        val new_body = mapping_tau_apply_lastexc(repl_body, lastexc)
        Some(mklambda(new_vs, new_body))
      case Boxe(prog, expr0, rex) =>
        // Inside a modal formula the program is not walked node by node. Instead, mapping_apply_dl
        // gets a substitution that maps the chosen lastexc and lastexc() to true. The
        // postcondition and each exception specification are specialised recursively like any
        // other subterm.
        val dlp_theta = List((lastexc, GlobalSig.true_op), (LastExc(None),GlobalSig.true_op))
        val dlp_prog = prog.mapping_apply_dl(dlp_theta)
        val dlp_fma = mapping_tau_apply_lastexc(expr0,lastexc)
        // An exception specification keeps its operator and only has its formula specialised.
        // OpExceptionSpecification and DefaultExceptionSpecification are the two cases listed.
        val dlp_rex = rex.map({case OpExceptionSpecification(op,fma) => OpExceptionSpecification(op,mapping_tau_apply_lastexc(fma, lastexc))
        case DefaultExceptionSpecification(fma) => DefaultExceptionSpecification(mapping_tau_apply_lastexc(fma,lastexc))})
        Some(mkbox(dlp_prog, dlp_fma, dlp_rex))
      // Diamond and strong diamond repeat the box treatment; they differ only in the constructor
      // that rebuilds the node (mkdia, mksdia).
      case Diae(prog, expr0, rex) =>
        val dlp_theta = List((lastexc, GlobalSig.true_op), (LastExc(None),GlobalSig.true_op))
        val dlp_prog = prog.mapping_apply_dl(dlp_theta)
        val dlp_fma = mapping_tau_apply_lastexc(expr0,lastexc)
        val dlp_rex = rex.map({case OpExceptionSpecification(op,fma) => OpExceptionSpecification(op,mapping_tau_apply_lastexc(fma, lastexc))
        case DefaultExceptionSpecification(fma) => DefaultExceptionSpecification(mapping_tau_apply_lastexc(fma,lastexc))})
        Some(mkdia(dlp_prog, dlp_fma, dlp_rex))
      case Sdiae(prog, expr0, rex) =>
        val dlp_theta = List((lastexc, GlobalSig.true_op), (LastExc(None),GlobalSig.true_op))
        val dlp_prog = prog.mapping_apply_dl(dlp_theta)
        val dlp_fma = mapping_tau_apply_lastexc(expr0,lastexc)
        val dlp_rex = rex.map({case OpExceptionSpecification(op,fma) => OpExceptionSpecification(op,mapping_tau_apply_lastexc(fma, lastexc))
        case DefaultExceptionSpecification(fma) => DefaultExceptionSpecification(mapping_tau_apply_lastexc(fma,lastexc))})
        Some(mksdia(dlp_prog, dlp_fma, dlp_rex))

      // Every other node, leaves included, yields None and is decided by the second match.
      case _ => None
    }) match {
      case Some(x) => x
      case None =>
        expr match {
          // Instantiated operators, variables, numerals and Prime/Dprime nodes hold no LastExc and
          // are returned unchanged.
          case InstOp(_, _) | Xov(_, _, _) | Numexpr(_) | Prime(_) | Dprime(_) =>
            expr
          case lx : LastExc =>
            // A LastExc naming another operation becomes false. The chosen one and LastExc(None)
            // both become true. With lastexc = lastexc(E1): lastexc(E2) gives false, while
            // lastexc(E1) and lastexc() give true.
            if(lx != lastexc && lx != LastExc(None))
              GlobalSig.false_op
            else
              GlobalSig.true_op
          case _ =>
            // Any expression kind not listed above stops the specialisation through
            // print_error_anyfail, instead of passing through unchanged.
            throw print_error_anyfail(lformat("Unknown expr in 'mapping-tau-apply-lastexc': ~2%~A", expr))
        }
    })

  /**
   * Computes, for the last-step case of a try block, the head pieces tau0/blck0 and a lambda hdl
   * over one fresh boolean that lists the possible outcomes. The body of hdl is a disjunction:
   * first the bound boolean itself, then one case per handler that can fire, then an
   * uncaught-exception case or false. Returns (hdl, (tau0, blck0)), matching the output pattern
   * built in sparam_exc_rgbox_try_last.
   */
  def param_exc_rgbox_try_last_app(taublckvlehl : ((Expr, Expr), (List[Xov], List[ExceptionHandler]))) : (Expr, (Expr, Expr))  = {
    val ((tau, blck), (vl2s, ehls)) = taublckvlehl
    // tau0 and blck0 come from Param's last-step functions. Every handler case below is built from
    // them, not from the raw tau and blck.
    val dltau0 = Param.param_last_tau(tau)
    val dlblck0 = Param.param_last_blck(blck)
    // Maps each handler to the LastExc it catches; a DefaultHandler maps to LastExc(None).
    val handled_lastexcs = ehls.map({case OpHandler(op,progexpr) => LastExc(Some(op));case DefaultHandler(progexpr) => LastExc(None) })
    val tau0_lastexcs = dltau0.tl_lastexcs
    // The lastexc atoms of tau0 decide which handlers matter. When LastExc(None) occurs, it is put
    // first and any further None entries are dropped. Example: [lastexc(E1), lastexc(), lastexc()]
    // gives [lastexc(), lastexc(E1)].
    val used_lastexcs =
      if (tau0_lastexcs.contains(LastExc(None))) {
        LastExc(None) :: tau0_lastexcs.filter(!_.optop.isEmpty)
      } else {
        tau0_lastexcs
      }
    // Names the fresh boolean must avoid: vl2s, all variables of tau0, and the variables of every
    // handler program.
    val pats_forbs = Primitive.detunion_eq(Primitive.detunion_eq(vl2s, dltau0.vars), ehls.flatMap(_.prog.vars))
    // One fresh boolean variable, drawn from GlobalSig.bool_var and kept apart from pats_forbs,
    // serves as the lambda parameter.
    val onebvar = DefNewSig.new_xov_list(List(GlobalSig.bool_var), List(), pats_forbs, true)
    // The bound boolean is both the lambda parameter and the first disjunct of the body, followed
    // by the handler cases and then the final case.
    val dlhdl = Lambda(onebvar,
                     mk_t_f_disjunction(
                       List(List(onebvar.head),ehls.flatMap({case OpHandler(op, prog) =>
                         // An operation handler contributes a case only when tau0 mentions
                         // lastexc(op) or lastexc(); otherwise it adds nothing. Example: a handler
                         // for E3 when tau0 mentions only lastexc(E1) is dropped.
                         if (used_lastexcs.contains(LastExc(Some(op))) || used_lastexcs.contains(LastExc(None))) {
                           // The handler guard is tau0 specialised to this operation (lastexc(op)
                           // and lastexc() become true, other lastexc atoms false), conjoined with
                           // blck0.
                           val handler_fma = mk_t_f_conjunction(List(mapping_tau_apply_lastexc(dltau0, LastExc(Some(op))), dlblck0))
                           // The case is tl-dnf(guard, true, Wnx(true)) conjoined with the handler
                           // program run over vl2s through mkvarprogexpr. This matches the
                           // antecedent form of the lastdnf h2 rules.
                           List(Exprfuns.mkcon(Ap(GlobalSig.tl_dnf_op, List(handler_fma, GlobalSig.true_op, Wnx(GlobalSig.true_op))), ExprConstrs.mkvarprogexpr(vl2s, prog)))
                         } else {
                           List()
                         }
                       case DefaultHandler(prog) =>
                         // The default handler covers each used lastexc that no operation handler
                         // catches, plus lastexc(). Example: used = [lastexc(), lastexc(E1),
                         // lastexc(E2)] with an E1 handler and a default, so handled =
                         // [lastexc(E1), lastexc()]. The difference is [lastexc(E2)], and
                         // handler_lexes holds lastexc(E2) and lastexc().
                         val handler_lexes = Primitive.detunion(Primitive.detdifference(used_lastexcs, handled_lastexcs), List(LastExc(None)))
                         // No case is emitted when none of those atoms occurs in tau0. Example:
                         // tau0 mentions only lastexc(E1) and an E1 handler exists. Then
                         // handler_lexes is just lastexc(), which is not in used, so the default
                         // contributes nothing.
                         if (Primitive.detintersection(handler_lexes, used_lastexcs).isEmpty)  {
                           List()
                         } else {
                           // The guard is the disjunction of tau0 specialised to each covered
                           // atom, conjoined with blck0. The surrounding case has the same shape
                           // as in the operation-handler branch.
                           val handler_fma = mk_t_f_con(mk_t_f_disjunction(handler_lexes.map(mapping_tau_apply_lastexc(dltau0, _))), dlblck0)
                           List(Exprfuns.mkcon(Ap(GlobalSig.tl_dnf_op, List(handler_fma, GlobalSig.true_op, Wnx(GlobalSig.true_op))), ExprConstrs.mkvarprogexpr(vl2s, prog)))
                         }
                       }),
                          List({
                            // The final disjunct is false when a default handler exists, or when
                            // every lastexc atom of tau0 is caught by some handler. Otherwise it
                            // describes a last step that ends with an uncaught exception.
                            if (handled_lastexcs.contains(LastExc(None)) || Primitive.detdifference(dltau0.tl_lastexcs, handled_lastexcs).isEmpty) {
                             GlobalSig.false_op
                           } else {
                              // The uncaught case requires lastexc() and the negation of each
                              // caught operation-specific lastexc; the filter keeps only entries
                              // with an operation. Example with a single E1 handler: tl-dnf(tau0
                              // and blck0 and lastexc() and not lastexc(E1), true, Laststep).
                              val negated_lastexcs = handled_lastexcs.filter(!_.optop.isEmpty).map(Exprfuns.mkneg(_))
                              Ap(GlobalSig.tl_dnf_op, List(mk_t_f_conjunction(dltau0 :: dlblck0 :: LastExc(None) :: negated_lastexcs), GlobalSig.true_op, Laststep))
                            }})).flatten))

    (dlhdl, (dltau0, dlblck0))
  }

  /**
   * Pattern-level wrapper. It matches tau, blck, vl2 and ehl, runs param_exc_rgbox_try_last_app,
   * and binds hdl, tau0 and blck0.
   */
  def sparam_exc_rgbox_try_last(mtau : PatExpr, mblck : PatExpr, mvl2 : PatVl, mehl  : PatEhl, mhdl : PatExpr, mtau0 : PatExpr,
                            mblck0 : PatExpr) =
    // The PatPair nesting must mirror the function's tuple shapes exactly, on both the input side
    // ((tau, blck), (vl2, ehl)) and the output side (hdl, (tau0, blck0)).
    Param.mksparam_app((PatPair(mtau, mblck), PatPair(mvl2, mehl)), (mhdl, PatPair(mtau0, mblck0)), param_exc_rgbox_try_last_app)

  /**
   * Builds $Phi0 for the any-lastexc step rules: a disjunction with one Snx case per handler plus
   * an uncaught case. Each handler case continues under not lastexc() with an rgbox that runs the
   * handler program with the same vl2, rely, guar, inv, phi and esl. Operation and default
   * handlers produce the same shape, and the operation is not tested. With dnf set, each case is
   * wrapped as tl-dnf(true, true, case).
   */
  def param_exc_rgbox_try_step_any_lastexc_h_app (dnf : Boolean) (in : ((List[Xov], List[ExceptionHandler]), ((Expr, Expr), (Expr, (Expr, List[ExceptionSpecification]))))) : Expr = {
    val ((vl2, ehl), ((rely, guar), (inv, (phi, esl)))) = in
    // Cases follow handler order, one per handler, so a list of n handlers gives n handler cases
    // before the uncaught one.
    val handler_dnfs = ehl.map({
      case OpHandler(op,prog) => Snx(Exprfuns.mkcon(Exprfuns.mkneg(LastExc(None)), ExprConstrs.mkrgbox(vl2,rely,guar,inv,prog,phi,esl)))
      case DefaultHandler(prog) => Snx(Exprfuns.mkcon(Exprfuns.mkneg(LastExc(None)), ExprConstrs.mkrgbox(vl2,rely,guar,inv,prog,phi,esl)))
    })
    val unhandled_case =
      // A trailing default handler catches everything, so the uncaught case is false.
      if(!ehl.isEmpty && !ehl.last.ophandlerp) GlobalSig.false_op
      else {
        // The cast requires every handler reaching this branch to be an OpHandler, so a
        // DefaultHandler may appear only in last position. For handlers E1, E2 the case is
        // Snx(last and lastexc() and not lastexc(E1) and not lastexc(E2) and phi0). With no
        // handlers it is Snx(last and lastexc() and phi0).
        val negated_lastexcs = ehl.map(x => Exprfuns.mkneg(LastExc(Some(x.asInstanceOf[OpHandler].op))))
        // phi0 is the postcondition computed from phi and esl by RGbasic.param_exc_phi_esl_app,
        // the same computation that sparam_exc_phi_esl performs in the last-step rules.
        val phi0 = RGbasic.param_exc_phi_esl_app((phi, esl))
        Snx(mk_t_f_conjunction(List(Laststep,LastExc(None)) ++ negated_lastexcs :+ phi0))
      }
    // The uncaught case is appended after the handler cases. The dnf flag only decides whether
    // each case gets the tl-dnf(true, true, ·) wrapper.
    val all_cases = (handler_dnfs :+ unhandled_case).map(c =>
      if (dnf) {
        Ap(GlobalSig.tl_dnf_op, List(GlobalSig.true_op, GlobalSig.true_op, c))
      } else {
        c
      })
    // The result feeds $Phi0, which the rule patterns use under \X together with lastexc().
    mk_t_f_disjunction(all_cases)
  }

  // INPUTS:  vl2! ehl! rely! guar! inv! phi! esl! phi0!
  // OUTPUTS: none
  // EFFECT:  none
  // VALUE:   a disjunction
  def sparam_exc_rgbox_try_step_any_lastexc_h(mvl2 : PatVl, mehl : PatEhl, mrely : PatExpr, mguar : PatExpr, minv : PatExpr,
                                          mphi : PatExpr, mesl : PatEsl, mphi0 : PatExpr, dnf : Boolean) =
    // Pattern wrapper used by both any-lastexc rule forms. The dnf flag is fixed when the wrapper
    // is built: the h1 rules pass false and the h2 rules pass true.
    Param.mksparam_app((PatPair(mvl2, mehl), PatPair(PatPair(mrely, mguar), PatPair(minv, PatPair(mphi, mesl)))), mphi0, param_exc_rgbox_try_step_any_lastexc_h_app(dnf))

  /**
   * Diamond twin of the function above. The handler and uncaught cases are split in the same way,
   * but the handler continuation is an rgdia that also carries run.
   */
  def param_exc_rgdia_try_step_any_lastexc_h_app (dnf : Boolean) (in : ((List[Xov], List[ExceptionHandler]), ((Expr, Expr), ((Expr, Expr), (Expr, List[ExceptionSpecification]))))) : Expr = {
    val ((vl2, ehl), ((rely, guar), ((inv, run), (phi, esl)))) = in
    val handler_dnfs = ehl.map({
      case OpHandler(op,prog) => Snx(Exprfuns.mkcon(Exprfuns.mkneg(LastExc(None)), ExprConstrs.mkrgdia(vl2,rely,guar,inv,run,prog,phi,esl)))
      case DefaultHandler(prog) => Snx(Exprfuns.mkcon(Exprfuns.mkneg(LastExc(None)), ExprConstrs.mkrgdia(vl2,rely,guar,inv,run,prog,phi,esl)))
    })
    val unhandled_case =
      // The same rule as the box version: a trailing default makes the uncaught case false, and
      // otherwise each handler is cast to OpHandler.
      if(!ehl.isEmpty && !ehl.last.ophandlerp) GlobalSig.false_op
      else {
        val negated_lastexcs = ehl.map(x => Exprfuns.mkneg(LastExc(Some(x.asInstanceOf[OpHandler].op))))
        val phi0 = RGbasic.param_exc_phi_esl_app((phi, esl))
        Snx(mk_t_f_conjunction(List(Laststep,LastExc(None)) ++ negated_lastexcs :+ phi0))
      }
    val all_cases = (handler_dnfs :+ unhandled_case).map(c =>
      if (dnf) {
        Ap(GlobalSig.tl_dnf_op, List(GlobalSig.true_op, GlobalSig.true_op, c))
      } else {
        c
      })
    mk_t_f_disjunction(all_cases)
  }

  // INPUTS:  vl2! ehl! rely! guar! inv! run! phi! esl! phi0!
  // OUTPUTS: none
  // EFFECT:  none
  // VALUE:   a disjunction
  def sparam_exc_rgdia_try_step_any_lastexc_h(mvl2 : PatVl, mehl : PatEhl, mrely : PatExpr, mguar : PatExpr, minv : PatExpr,
                                          mrun : PatExpr, mphi : PatExpr, mesl : PatEsl, mphi0 : PatExpr, dnf : Boolean) =
    // Wrapper for the diamond any-lastexc rules. Here run is paired with inv inside the pattern
    // tuple, and the function's destructuring must follow that nesting.
    Param.mksparam_app((PatPair(mvl2, mehl), PatPair(PatPair(mrely, mguar), PatPair(PatPair(minv, mrun), PatPair(mphi, mesl)))), mphi0, param_exc_rgdia_try_step_any_lastexc_h_app(dnf))

  // INPUTS:  vl2! ehl! rely! guar! inv! phi! esl!
  // OUTPUTS: none
  // EFFECT:  none
  // VALUE:   a lambda expression
  def param_exc_rgbox_try_step_op_lastexc_h_app(in : (((List[Xov], Expr), (List[ExceptionHandler], Op)), ((Expr, Expr), (Expr, (Expr, List[ExceptionSpecification]))))) : Expr =
  {
    // Chooses what a thrown operation excop leads to and returns it as a one-parameter lambda,
    // applied in the rule patterns as $Exc($Phi0).
    val (((vl2, tau), (ehl, excop)), ((rely, guar), (inv, (phi, esl)))) = in
    // The fresh boolean avoids the variables of rely, guar, inv and vl2, collected by building
    // their conjunction and reading its vars.
    val forbs = mk_t_f_conjunction(List(rely,guar,inv) ++ vl2).vars
    val onebvar = DefNewSig.new_xov_list(List(GlobalSig.bool_var), List(), forbs, true)
    // The first operation handler for excop wins, so with duplicates the order of ehl decides.
    // ophandlerp is tested first, so op is read only from operation handlers.
    val opthandler = ehl.find(h => h.ophandlerp && h.op == excop)
    val lambdares =
      // With a matching handler the lambda ignores its argument and yields not lastexc() and an
      // rgbox that runs that handler's program. $Exc($Phi0) therefore stands for the handler
      // continuation instead of $Phi0.
      if (!opthandler.isEmpty) {
        Exprfuns.mkcon(Exprfuns.mkneg(LastExc(None)), ExprConstrs.mkrgbox(vl2, rely, guar, inv, opthandler.get.prog, phi, esl))
      } else {
        // With no match but a trailing default handler, the body has the same shape and uses the
        // default's program.
        if (!ehl.isEmpty && !ehl.last.ophandlerp) {
          Exprfuns.mkcon(Exprfuns.mkneg(LastExc(None)), ExprConstrs.mkrgbox(vl2, rely, guar, inv, ehl.last.prog, phi, esl))
        } else {
          // Otherwise the body is the bound variable, so $Exc($Phi0) gives back $Phi0, the formula
          // that sparam_exc_op_esl derived for op from esl. Example: ehl = [E1 handler] with excop
          // = E2 gives lambda b. b, while excop = E1 gives the E1 continuation.
          onebvar.head
        }
      }

    // The lambda binds onebvar in every branch, even when its body does not mention it.
    Lambda(onebvar, lambdares)
  }

  // INPUTS:  vl2! tau! ehl! op! rely! guar! inv! phi! esl! exc!
  // OUTPUTS: none
  // EFFECT:  none
  // VALUE:   a lambda
  def sparam_exc_rgbox_try_step_op_lastexc_h(mvl2 : PatVl, mtau : PatExpr, mop  :PatOp, mehl: PatEhl, mrely : PatExpr, mguar : PatExpr,
                                         minv : PatExpr, mphi : PatExpr, mesl : PatEsl, mexc : PatExpr) =
    // Wrapper: matches vl2, tau, ehl, op and the rgbox pieces, and binds the lambda to $Exc. The
    // op pattern supplies the excop component.
    Param.mksparam_app((PatPair(PatPair(mvl2, mtau), PatPair(mehl, mop)), PatPair(PatPair(mrely, mguar), PatPair(minv, PatPair(mphi, mesl)))), mexc, param_exc_rgbox_try_step_op_lastexc_h_app)

  // INPUTS:  vl2! ehl! rely! guar! inv! run! phi! esl!
  // OUTPUTS: none
  // EFFECT:  none
  // VALUE:   a lambda expression
  def param_exc_rgdia_try_step_op_lastexc_h_app(in : (((List[Xov], Expr), (List[ExceptionHandler], Op)), ((Expr, Expr), ((Expr, Expr), (Expr, List[ExceptionSpecification]))))) : Expr =
  {
    // Diamond twin: it chooses the handler the same way and builds an rgdia continuation that also
    // carries run.
    val (((vl2, tau), (ehl, excop)), ((rely, guar), ((inv, run), (phi, esl)))) = in
    val forbs = mk_t_f_conjunction(List(rely,guar,inv) ++ vl2).vars
    val onebvar = DefNewSig.new_xov_list(List(GlobalSig.bool_var), List(), forbs, true)
    val opthandler = ehl.find(h => h.ophandlerp && h.op == excop)
    val lambdares =
      if (!opthandler.isEmpty) {
        Exprfuns.mkcon(Exprfuns.mkneg(LastExc(None)), ExprConstrs.mkrgdia(vl2, rely, guar, inv, run, opthandler.get.prog, phi, esl))
      } else {
        if (!ehl.isEmpty && !ehl.last.ophandlerp) {
          Exprfuns.mkcon(Exprfuns.mkneg(LastExc(None)), ExprConstrs.mkrgdia(vl2, rely, guar, inv, run, ehl.last.prog, phi, esl))
        } else {
          onebvar.head
        }
      }

    Lambda(onebvar, lambdares)
  }

  // INPUTS:  vl2! tau! ehl! op! rely! guar! inv! run! phi! esl! exc!
  // OUTPUTS: none
  // EFFECT:  none
  // VALUE:   a lambda
  def sparam_exc_rgdia_try_step_op_lastexc_h(mvl2 : PatVl, mtau : PatExpr, mop  :PatOp, mehl: PatEhl, mrely : PatExpr, mguar : PatExpr,
                                             minv : PatExpr, mrun : PatExpr, mphi : PatExpr, mesl : PatEsl, mexc : PatExpr) =
    // Wrapper for the diamond op-lastexc rules. Its tuple nesting pairs inv with run, as the
    // function above destructures it.
    Param.mksparam_app((PatPair(PatPair(mvl2, mtau), PatPair(mehl, mop)), PatPair(PatPair(mrely, mguar), PatPair(PatPair(minv, mrun), PatPair(mphi, mesl)))), mexc, param_exc_rgdia_try_step_op_lastexc_h_app)



  /**
   * Lemma pattern. Under a premise, quantified over Boolvar, that relates runs of alpha2 to runs
   * of alpha1, the rgbox of try alpha1 implies the rgbox of try alpha2. vl2, rely, guar, inv,
   * handlers, Phi and esl are shared.
   */
  private val parsedvalue_excrg_box_try_lem = Parse.parse_patexpr("    (all Boolvar. [: | [PL ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])]; [PL Boolvar]])\n             -> ([: $vl2 | $Rely, $Guar, $INV, try { $alpha1 } catch { $ehl }] ($Phi; $esl) -> [: $vl2 | $Rely, $Guar, $INV, try { $alpha2 } catch { $ehl }] ($Phi; $esl))")
  /**
   * prims_lem turns the pattern into a lemma primitive, and prims_dnf wraps it. The result
   * provides the prims_downfun/prims_upfun pair used by the strategy and the function below.
   */
  val excrg_box_try_lem0 = StrategyFct.prims_dnf(StrategyFct.prims_lem("rgbox try lem", parsedvalue_excrg_box_try_lem))
  /**
   * Strategy that applies an inner rule under the lemma. The state is moved down with
   * prims_downfun, the rule runs on the lowered state, and each option's result is lifted back
   * with prims_upfun. That lift uses the original state and the token mt from the same down step.
   */
  val excrg_box_try_lem = new Strategy[Tlseq, Tlseq](Hashval.hashval_rgb_try, (rule) => Genrule.r_make("", (state) => {
    val (downstate,mt) = excrg_box_try_lem0.prims_downfun(state);
    val opts = rule.r_func(downstate);
    // An inner rule with no options makes the whole strategy fail at once rather than return an
    // empty option list.
    if (opts.isEmpty) (throw fail);
    // Option names pass through unchanged. The lift happens only when an option's thunk is forced,
    // so options never chosen cause no prims_upfun call.
    opts.map((opt) => (opt._1, (() => {val rulestate = opt._2(); excrg_box_try_lem0.prims_upfun(state, mt, rulestate)})))
  }, Hashval.hashval_rgb_try))
  /**
   * Function form of the same composition: down, apply ruf, up, with no option list. Any failure
   * of ruf reaches the caller.
   */
  def excrg_box_try_lem_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq]  => Tlstate[Tlseq] =
    (state) => {val (downstate, mt) = excrg_box_try_lem0.prims_downfun(state)
    val rulestate = ruf(downstate)
    excrg_box_try_lem0.prims_upfun(state, mt, rulestate)};


  /**
   * Diamond form of the try lemma, with $Run between $INV and the try block on both sides of the
   * conclusion.
   */
  private val parsedvalue_excrg_dia_try_lem = Parse.parse_patexpr("    (all Boolvar. [: | [PL ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])]; [PL Boolvar]])\n             -> (\\<: $vl2 | $Rely, $Guar, $INV, $Run, try { $alpha1 } catch { $ehl } \\> ($Phi; $esl) -> \\<: $vl2 | $Rely, $Guar, $INV, $Run, try { $alpha2 } catch { $ehl } \\> ($Phi; $esl))")
  val excrg_dia_try_lem0 = StrategyFct.prims_dnf(StrategyFct.prims_lem("rgdia try lem", parsedvalue_excrg_dia_try_lem))
  /**
   * The same down/rule/up composition as excrg_box_try_lem, under the diamond lemma and its own
   * hash.
   */
  val excrg_dia_try_lem = new Strategy[Tlseq, Tlseq](Hashval.hashval_rgd_try, (rule) => Genrule.r_make("", (state) => {
    val (downstate,mt) = excrg_dia_try_lem0.prims_downfun(state);
    val opts = rule.r_func(downstate);
    if (opts.isEmpty) (throw fail);
    opts.map((opt) => (opt._1, (() => {val rulestate = opt._2(); excrg_dia_try_lem0.prims_upfun(state, mt, rulestate)})))
  }, Hashval.hashval_rgd_try))
  /**
   * Function form for the diamond lemma; mt must come from the same down step that produced the
   * state given to ruf.
   */
  def excrg_dia_try_lem_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq]  => Tlstate[Tlseq] =
    (state) => {val (downstate, mt) = excrg_dia_try_lem0.prims_downfun(state)
    val rulestate = ruf(downstate)
    excrg_dia_try_lem0.prims_upfun(state, mt, rulestate)};


  /**
   * A try around [PL false] is equivalent to true, whatever the handlers and postcondition are.
   */
  private val parsedvalue_excrg_box_try_false = Parse.parse_patexpr("[: $vl2 | $Rely, $Guar, $INV, try { [PL false] } catch { $ehl } ] ($phi; $esl)\n            <-> true")
  /**
   * primr_mlem builds a rewrite with no parameter function, because each variable on the right
   * side already occurs on the left.
   */
  val excrg_box_try_false0 = OperatorFct.primr_mlem("rgbox try false", parsedvalue_excrg_box_try_false)
  /**
   * The Tlrule layout repeated throughout the file. primr_testfunc runs when the rule is queried,
   * so applicability is settled before the single option is offered; only primr_appfunc is
   * deferred into the option's thunk.
   */
  val excrg_box_try_false = new Tlrule[Tlseq, Tlseq](excrg_box_try_false0.primr_hash, excrg_box_try_false0.primr_name, (state) => {
    val rulearg = excrg_box_try_false0.primr_testfunc(state);
    List((excrg_box_try_false0.primr_name, () => excrg_box_try_false0.primr_appfunc(state, rulearg)))})
  /**
   * Direct form: it tests and applies in one call, with no option list.
   */
  def excrg_box_try_false_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = excrg_box_try_false0.primr_testfunc(state); excrg_box_try_false0.primr_appfunc(state, rulearg)
   }


  /**
   * Diamond form: a try around [PL false] under \<: ... \> is equivalent to true.
   */
  private val parsedvalue_excrg_dia_try_false = Parse.parse_patexpr("\\<: $vl2 | $Rely, $Guar, $INV, $Run, try { [PL false] } catch { $ehl } \\> ($phi; $esl)\n            <-> true")
  val excrg_dia_try_false0 = OperatorFct.primr_mlem("rgdia try false", parsedvalue_excrg_dia_try_false)
  val excrg_dia_try_false = new Tlrule[Tlseq, Tlseq](excrg_dia_try_false0.primr_hash, excrg_dia_try_false0.primr_name, (state) => {
    val rulearg = excrg_dia_try_false0.primr_testfunc(state);
    List((excrg_dia_try_false0.primr_name, () => excrg_dia_try_false0.primr_appfunc(state, rulearg)))})
  def excrg_dia_try_false_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = excrg_dia_try_false0.primr_testfunc(state); excrg_dia_try_false0.primr_appfunc(state, rulearg)
   }


  /**
   * A disjunction inside the try block splits into a conjunction of two rgbox formulas with the
   * same context and handlers.
   */
  private val parsedvalue_excrg_box_try_dis = Parse.parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, try { [PL $Phi1 or $Phi2] } catch { $ehl }] ($phi; $esl)\n            <->     [: $vl2 | $Rely, $Guar, $INV, try { [PL $Phi1] } catch { $ehl }] ($phi; $esl)\n                and [: $vl2 | $Rely, $Guar, $INV, try { [PL $Phi2] } catch { $ehl }] ($phi; $esl)")
  val excrg_box_try_dis0 = OperatorFct.primr_mlem("rgbox try dis", parsedvalue_excrg_box_try_dis)
  val excrg_box_try_dis = new Tlrule[Tlseq, Tlseq](excrg_box_try_dis0.primr_hash, excrg_box_try_dis0.primr_name, (state) => {
    val rulearg = excrg_box_try_dis0.primr_testfunc(state);
    List((excrg_box_try_dis0.primr_name, () => excrg_box_try_dis0.primr_appfunc(state, rulearg)))})
  def excrg_box_try_dis_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = excrg_box_try_dis0.primr_testfunc(state); excrg_box_try_dis0.primr_appfunc(state, rulearg)
   }
  /**
   * Context variant, restricted by Genrule.r_path_starts_with_prefix to positions whose path
   * starts with [4, 0].
   */
  val excrg_box_ctxt_try_dis= Genrule.r_path_starts_with_prefix(excrg_box_try_dis, List(4,0))
  /**
   * Function counterpart with the same path prefix, built from the direct form rather than from
   * the Tlrule.
   */
  def excrg_box_ctxt_try_dis_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = Genrule.rfun_path_starts_with_prefix(excrg_box_try_dis_fun, List(4,0))(x0)


  /**
   * Diamond form of the disjunction split; each conjunct keeps $Run.
   */
  private val parsedvalue_excrg_dia_try_dis = Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, try { [PL $Phi1 or $Phi2] } catch { $ehl } \\> ($phi; $esl)\n            <->    \\<: $vl2 | $Rely, $Guar, $INV, $Run, try { [PL $Phi1] } catch { $ehl } \\> ($phi; $esl)\n                and \\<: $vl2 | $Rely, $Guar, $INV, $Run, try { [PL $Phi2] } catch { $ehl } \\> ($phi; $esl)")
  val excrg_dia_try_dis0 = OperatorFct.primr_mlem("rgdia try dis", parsedvalue_excrg_dia_try_dis)
  val excrg_dia_try_dis = new Tlrule[Tlseq, Tlseq](excrg_dia_try_dis0.primr_hash, excrg_dia_try_dis0.primr_name, (state) => {
    val rulearg = excrg_dia_try_dis0.primr_testfunc(state);
    List((excrg_dia_try_dis0.primr_name, () => excrg_dia_try_dis0.primr_appfunc(state, rulearg)))})
  def excrg_dia_try_dis_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = excrg_dia_try_dis0.primr_testfunc(state); excrg_dia_try_dis0.primr_appfunc(state, rulearg)
   }
  /**
   * Diamond context variant with the same [4, 0] prefix.
   */
  val excrg_dia_ctxt_try_dis= Genrule.r_path_starts_with_prefix(excrg_dia_try_dis, List(4,0))
  def excrg_dia_ctxt_try_dis_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = Genrule.rfun_path_starts_with_prefix(excrg_dia_try_dis_fun, List(4,0))(x0)


  /**
   * Context pattern for the quantifier rule, passed to sparam_exc_quant_esl together with the
   * metavariables.
   */
  private val parsedvalue_excrg_box_try_ex_psi = Parse.parse_patexpr("[: $vl2 | try { [PL $Rely] } catch { $ehl }] and $Guar and $INV and $phi")
  /**
   * An existential inside the try block becomes a universal over $vl0 around the rgbox, with $Phi0
   * as the new body of the program formula.
   */
  private val parsedvalue_excrg_box_try_ex = Parse.parse_patexpr("[: $vl2 | $Rely, $Guar, $INV, try { [PL ex $vl. $Phi] } catch { $ehl }] ($phi; $esl)\n                               <-> all $vl0. [: $vl2 | $Rely, $Guar, $INV, try { [PL $Phi0] } catch { $ehl }] ($phi; $esl)")
  /**
   * primr_pmlem pairs the pattern with a parameter function. sparam_exc_quant_esl computes $vl0
   * and $Phi0 from $vl, $Phi, the context pattern and $esl before the right side is instantiated.
   */
  val excrg_box_try_ex0 = OperatorFct.primr_pmlem("rgbox try ex", parsedvalue_excrg_box_try_ex, RGbasic.sparam_exc_quant_esl(GlobalSig.vlmv, GlobalSig.bigphimv, parsedvalue_excrg_box_try_ex_psi, GlobalSig.eslmv, GlobalSig.vl0mv, GlobalSig.bigphi0mv))
  val excrg_box_try_ex = new Tlrule[Tlseq, Tlseq](excrg_box_try_ex0.primr_hash, excrg_box_try_ex0.primr_name, (state) => {
    val rulearg = excrg_box_try_ex0.primr_testfunc(state);
    List((excrg_box_try_ex0.primr_name, () => excrg_box_try_ex0.primr_appfunc(state, rulearg)))})
  def excrg_box_try_ex_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = excrg_box_try_ex0.primr_testfunc(state); excrg_box_try_ex0.primr_appfunc(state, rulearg)
   }


  /**
   * Context pattern for the diamond quantifier rule; its text is the same as the box one.
   */
  private val parsedvalue_excrg_dia_try_ex_psi = Parse.parse_patexpr("[: $vl2 | try { [PL $Rely] } catch { $ehl }] and $Guar and $INV and $phi")
  private val parsedvalue_excrg_dia_try_ex = Parse.parse_patexpr("\\<: $vl2 | $Rely, $Guar, $INV, $Run, try { [PL ex $vl. $Phi] } catch { $ehl } \\> ($phi; $esl)\n                               <-> all $vl0. \\<: $vl2 | $Rely, $Guar, $INV, $Run, try { [PL $Phi0] } catch { $ehl } \\> ($phi; $esl)")
  /**
   * The same parameter computation as the box rule, for the diamond pattern.
   */
  val excrg_dia_try_ex0 = OperatorFct.primr_pmlem("rgdia try ex", parsedvalue_excrg_dia_try_ex, RGbasic.sparam_exc_quant_esl(GlobalSig.vlmv, GlobalSig.bigphimv, parsedvalue_excrg_dia_try_ex_psi, GlobalSig.eslmv, GlobalSig.vl0mv, GlobalSig.bigphi0mv))
  val excrg_dia_try_ex = new Tlrule[Tlseq, Tlseq](excrg_dia_try_ex0.primr_hash, excrg_dia_try_ex0.primr_name, (state) => {
    val rulearg = excrg_dia_try_ex0.primr_testfunc(state);
    List((excrg_dia_try_ex0.primr_name, () => excrg_dia_try_ex0.primr_appfunc(state, rulearg)))})
  def excrg_dia_try_ex_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = excrg_dia_try_ex0.primr_testfunc(state); excrg_dia_try_ex0.primr_appfunc(state, rulearg)
   }


  /**
   * Last-step case of a program that starts with a tl-dnf block whose tail is last. The rgbox
   * reduces to an implication from tau0, blck0 and not lastexc() to the rgbox of the rest of the
   * program, beta.
   */
  private val parsedvalue_excrg_box_lastdnf_try_h1 = Parse.parse_patexpr("   [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, last)]; $beta] ($Phi; $esl)\n                                     <-> ($tau0 and $blck0 and not lastexc() -> [: $vl2 | $Rely, $Guar, $INV, $beta] ($Phi; $esl))")
  /**
   * Parameters: sparam_and pairs sparam_stp on $tau/$blck with a sequence. That sequence first
   * derives $tau0/$blck0 through sparam_last, then $Phi0 from $Phi and $esl.
   */
  val excrg_box_lastdnf_try_h10 = OperatorFct.primr_pmlem("rgbox lastdnf try", parsedvalue_excrg_box_lastdnf_try_h1, Param.sparam_and(Param.sparam_stp(GlobalSig.taumv, GlobalSig.blckmv), Param.sparam_seq(Param.sparam_last(GlobalSig.taumv, GlobalSig.blckmv, GlobalSig.tau0mv, GlobalSig.blck0mv), RGbasic.sparam_exc_phi_esl(GlobalSig.bigphimv, GlobalSig.eslmv, GlobalSig.bigphi0mv))))
  val excrg_box_lastdnf_try_h1 = new Tlrule[Tlseq, Tlseq](excrg_box_lastdnf_try_h10.primr_hash, excrg_box_lastdnf_try_h10.primr_name, (state) => {
    val rulearg = excrg_box_lastdnf_try_h10.primr_testfunc(state);
    List((excrg_box_lastdnf_try_h10.primr_name, () => excrg_box_lastdnf_try_h10.primr_appfunc(state, rulearg)))})
  def excrg_box_lastdnf_try_h1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = excrg_box_lastdnf_try_h10.primr_testfunc(state); excrg_box_lastdnf_try_h10.primr_appfunc(state, rulearg)
   }


  /**
   * Diamond form of the last-step rule; beta keeps $Run.
   */
  private val parsedvalue_excrg_dia_lastdnf_try_h1 = Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, last)]; $beta \\> ($Phi; $esl)\n                                     <-> ($tau0 and $blck0 and not lastexc() -> \\<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \\> ($Phi; $esl))")
  val excrg_dia_lastdnf_try_h10 = OperatorFct.primr_pmlem("rgdia lastdnf try", parsedvalue_excrg_dia_lastdnf_try_h1, Param.sparam_and(Param.sparam_stp(GlobalSig.taumv, GlobalSig.blckmv), Param.sparam_seq(Param.sparam_last(GlobalSig.taumv, GlobalSig.blckmv, GlobalSig.tau0mv, GlobalSig.blck0mv), RGbasic.sparam_exc_phi_esl(GlobalSig.bigphimv, GlobalSig.eslmv, GlobalSig.bigphi0mv))))
  val excrg_dia_lastdnf_try_h1 = new Tlrule[Tlseq, Tlseq](excrg_dia_lastdnf_try_h10.primr_hash, excrg_dia_lastdnf_try_h10.primr_name, (state) => {
    val rulearg = excrg_dia_lastdnf_try_h10.primr_testfunc(state);
    List((excrg_dia_lastdnf_try_h10.primr_name, () => excrg_dia_lastdnf_try_h10.primr_appfunc(state, rulearg)))})
  def excrg_dia_lastdnf_try_h1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = excrg_dia_lastdnf_try_h10.primr_testfunc(state); excrg_dia_lastdnf_try_h10.primr_appfunc(state, rulearg)
   }


  /**
   * The same rule with the antecedent kept in tl-dnf form, tl-dnf(tau0 and blck0 and not
   * lastexc(), true, \W true). It shares its rule name with the h1 form.
   */
  private val parsedvalue_excrg_box_lastdnf_try_h2 = Parse.parse_patexpr("[: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, last)]; $beta] ($Phi; $esl)\n                         <-> (tl-dnf($tau0 and $blck0 and not lastexc(), true, \\W true) -> [: $vl2 | $Rely, $Guar, $INV, $beta] ($Phi; $esl))")
  val excrg_box_lastdnf_try_h20 = OperatorFct.primr_pmlem("rgbox lastdnf try", parsedvalue_excrg_box_lastdnf_try_h2, Param.sparam_and(Param.sparam_stp(GlobalSig.taumv, GlobalSig.blckmv), Param.sparam_seq(Param.sparam_last(GlobalSig.taumv, GlobalSig.blckmv, GlobalSig.tau0mv, GlobalSig.blck0mv), RGbasic.sparam_exc_phi_esl(GlobalSig.bigphimv, GlobalSig.eslmv, GlobalSig.bigphi0mv))))
  val excrg_box_lastdnf_try_h2 = new Tlrule[Tlseq, Tlseq](excrg_box_lastdnf_try_h20.primr_hash, excrg_box_lastdnf_try_h20.primr_name, (state) => {
    val rulearg = excrg_box_lastdnf_try_h20.primr_testfunc(state);
    List((excrg_box_lastdnf_try_h20.primr_name, () => excrg_box_lastdnf_try_h20.primr_appfunc(state, rulearg)))})
  def excrg_box_lastdnf_try_h2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = excrg_box_lastdnf_try_h20.primr_testfunc(state); excrg_box_lastdnf_try_h20.primr_appfunc(state, rulearg)
   }


  /**
   * Diamond form of the tl-dnf antecedent variant, with the same parameter chain as the box rule.
   */
  private val parsedvalue_excrg_dia_lastdnf_try_h2 = Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, last)]; $beta \\> ($Phi; $esl)\n                         <-> (tl-dnf($tau0 and $blck0 and not lastexc(), true, \\W true) -> \\<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \\> ($Phi; $esl))")
  val excrg_dia_lastdnf_try_h20 = OperatorFct.primr_pmlem("rgdia lastdnf try", parsedvalue_excrg_dia_lastdnf_try_h2, Param.sparam_and(Param.sparam_stp(GlobalSig.taumv, GlobalSig.blckmv), Param.sparam_seq(Param.sparam_last(GlobalSig.taumv, GlobalSig.blckmv, GlobalSig.tau0mv, GlobalSig.blck0mv), RGbasic.sparam_exc_phi_esl(GlobalSig.bigphimv, GlobalSig.eslmv, GlobalSig.bigphi0mv))))
  val excrg_dia_lastdnf_try_h2 = new Tlrule[Tlseq, Tlseq](excrg_dia_lastdnf_try_h20.primr_hash, excrg_dia_lastdnf_try_h20.primr_name, (state) => {
    val rulearg = excrg_dia_lastdnf_try_h20.primr_testfunc(state);
    List((excrg_dia_lastdnf_try_h20.primr_name, () => excrg_dia_lastdnf_try_h20.primr_appfunc(state, rulearg)))})
  def excrg_dia_lastdnf_try_h2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = excrg_dia_lastdnf_try_h20.primr_testfunc(state); excrg_dia_lastdnf_try_h20.primr_appfunc(state, rulearg)
   }

  /**
   * A step inside a try whose next state is last with no exception. It splits into two
   * obligations: guar and invariant preservation for the step, and Phi in the next state once rely
   * and the $INVd form of the invariant hold.
   */
  private val parsedvalue_excrg_box_try_step_no_lastexc_h1 = Parse.parse_patexpr(" [: $vl2 | $Rely, $Guar, $INV, try { [PL tl-dnf($tau, $blck, \\X (last and not lastexc()))] } catch { $ehl }] ($Phi; $esl)\n                        <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))\n                            and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)\n                                 -> \\X $Phi)")
  /**
   * $INVp and $INVd are derived from $INV by RGbasic.sparam_exc_invpd.
   */
  val excrg_box_try_step_no_lastexc_h10 = OperatorFct.primr_pmlem("try step no lastexc", parsedvalue_excrg_box_try_step_no_lastexc_h1, RGbasic.sparam_exc_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv))
  val excrg_box_try_step_no_lastexc_h1 = new Tlrule[Tlseq, Tlseq](excrg_box_try_step_no_lastexc_h10.primr_hash, excrg_box_try_step_no_lastexc_h10.primr_name, (state) => {
    val rulearg = excrg_box_try_step_no_lastexc_h10.primr_testfunc(state);
    List((excrg_box_try_step_no_lastexc_h10.primr_name, () => excrg_box_try_step_no_lastexc_h10.primr_appfunc(state, rulearg)))})
  def excrg_box_try_step_no_lastexc_h1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = excrg_box_try_step_no_lastexc_h10.primr_testfunc(state); excrg_box_try_step_no_lastexc_h10.primr_appfunc(state, rulearg)
   }

  /**
   * tl-dnf variant of the same rule: the step guard is written tl-dnf(tau and blck, true, \X
   * true), and the next-state goal is tl-dnf(true, true, \X Phi).
   */
  private val parsedvalue_excrg_box_try_step_no_lastexc_h2 = Parse.parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, try { [PL tl-dnf($tau, $blck, \\X (last and not lastexc()))] } catch { $ehl }] ($Phi; $esl)\n           <->     (tl-dnf($tau and $blck, true, \\X true) -> $Guar and ($INV -> $INVp))\n               and (   tl-dnf($tau and $blck, true, \\X true) and $Guar and $Rely and ($INV -> $INVd)\n                    -> tl-dnf(true, true, \\X $Phi))")
  val excrg_box_try_step_no_lastexc_h20 = OperatorFct.primr_pmlem("rgbox try step no lastexc", parsedvalue_excrg_box_try_step_no_lastexc_h2, RGbasic.sparam_exc_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv))
  val excrg_box_try_step_no_lastexc_h2 = new Tlrule[Tlseq, Tlseq](excrg_box_try_step_no_lastexc_h20.primr_hash, excrg_box_try_step_no_lastexc_h20.primr_name, (state) => {
    val rulearg = excrg_box_try_step_no_lastexc_h20.primr_testfunc(state);
    List((excrg_box_try_step_no_lastexc_h20.primr_name, () => excrg_box_try_step_no_lastexc_h20.primr_appfunc(state, rulearg)))})
  def excrg_box_try_step_no_lastexc_h2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = excrg_box_try_step_no_lastexc_h20.primr_testfunc(state); excrg_box_try_step_no_lastexc_h20.primr_appfunc(state, rulearg)
   }

  /**
   * Diamond form of the tl-dnf no-exception step; it keeps $Run on the left, and the right side
   * has no rgdia left.
   */
  private val parsedvalue_excrg_dia_try_step_no_lastexc_h2 = Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, try { [PL tl-dnf($tau, $blck, \\X (last and not lastexc()))] } catch { $ehl } \\> ($Phi; $esl)\n           <->     (tl-dnf($tau and $blck, true, \\X true) -> $Guar and ($INV -> $INVp))\n               and (   tl-dnf($tau and $blck, true, \\X true) and $Guar and $Rely and ($INV -> $INVd)\n                    -> tl-dnf(true, true, \\X $Phi))")
  val excrg_dia_try_step_no_lastexc_h20 = OperatorFct.primr_pmlem("rgdia try step no lastexc", parsedvalue_excrg_dia_try_step_no_lastexc_h2, RGbasic.sparam_exc_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv))
  val excrg_dia_try_step_no_lastexc_h2 = new Tlrule[Tlseq, Tlseq](excrg_dia_try_step_no_lastexc_h20.primr_hash, excrg_dia_try_step_no_lastexc_h20.primr_name, (state) => {
    val rulearg = excrg_dia_try_step_no_lastexc_h20.primr_testfunc(state);
    List((excrg_dia_try_step_no_lastexc_h20.primr_name, () => excrg_dia_try_step_no_lastexc_h20.primr_appfunc(state, rulearg)))})
  def excrg_dia_try_step_no_lastexc_h2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = excrg_dia_try_step_no_lastexc_h20.primr_testfunc(state); excrg_dia_try_step_no_lastexc_h20.primr_appfunc(state, rulearg)
   }

  /**
   * A step whose next state is last and raised some exception. The next-state obligation is
   * lastexc() and $Phi0, where $Phi0 is the handler case split built by
   * sparam_exc_rgbox_try_step_any_lastexc_h.
   */
  private val parsedvalue_excrg_box_try_step_any_lastexc_h1 = Parse.parse_patexpr(" [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \\X (last and lastexc()))]; $beta] ($Phi; $esl)\n                        <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))\n                            and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)\n                                 -> \\X (lastexc() and $Phi0))")
  /**
   * The sequence computes $INVp/$INVd first, then $Phi0 with dnf = false, so the cases stay
   * unwrapped like the rest of this rule.
   */
  val excrg_box_try_step_any_lastexc_h10 = OperatorFct.primr_pmlem("try step any lastexc", parsedvalue_excrg_box_try_step_any_lastexc_h1, Param.sparam_seq(RGbasic.sparam_exc_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv), 
  sparam_exc_rgbox_try_step_any_lastexc_h(GlobalSig.vl2mv,GlobalSig.ehlmv,GlobalSig.relymv,GlobalSig.guarmv,GlobalSig.invmv,GlobalSig.phimv,GlobalSig.eslmv,GlobalSig.phi0mv, false)))
  val excrg_box_try_step_any_lastexc_h1 = new Tlrule[Tlseq, Tlseq](excrg_box_try_step_any_lastexc_h10.primr_hash, excrg_box_try_step_any_lastexc_h10.primr_name, (state) => {
    val rulearg = excrg_box_try_step_any_lastexc_h10.primr_testfunc(state);
    List((excrg_box_try_step_any_lastexc_h10.primr_name, () => excrg_box_try_step_any_lastexc_h10.primr_appfunc(state, rulearg)))})
  def excrg_box_try_step_any_lastexc_h1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = excrg_box_try_step_any_lastexc_h10.primr_testfunc(state); excrg_box_try_step_any_lastexc_h10.primr_appfunc(state, rulearg)
   }
	
  /**
   * Diamond form; $Phi0 comes from the rgdia case split, which also carries $Run into each handler
   * continuation.
   */
  private val parsedvalue_excrg_dia_try_step_any_lastexc_h1 = Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \\X (last and lastexc()))]; $beta \\> ($Phi; $esl)\n                        <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))\n                            and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)\n                                 -> \\X (lastexc() and $Phi0))")
   val excrg_dia_try_step_any_lastexc_h10 = OperatorFct.primr_pmlem("try step any lastexc", parsedvalue_excrg_dia_try_step_any_lastexc_h1, Param.sparam_seq(RGbasic.sparam_exc_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv), 
  sparam_exc_rgdia_try_step_any_lastexc_h(GlobalSig.vl2mv,GlobalSig.ehlmv,GlobalSig.relymv,GlobalSig.guarmv,GlobalSig.invmv,GlobalSig.runmv,GlobalSig.phimv,GlobalSig.eslmv,GlobalSig.phi0mv, false)))
  val excrg_dia_try_step_any_lastexc_h1 = new Tlrule[Tlseq, Tlseq](excrg_dia_try_step_any_lastexc_h10.primr_hash, excrg_dia_try_step_any_lastexc_h10.primr_name, (state) => {
    val rulearg = excrg_dia_try_step_any_lastexc_h10.primr_testfunc(state);
    List((excrg_dia_try_step_any_lastexc_h10.primr_name, () => excrg_dia_try_step_any_lastexc_h10.primr_appfunc(state, rulearg)))})
  def excrg_dia_try_step_any_lastexc_h1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = excrg_dia_try_step_any_lastexc_h10.primr_testfunc(state); excrg_dia_try_step_any_lastexc_h10.primr_appfunc(state, rulearg)
   }

  /**
   * tl-dnf variant: the step guards are written as tl-dnf, and the helper is called with dnf =
   * true, so each case of $Phi0 is wrapped as tl-dnf(true, true, case).
   */
  private val parsedvalue_excrg_box_try_step_any_lastexc_h2 = Parse.parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \\X (last and lastexc()))]; $beta] ($Phi; $esl)\n           <->     (tl-dnf($tau and $blck, true, \\X true) -> $Guar and ($INV -> $INVp))\n               and (   tl-dnf($tau and $blck, true, \\X true) and $Guar and $Rely and ($INV -> $INVd)\n                    -> \\X (lastexc() and $Phi0))")
  val excrg_box_try_step_any_lastexc_h20 = OperatorFct.primr_pmlem("rgbox try step any lastexc", parsedvalue_excrg_box_try_step_any_lastexc_h2, Param.sparam_seq(RGbasic.sparam_exc_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv), 
  sparam_exc_rgbox_try_step_any_lastexc_h(GlobalSig.vl2mv,GlobalSig.ehlmv,GlobalSig.relymv,GlobalSig.guarmv,GlobalSig.invmv,GlobalSig.phimv,GlobalSig.eslmv,GlobalSig.phi0mv, true)))
  val excrg_box_try_step_any_lastexc_h2 = new Tlrule[Tlseq, Tlseq](excrg_box_try_step_any_lastexc_h20.primr_hash, excrg_box_try_step_any_lastexc_h20.primr_name, (state) => {
    val rulearg = excrg_box_try_step_any_lastexc_h20.primr_testfunc(state);
    List((excrg_box_try_step_any_lastexc_h20.primr_name, () => excrg_box_try_step_any_lastexc_h20.primr_appfunc(state, rulearg)))})
  def excrg_box_try_step_any_lastexc_h2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = excrg_box_try_step_any_lastexc_h20.primr_testfunc(state); excrg_box_try_step_any_lastexc_h20.primr_appfunc(state, rulearg)
   }
	
  /**
   * Diamond tl-dnf variant, also calling its helper with dnf = true.
   */
  private val parsedvalue_excrg_dia_try_step_any_lastexc_h2 = Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \\X (last and lastexc()))]; $beta \\> ($Phi; $esl)\n           <->     (tl-dnf($tau and $blck, true, \\X true) -> $Guar and ($INV -> $INVp))\n               and (   tl-dnf($tau and $blck, true, \\X true) and $Guar and $Rely and ($INV -> $INVd)\n                    -> \\X (lastexc() and $Phi0))")
  val excrg_dia_try_step_any_lastexc_h20 = OperatorFct.primr_pmlem("rgdia try step any lastexc", parsedvalue_excrg_dia_try_step_any_lastexc_h2, Param.sparam_seq(RGbasic.sparam_exc_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv), 
  sparam_exc_rgdia_try_step_any_lastexc_h(GlobalSig.vl2mv,GlobalSig.ehlmv,GlobalSig.relymv,GlobalSig.guarmv,GlobalSig.invmv,GlobalSig.runmv,GlobalSig.phimv,GlobalSig.eslmv,GlobalSig.phi0mv, true)))
  val excrg_dia_try_step_any_lastexc_h2 = new Tlrule[Tlseq, Tlseq](excrg_dia_try_step_any_lastexc_h20.primr_hash, excrg_dia_try_step_any_lastexc_h20.primr_name, (state) => {
    val rulearg = excrg_dia_try_step_any_lastexc_h20.primr_testfunc(state);
    List((excrg_dia_try_step_any_lastexc_h20.primr_name, () => excrg_dia_try_step_any_lastexc_h20.primr_appfunc(state, rulearg)))})
  def excrg_dia_try_step_any_lastexc_h2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = excrg_dia_try_step_any_lastexc_h20.primr_testfunc(state); excrg_dia_try_step_any_lastexc_h20.primr_appfunc(state, rulearg)
   }

  /**
   * A step that ends with exception op inside a try. The next-state obligation is $Exc applied to
   * $Phi0: a matching handler's rgbox takes its place, and without a matching handler $Phi0 itself
   * remains.
   */
  private val parsedvalue_excrg_box_try_step_op_lastexc_h1 = Parse.parse_patexpr(" [: $vl2 | $Rely, $Guar, $INV, try { [PL tl-dnf($tau, $blck, \\X (last and lastexc($op)))] } catch { $ehl }] ($Phi; $esl)\n                        <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))\n                            and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)\n                                 -> \\X $Exc($Phi0))")
  /**
   * Parameters in order: $INVp/$INVd, then $Phi0 for op from $esl through sparam_exc_op_esl, then
   * the $Exc lambda from the handler list. The Bigphi metavariable is passed as phi to the
   * lambda's rgbox.
   */
  val excrg_box_try_step_op_lastexc_h10 = OperatorFct.primr_pmlem("try step op lastexc", parsedvalue_excrg_box_try_step_op_lastexc_h1, Param.sparam_seq(Param.sparam_seq(RGbasic.sparam_exc_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv), 
  RGbasic.sparam_exc_op_esl(GlobalSig.eslmv, GlobalSig.opmv, GlobalSig.bigphi0mv)),
  sparam_exc_rgbox_try_step_op_lastexc_h(GlobalSig.vl2mv,GlobalSig.taumv,GlobalSig.opmv,GlobalSig.ehlmv,GlobalSig.relymv,GlobalSig.guarmv,GlobalSig.invmv,GlobalSig.bigphimv,GlobalSig.eslmv,GlobalSig.Excmv)))
  val excrg_box_try_step_op_lastexc_h1 = new Tlrule[Tlseq, Tlseq](excrg_box_try_step_op_lastexc_h10.primr_hash, excrg_box_try_step_op_lastexc_h10.primr_name, (state) => {
    val rulearg = excrg_box_try_step_op_lastexc_h10.primr_testfunc(state);
    List((excrg_box_try_step_op_lastexc_h10.primr_name, () => excrg_box_try_step_op_lastexc_h10.primr_appfunc(state, rulearg)))})
  def excrg_box_try_step_op_lastexc_h1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = excrg_box_try_step_op_lastexc_h10.primr_testfunc(state); excrg_box_try_step_op_lastexc_h10.primr_appfunc(state, rulearg)
   }

  /**
   * Diamond form; the $Exc lambda here continues with rgdia and $Run.
   */
  private val parsedvalue_excrg_dia_try_step_op_lastexc_h1 = Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, try { [PL tl-dnf($tau, $blck, \\X (last and lastexc($op)))] } catch { $ehl } \\> ($Phi; $esl)\n                        <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))\n                            and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)\n                                 -> \\X $Exc($Phi0))")
  val excrg_dia_try_step_op_lastexc_h10 = OperatorFct.primr_pmlem("try step op lastexc", parsedvalue_excrg_dia_try_step_op_lastexc_h1, Param.sparam_seq(Param.sparam_seq(RGbasic.sparam_exc_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv), 
  RGbasic.sparam_exc_op_esl(GlobalSig.eslmv, GlobalSig.opmv, GlobalSig.bigphi0mv)),
  sparam_exc_rgdia_try_step_op_lastexc_h(GlobalSig.vl2mv,GlobalSig.taumv,GlobalSig.opmv,GlobalSig.ehlmv,GlobalSig.relymv,GlobalSig.guarmv,GlobalSig.invmv,GlobalSig.runmv,GlobalSig.bigphimv,GlobalSig.eslmv,GlobalSig.Excmv)))
  val excrg_dia_try_step_op_lastexc_h1 = new Tlrule[Tlseq, Tlseq](excrg_dia_try_step_op_lastexc_h10.primr_hash, excrg_dia_try_step_op_lastexc_h10.primr_name, (state) => {
    val rulearg = excrg_dia_try_step_op_lastexc_h10.primr_testfunc(state);
    List((excrg_dia_try_step_op_lastexc_h10.primr_name, () => excrg_dia_try_step_op_lastexc_h10.primr_appfunc(state, rulearg)))})
  def excrg_dia_try_step_op_lastexc_h1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = excrg_dia_try_step_op_lastexc_h10.primr_testfunc(state); excrg_dia_try_step_op_lastexc_h10.primr_appfunc(state, rulearg)
   }

  /**
   * tl-dnf variant: the next-state goal is tl-dnf(true, true, \X $Exc($Phi0)), with the same
   * three-step parameter chain.
   */
  private val parsedvalue_excrg_box_try_step_op_lastexc_h2 = Parse.parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, try { [PL tl-dnf($tau, $blck, \\X (last and lastexc($op)))] } catch { $ehl }] ($Phi; $esl)\n           <->     (tl-dnf($tau and $blck, true, \\X true) -> $Guar and ($INV -> $INVp))\n               and (   tl-dnf($tau and $blck, true, \\X true) and $Guar and $Rely and ($INV -> $INVd)\n                    -> tl-dnf(true, true, \\X $Exc($Phi0)))")
  val excrg_box_try_step_op_lastexc_h20 = OperatorFct.primr_pmlem("rgbox try step op lastexc", parsedvalue_excrg_box_try_step_op_lastexc_h2, Param.sparam_seq(Param.sparam_seq(RGbasic.sparam_exc_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv), 
  RGbasic.sparam_exc_op_esl(GlobalSig.eslmv, GlobalSig.opmv, GlobalSig.bigphi0mv)),
  sparam_exc_rgbox_try_step_op_lastexc_h(GlobalSig.vl2mv,GlobalSig.taumv,GlobalSig.opmv,GlobalSig.ehlmv,GlobalSig.relymv,GlobalSig.guarmv,GlobalSig.invmv,GlobalSig.bigphimv,GlobalSig.eslmv,GlobalSig.Excmv)))
  val excrg_box_try_step_op_lastexc_h2 = new Tlrule[Tlseq, Tlseq](excrg_box_try_step_op_lastexc_h20.primr_hash, excrg_box_try_step_op_lastexc_h20.primr_name, (state) => {
    val rulearg = excrg_box_try_step_op_lastexc_h20.primr_testfunc(state);
    List((excrg_box_try_step_op_lastexc_h20.primr_name, () => excrg_box_try_step_op_lastexc_h20.primr_appfunc(state, rulearg)))})
  def excrg_box_try_step_op_lastexc_h2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = excrg_box_try_step_op_lastexc_h20.primr_testfunc(state); excrg_box_try_step_op_lastexc_h20.primr_appfunc(state, rulearg)
   }

  /**
   * Diamond tl-dnf variant of the op-exception step.
   */
  private val parsedvalue_excrg_dia_try_step_op_lastexc_h2 = Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, try { [PL tl-dnf($tau, $blck, \\X (last and lastexc($op)))] } catch { $ehl } \\> ($Phi; $esl)\n           <->     (tl-dnf($tau and $blck, true, \\X true) -> $Guar and ($INV -> $INVp))\n               and (   tl-dnf($tau and $blck, true, \\X true) and $Guar and $Rely and ($INV -> $INVd)\n                    -> tl-dnf(true, true, \\X $Exc($Phi0)))")
  val excrg_dia_try_step_op_lastexc_h20 = OperatorFct.primr_pmlem("rgdia try step op lastexc", parsedvalue_excrg_dia_try_step_op_lastexc_h2, Param.sparam_seq(Param.sparam_seq(RGbasic.sparam_exc_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv), 
  RGbasic.sparam_exc_op_esl(GlobalSig.eslmv, GlobalSig.opmv, GlobalSig.bigphi0mv)),
  sparam_exc_rgdia_try_step_op_lastexc_h(GlobalSig.vl2mv,GlobalSig.taumv,GlobalSig.opmv,GlobalSig.ehlmv,GlobalSig.relymv,GlobalSig.guarmv,GlobalSig.invmv,GlobalSig.runmv,GlobalSig.bigphimv,GlobalSig.eslmv,GlobalSig.Excmv)))
  val excrg_dia_try_step_op_lastexc_h2 = new Tlrule[Tlseq, Tlseq](excrg_dia_try_step_op_lastexc_h20.primr_hash, excrg_dia_try_step_op_lastexc_h20.primr_name, (state) => {
    val rulearg = excrg_dia_try_step_op_lastexc_h20.primr_testfunc(state);
    List((excrg_dia_try_step_op_lastexc_h20.primr_name, () => excrg_dia_try_step_op_lastexc_h20.primr_appfunc(state, rulearg)))})
  def excrg_dia_try_step_op_lastexc_h2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = excrg_dia_try_step_op_lastexc_h20.primr_testfunc(state); excrg_dia_try_step_op_lastexc_h20.primr_appfunc(state, rulearg)
   }

  /**
   * A step whose next state is last, with no lastexc constraint in the pattern. The next-state
   * obligation is $Phi0, derived from $Phi and $esl.
   */
  private val parsedvalue_excrg_box_try_step_last_h1 = Parse.parse_patexpr(" [: $vl2 | $Rely, $Guar, $INV, try { [PL tl-dnf($tau, $blck, \\X last)] } catch { $ehl }] ($Phi; $esl)\n                        <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))\n                            and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)\n                                 -> \\X $Phi0)")
  /**
   * The sequence computes $INVp/$INVd first, then $Phi0 through sparam_exc_phi_esl.
   */
  val excrg_box_try_step_last_h10 = OperatorFct.primr_pmlem("try step last", parsedvalue_excrg_box_try_step_last_h1, Param.sparam_seq(RGbasic.sparam_exc_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv), RGbasic.sparam_exc_phi_esl(GlobalSig.bigphimv, GlobalSig.eslmv, GlobalSig.bigphi0mv)))
  val excrg_box_try_step_last_h1 = new Tlrule[Tlseq, Tlseq](excrg_box_try_step_last_h10.primr_hash, excrg_box_try_step_last_h10.primr_name, (state) => {
    val rulearg = excrg_box_try_step_last_h10.primr_testfunc(state);
    List((excrg_box_try_step_last_h10.primr_name, () => excrg_box_try_step_last_h10.primr_appfunc(state, rulearg)))})
  def excrg_box_try_step_last_h1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = excrg_box_try_step_last_h10.primr_testfunc(state); excrg_box_try_step_last_h10.primr_appfunc(state, rulearg)
   }
	
  /**
   * Diamond form of the last step, with the same parameter chain.
   */
  private val parsedvalue_excrg_dia_try_step_last_h1 = Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, try { [PL tl-dnf($tau, $blck, \\X last)] } catch { $ehl } \\> ($Phi; $esl)\n                        <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))\n                            and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)\n                                 -> \\X $Phi0)")
  val excrg_dia_try_step_last_h10 = OperatorFct.primr_pmlem("try step last", parsedvalue_excrg_dia_try_step_last_h1, Param.sparam_seq(RGbasic.sparam_exc_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv), RGbasic.sparam_exc_phi_esl(GlobalSig.bigphimv, GlobalSig.eslmv, GlobalSig.bigphi0mv)))
  val excrg_dia_try_step_last_h1 = new Tlrule[Tlseq, Tlseq](excrg_dia_try_step_last_h10.primr_hash, excrg_dia_try_step_last_h10.primr_name, (state) => {
    val rulearg = excrg_dia_try_step_last_h10.primr_testfunc(state);
    List((excrg_dia_try_step_last_h10.primr_name, () => excrg_dia_try_step_last_h10.primr_appfunc(state, rulearg)))})
  def excrg_dia_try_step_last_h1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = excrg_dia_try_step_last_h10.primr_testfunc(state); excrg_dia_try_step_last_h10.primr_appfunc(state, rulearg)
   }

  /**
   * tl-dnf variant: the next-state goal becomes tl-dnf(true, true, \X $Phi0).
   */
  private val parsedvalue_excrg_box_try_step_last_h2 = Parse.parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, try { [PL tl-dnf($tau, $blck, \\X last)] } catch { $ehl }] ($Phi; $esl)\n           <->     (tl-dnf($tau and $blck, true, \\X true) -> $Guar and ($INV -> $INVp))\n               and (   tl-dnf($tau and $blck, true, \\X true) and $Guar and $Rely and ($INV -> $INVd)\n                    -> tl-dnf(true, true, \\X $Phi0))")
  val excrg_box_try_step_last_h20 = OperatorFct.primr_pmlem("rgbox try step last", parsedvalue_excrg_box_try_step_last_h2, Param.sparam_seq(RGbasic.sparam_exc_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv), RGbasic.sparam_exc_phi_esl(GlobalSig.bigphimv, GlobalSig.eslmv, GlobalSig.bigphi0mv)))
  val excrg_box_try_step_last_h2 = new Tlrule[Tlseq, Tlseq](excrg_box_try_step_last_h20.primr_hash, excrg_box_try_step_last_h20.primr_name, (state) => {
    val rulearg = excrg_box_try_step_last_h20.primr_testfunc(state);
    List((excrg_box_try_step_last_h20.primr_name, () => excrg_box_try_step_last_h20.primr_appfunc(state, rulearg)))})
  def excrg_box_try_step_last_h2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = excrg_box_try_step_last_h20.primr_testfunc(state); excrg_box_try_step_last_h20.primr_appfunc(state, rulearg)
   }
	
  /**
   * Diamond tl-dnf variant of the last step.
   */
  private val parsedvalue_excrg_dia_try_step_last_h2 = Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, try { [PL tl-dnf($tau, $blck, \\X last)] } catch { $ehl } \\> ($Phi; $esl)\n           <->     (tl-dnf($tau and $blck, true, \\X true) -> $Guar and ($INV -> $INVp))\n               and (   tl-dnf($tau and $blck, true, \\X true) and $Guar and $Rely and ($INV -> $INVd)\n                    -> tl-dnf(true, true, \\X $Phi0))")
  val excrg_dia_try_step_last_h20 = OperatorFct.primr_pmlem("rgdia try step last", parsedvalue_excrg_dia_try_step_last_h2, Param.sparam_seq(RGbasic.sparam_exc_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv), RGbasic.sparam_exc_phi_esl(GlobalSig.bigphimv, GlobalSig.eslmv, GlobalSig.bigphi0mv)))
  val excrg_dia_try_step_last_h2 = new Tlrule[Tlseq, Tlseq](excrg_dia_try_step_last_h20.primr_hash, excrg_dia_try_step_last_h20.primr_name, (state) => {
    val rulearg = excrg_dia_try_step_last_h20.primr_testfunc(state);
    List((excrg_dia_try_step_last_h20.primr_name, () => excrg_dia_try_step_last_h20.primr_appfunc(state, rulearg)))})
  def excrg_dia_try_step_last_h2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = excrg_dia_try_step_last_h20.primr_testfunc(state); excrg_dia_try_step_last_h20.primr_appfunc(state, rulearg)
   }


  /**
   * General step: the next state continues the same try block with $Phi0 as the remaining program
   * formula. This h1 form writes the guards as tl-dnf.
   */
  private val parsedvalue_excrg_box_try_step_h1 = Parse.parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, try { [PL tl-dnf($tau, $blck, \\X $Phi0)] } catch { $ehl }] ($Phi; $esl)\n           <->     (tl-dnf($tau and $blck, true, \\X true) -> $Guar and ($INV -> $INVp))\n               and (   tl-dnf($tau and $blck, true, \\X true) and $Guar and $Rely and ($INV -> $INVd)\n                    -> tl-dnf(true, true, \\X [: $vl2 | $Rely, $Guar, $INV, try { [PL $Phi0] } catch { $ehl }] ($Phi; $esl)))")
  /**
   * Only $INVp/$INVd are computed; $Phi0 is bound by matching the left side.
   */
  val excrg_box_try_step_h10 = OperatorFct.primr_pmlem("rgbox try step", parsedvalue_excrg_box_try_step_h1, RGbasic.sparam_exc_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv))
  val excrg_box_try_step_h1 = new Tlrule[Tlseq, Tlseq](excrg_box_try_step_h10.primr_hash, excrg_box_try_step_h10.primr_name, (state) => {
    val rulearg = excrg_box_try_step_h10.primr_testfunc(state);
    List((excrg_box_try_step_h10.primr_name, () => excrg_box_try_step_h10.primr_appfunc(state, rulearg)))})
  def excrg_box_try_step_h1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = excrg_box_try_step_h10.primr_testfunc(state); excrg_box_try_step_h10.primr_appfunc(state, rulearg)
   }
	
  /**
   * Diamond general step, tl-dnf form; the continuation keeps $Run.
   */
  private val parsedvalue_excrg_dia_try_step_h1 = Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, try { [PL tl-dnf($tau, $blck, \\X $Phi0)] } catch { $ehl } \\> ($Phi; $esl)\n           <->     (tl-dnf($tau and $blck, true, \\X true) -> $Guar and ($INV -> $INVp))\n               and (   tl-dnf($tau and $blck, true, \\X true) and $Guar and $Rely and ($INV -> $INVd)\n                    -> tl-dnf(true, true, \\X \\<: $vl2 | $Rely, $Guar, $INV, $Run, try { [PL $Phi0] } catch { $ehl } \\> ($Phi; $esl)))")
  val excrg_dia_try_step_h10 = OperatorFct.primr_pmlem("rgdia try step", parsedvalue_excrg_dia_try_step_h1, RGbasic.sparam_exc_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv))
  val excrg_dia_try_step_h1 = new Tlrule[Tlseq, Tlseq](excrg_dia_try_step_h10.primr_hash, excrg_dia_try_step_h10.primr_name, (state) => {
    val rulearg = excrg_dia_try_step_h10.primr_testfunc(state);
    List((excrg_dia_try_step_h10.primr_name, () => excrg_dia_try_step_h10.primr_appfunc(state, rulearg)))})
  def excrg_dia_try_step_h1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = excrg_dia_try_step_h10.primr_testfunc(state); excrg_dia_try_step_h10.primr_appfunc(state, rulearg)
   }

  /**
   * The same general step in plain form, with the guard tau and blck and not last.
   */
  private val parsedvalue_excrg_box_try_step_h2 = Parse.parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, try { [PL tl-dnf($tau, $blck, \\X $Phi0)] } catch { $ehl }] ($Phi; $esl)\n                        <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))\n                            and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)\n                                 -> \\X [: $vl2 | $Rely, $Guar, $INV, try { [PL $Phi0] } catch { $ehl }] ($Phi; $esl))")
  val excrg_box_try_step_h20 = OperatorFct.primr_pmlem("rgbox try step", parsedvalue_excrg_box_try_step_h2, RGbasic.sparam_exc_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv))
  val excrg_box_try_step_h2 = new Tlrule[Tlseq, Tlseq](excrg_box_try_step_h20.primr_hash, excrg_box_try_step_h20.primr_name, (state) => {
    val rulearg = excrg_box_try_step_h20.primr_testfunc(state);
    List((excrg_box_try_step_h20.primr_name, () => excrg_box_try_step_h20.primr_appfunc(state, rulearg)))})
  def excrg_box_try_step_h2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = excrg_box_try_step_h20.primr_testfunc(state); excrg_box_try_step_h20.primr_appfunc(state, rulearg)
   }
	
  /**
   * Diamond general step in plain form.
   */
  private val parsedvalue_excrg_dia_try_step_h2 = Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, try { [PL tl-dnf($tau, $blck, \\X $Phi0)] } catch { $ehl } \\> ($Phi; $esl)\n                        <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))\n                            and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)\n                                 -> \\X \\<: $vl2 | $Rely, $Guar, $INV, $Run, try { [PL $Phi0] } catch { $ehl } \\> ($Phi; $esl))")
  val excrg_dia_try_step_h20 = OperatorFct.primr_pmlem("rgdia try step", parsedvalue_excrg_dia_try_step_h2, RGbasic.sparam_exc_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv))
  val excrg_dia_try_step_h2 = new Tlrule[Tlseq, Tlseq](excrg_dia_try_step_h20.primr_hash, excrg_dia_try_step_h20.primr_name, (state) => {
    val rulearg = excrg_dia_try_step_h20.primr_testfunc(state);
    List((excrg_dia_try_step_h20.primr_name, () => excrg_dia_try_step_h20.primr_appfunc(state, rulearg)))})
  def excrg_dia_try_step_h2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = excrg_dia_try_step_h20.primr_testfunc(state); excrg_dia_try_step_h20.primr_appfunc(state, rulearg)
   }

  /**
   * A weak-next tail splits into two rgbox formulas inside the same try: one for the last
   * alternative and one for the strong-next alternative, conjoined.
   */
  private val parsedvalue_excrg_box_try_wstep_h = Parse.parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, try { [PL tl-dnf($tau, $blck, \\W $Phi0)] } catch { $ehl }] ($Phi; $esl)\n           <->    [: $vl2 | $Rely, $Guar, $INV, try { [PL tl-dnf($tau, $blck, last)] } catch { $ehl }] ($Phi; $esl)\n               and [: $vl2 | $Rely, $Guar, $INV, try { [PL tl-dnf($tau, $blck, \\X $Phi0)] } catch { $ehl }] ($Phi; $esl)")
  /**
   * No parameters are needed; both right-side formulas reuse the left side's metavariables.
   */
  val excrg_box_try_wstep_h0 = OperatorFct.primr_mlem("rgbox try wstep", parsedvalue_excrg_box_try_wstep_h)
  val excrg_box_try_wstep_h = new Tlrule[Tlseq, Tlseq](excrg_box_try_wstep_h0.primr_hash, excrg_box_try_wstep_h0.primr_name, (state) => {
    val rulearg = excrg_box_try_wstep_h0.primr_testfunc(state);
    List((excrg_box_try_wstep_h0.primr_name, () => excrg_box_try_wstep_h0.primr_appfunc(state, rulearg)))})
  def excrg_box_try_wstep_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = excrg_box_try_wstep_h0.primr_testfunc(state); excrg_box_try_wstep_h0.primr_appfunc(state, rulearg)
   }

  /**
   * Diamond form of the weak-next split.
   */
  private val parsedvalue_excrg_dia_try_wstep_h = Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, try { [PL tl-dnf($tau, $blck, \\W $Phi0)] } catch { $ehl } \\> ($Phi; $esl)\n           <->    \\<: $vl2 | $Rely, $Guar, $INV, $Run, try { [PL tl-dnf($tau, $blck, last)] } catch { $ehl } \\> ($Phi; $esl)\n               and \\<: $vl2 | $Rely, $Guar, $INV, $Run, try { [PL tl-dnf($tau, $blck, \\X $Phi0)] } catch { $ehl } \\> ($Phi; $esl)")
  val excrg_dia_try_wstep_h0 = OperatorFct.primr_mlem("rgdia try wstep", parsedvalue_excrg_dia_try_wstep_h)
  val excrg_dia_try_wstep_h = new Tlrule[Tlseq, Tlseq](excrg_dia_try_wstep_h0.primr_hash, excrg_dia_try_wstep_h0.primr_name, (state) => {
    val rulearg = excrg_dia_try_wstep_h0.primr_testfunc(state);
    List((excrg_dia_try_wstep_h0.primr_name, () => excrg_dia_try_wstep_h0.primr_appfunc(state, rulearg)))})
  def excrg_dia_try_wstep_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = excrg_dia_try_wstep_h0.primr_testfunc(state); excrg_dia_try_wstep_h0.primr_appfunc(state, rulearg)
   }




  /**
   * throw op. When tau0 holds, the state is not blocked, and the next state is last with
   * lastexc(op), the step must satisfy guar and preserve the invariant. Under rely, $Phi0 must
   * hold next.
   */
  private val parsedvalue_excrg_box_throw = Parse.parse_patexpr("     [: $vl2 | $Rely, $Guar, $INV, throw $op] ($Phi; $esl)\n             <-> (   $tau0 and not blocked and \\X (last and lastexc($op))\n                  -> $Guar and ($INV -> $INVp) and ($Rely and ($INV -> $INVd) -> \\X $Phi0))")
  /**
   * Parameters: sparam_and computes $INVp/$INVd and $tau0 (from $vl2 through sparam_eqlist). After
   * that, sparam_exc_op_esl derives $Phi0 for op from $esl.
   */
  val excrg_box_throw0 = OperatorFct.primr_pmlem("rgbox throw", parsedvalue_excrg_box_throw,
    Param.sparam_seq(Param.sparam_and(RGbasic.sparam_exc_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv), Param.sparam_eqlist(GlobalSig.vl2mv, GlobalSig.tau0mv)), RGbasic.sparam_exc_op_esl(GlobalSig.eslmv, GlobalSig.opmv, GlobalSig.bigphi0mv)))
  val excrg_box_throw = new Tlrule[Tlseq, Tlseq](excrg_box_throw0.primr_hash, excrg_box_throw0.primr_name, (state) => {
    val rulearg = excrg_box_throw0.primr_testfunc(state);
    List((excrg_box_throw0.primr_name, () => excrg_box_throw0.primr_appfunc(state, rulearg)))})
  def excrg_box_throw_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = excrg_box_throw0.primr_testfunc(state); excrg_box_throw0.primr_appfunc(state, rulearg)
   }


  /**
   * Diamond throw, with the same parameter chain as the box rule.
   */
  private val parsedvalue_excrg_dia_throw = Parse.parse_patexpr("     \\<: $vl2 | $Rely, $Guar, $INV, $Run, throw $op \\> ($Phi; $esl)\n             <-> (   $tau0 and not blocked and \\X (last and lastexc($op))\n                  -> $Guar and ($INV -> $INVp) and ($Rely and ($INV -> $INVd) -> \\X $Phi0))")
  val excrg_dia_throw0 = OperatorFct.primr_pmlem("rgdia throw", parsedvalue_excrg_dia_throw,
    Param.sparam_seq(Param.sparam_and(RGbasic.sparam_exc_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv), Param.sparam_eqlist(GlobalSig.vl2mv, GlobalSig.tau0mv)), RGbasic.sparam_exc_op_esl(GlobalSig.eslmv, GlobalSig.opmv, GlobalSig.bigphi0mv)))
  val excrg_dia_throw = new Tlrule[Tlseq, Tlseq](excrg_dia_throw0.primr_hash, excrg_dia_throw0.primr_name, (state) => {
    val rulearg = excrg_dia_throw0.primr_testfunc(state);
    List((excrg_dia_throw0.primr_name, () => excrg_dia_throw0.primr_appfunc(state, rulearg)))})
  def excrg_dia_throw_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = excrg_dia_throw0.primr_testfunc(state); excrg_dia_throw0.primr_appfunc(state, rulearg)
   }


  /**
   * Split form of throw. The guarantee obligation and the postcondition obligation become separate
   * conjuncts, and the second assumes the first conjunct's conclusion.
   */
  private val parsedvalue_excrg_box_throw_split = Parse.parse_patexpr("     [: $vl2 | $Rely, $Guar, $INV, throw $op] ($Phi; $esl)\n             <->     ($tau0 and not blocked and \\X (last and lastexc($op)) -> $Guar and ($INV -> $INVp))\n                 and ($tau0 and not blocked and \\X (last and lastexc($op)) and $Guar and ($INV -> $INVp) and $Rely and ($INV -> $INVd) -> \\X $Phi0)")
  val excrg_box_throw_split0 = OperatorFct.primr_pmlem("rgbox throw split", parsedvalue_excrg_box_throw_split,
    Param.sparam_seq(Param.sparam_and(RGbasic.sparam_exc_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv), Param.sparam_eqlist(GlobalSig.vl2mv, GlobalSig.tau0mv)), RGbasic.sparam_exc_op_esl(GlobalSig.eslmv, GlobalSig.opmv, GlobalSig.bigphi0mv)))
  val excrg_box_throw_split = new Tlrule[Tlseq, Tlseq](excrg_box_throw_split0.primr_hash, excrg_box_throw_split0.primr_name, (state) => {
    val rulearg = excrg_box_throw_split0.primr_testfunc(state);
    List((excrg_box_throw_split0.primr_name, () => excrg_box_throw_split0.primr_appfunc(state, rulearg)))})
  def excrg_box_throw_split_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = excrg_box_throw_split0.primr_testfunc(state); excrg_box_throw_split0.primr_appfunc(state, rulearg)
   }


  /**
   * Diamond split form of throw.
   */
  private val parsedvalue_excrg_dia_throw_split = Parse.parse_patexpr("     \\<: $vl2 | $Rely, $Guar, $INV, $Run, throw $op \\> ($Phi; $esl)\n             <->      ($tau0 and not blocked and \\X (last and lastexc($op)) -> $Guar and ($INV -> $INVp))\n                  and ($tau0 and not blocked and \\X (last and lastexc($op)) and $Guar and ($INV -> $INVp) and $Rely and ($INV -> $INVd) -> \\X $Phi0)")
  val excrg_dia_throw_split0 = OperatorFct.primr_pmlem("rgdia throw split", parsedvalue_excrg_dia_throw_split,
    Param.sparam_seq(Param.sparam_and(RGbasic.sparam_exc_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv), Param.sparam_eqlist(GlobalSig.vl2mv, GlobalSig.tau0mv)), RGbasic.sparam_exc_op_esl(GlobalSig.eslmv, GlobalSig.opmv, GlobalSig.bigphi0mv)))
  val excrg_dia_throw_split = new Tlrule[Tlseq, Tlseq](excrg_dia_throw_split0.primr_hash, excrg_dia_throw_split0.primr_name, (state) => {
    val rulearg = excrg_dia_throw_split0.primr_testfunc(state);
    List((excrg_dia_throw_split0.primr_name, () => excrg_dia_throw_split0.primr_appfunc(state, rulearg)))})
  def excrg_dia_throw_split_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = excrg_dia_throw_split0.primr_testfunc(state); excrg_dia_throw_split0.primr_appfunc(state, rulearg)
   }


  /**
   * Under last, an rgbox around throw is true; the lemma's antecedent last is its side condition.
   */
  private val parsedvalue_excrg_box_last_throw = Parse.parse_patexpr("last -> ([: $vl2 | $Rely, $Guar, $INV, throw $op] ($Phi; $esl) <-> true)")
  /**
   * Built with PropSimp.prop_primmlem_pre from the implication form, unlike the OperatorFct rules
   * above.
   */
  val excrg_box_last_throw0 = PropSimp.prop_primmlem_pre("rgbox last throw", parsedvalue_excrg_box_last_throw)
  val excrg_box_last_throw = new Tlrule[Tlseq, Tlseq](excrg_box_last_throw0.primr_hash, excrg_box_last_throw0.primr_name, (state) => {
    val rulearg = excrg_box_last_throw0.primr_testfunc(state);
    List((excrg_box_last_throw0.primr_name, () => excrg_box_last_throw0.primr_appfunc(state, rulearg)))})
  def excrg_box_last_throw_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = excrg_box_last_throw0.primr_testfunc(state); excrg_box_last_throw0.primr_appfunc(state, rulearg)
   }


  /**
   * Diamond form: under last, the rgdia around throw is true.
   */
  private val parsedvalue_excrg_dia_last_throw = Parse.parse_patexpr("last -> (\\<: $vl2 | $Rely, $Guar, $INV, $Run, throw $op \\> ($Phi; $esl) <-> true)")
   val excrg_dia_last_throw0 = PropSimp.prop_primmlem_pre("rgdia last throw", parsedvalue_excrg_dia_last_throw)
  val excrg_dia_last_throw = new Tlrule[Tlseq, Tlseq](excrg_dia_last_throw0.primr_hash, excrg_dia_last_throw0.primr_name, (state) => {
    val rulearg = excrg_dia_last_throw0.primr_testfunc(state);
    List((excrg_dia_last_throw0.primr_name, () => excrg_dia_last_throw0.primr_appfunc(state, rulearg)))})
  def excrg_dia_last_throw_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = excrg_dia_last_throw0.primr_testfunc(state); excrg_dia_last_throw0.primr_appfunc(state, rulearg)
  }

  /**
   * Diamond counterpart of excrg_box_try_step_no_lastexc_h1, with the same plain guard style and
   * the same $INVp/$INVd parameter.
   */
  private val parsedvalue_excrg_dia_try_step_no_lastexc_h1 = Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, try { [PL tl-dnf($tau, $blck, \\X (last and not lastexc()))] } catch { $ehl } \\> ($Phi; $esl)\n                        <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))\n                            and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)\n                                 -> \\X $Phi)")
 val excrg_dia_try_step_no_lastexc_h10 = OperatorFct.primr_pmlem("try step no lastexc", parsedvalue_excrg_dia_try_step_no_lastexc_h1, RGbasic.sparam_exc_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv))
  val excrg_dia_try_step_no_lastexc_h1 = new Tlrule[Tlseq, Tlseq](excrg_dia_try_step_no_lastexc_h10.primr_hash, excrg_dia_try_step_no_lastexc_h10.primr_name, (state) => {
    val rulearg = excrg_dia_try_step_no_lastexc_h10.primr_testfunc(state);
    List((excrg_dia_try_step_no_lastexc_h10.primr_name, () => excrg_dia_try_step_no_lastexc_h10.primr_appfunc(state, rulearg)))})
  def excrg_dia_try_step_no_lastexc_h1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
  val rulearg = excrg_dia_try_step_no_lastexc_h10.primr_testfunc(state); excrg_dia_try_step_no_lastexc_h10.primr_appfunc(state, rulearg)
   }

}
