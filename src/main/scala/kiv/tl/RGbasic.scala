/*
 * Builds the formula helpers and proof strategies for box and diamond forms that carry an
 * exception-specification list. The param_exc_* functions assemble formulas from a formula, a list
 * of OpExceptionSpecification or DefaultExceptionSpecification entries, operations and variable
 * lists, and each sparam_exc_* wraps one of them with mksparam_app so that pattern variables
 * supply its input and receive its output. Each lemma pattern is parsed once when the object is
 * initialised and turned into a primitive strategy by prims_lem and prims_dnf. A Strategy wrapper
 * and a plain-function wrapper both run a rule on the state from prims_downfun and hand the
 * result, the original state and the same mt to prims_upfun. The closing lists collect the box and
 * diamond variants in the fixed order lem1, lem2, lem4, lem5.
 */
package kiv.tl

import kiv.expr._
import kiv.mvmatch._
import kiv.parser._
import kiv.signature.{DefNewSig, GlobalSig}
import kiv.util._
import kiv.tl.Param._

object RGbasic {

  /**
   * Uses mk_t_f_ite with the negation of LastExc(None) as the condition, phi1 as the then-branch,
   * and the chain that param_exc_esl_app builds from esl1 as the else-branch.
   */
  def param_exc_phi_esl_app(in:(Expr, List[ExceptionSpecification])) : Expr = {
   val (phi1, esl1) = in
    return FormulaFct.mk_t_f_ite(FormulaPattern.Neg(LastExc(None)), phi1, param_exc_esl_app(esl1))
  }

  /**
   * mphi and mesl are paired into one input pattern so that the tuple reaching
   * param_exc_phi_esl_app has the same shape. The formula it returns is bound to mphi0.
   */
  def sparam_exc_phi_esl(mphi : PatExpr, mesl : PatEsl, mphi0 : PatExpr) : Paramfun = {
    mksparam_app(PatPair.toPatPair(mphi, mesl), mphi0, param_exc_phi_esl_app _)
  }

  /**
   * Recurses in list order. An empty list yields false_op, and each operation entry adds one
   * mk_t_f_ite test on LastExc(Some(op)). The first default entry ends the chain, and every entry
   * after it is dropped. Example: [Op(a,f), Default(g), Op(b,h)] gives ite(LastExc(Some(a)), f,
   * g), so h never appears.
   */
  def param_exc_esl_app(esl: List[ExceptionSpecification]) : Expr = {
    esl match {
      case List() => {GlobalSig.false_op}
      case (OpExceptionSpecification(op1, fma) :: esltail) =>
        FormulaFct.mk_t_f_ite(LastExc(Some(op1)), fma, param_exc_esl_app(esltail))
      case (DefaultExceptionSpecification(fma) :: esltail) =>
        fma
    }
  }

  def sparam_exc_esl(mesl : PatEsl, mphi1: PatExpr) : Paramfun = {
    mksparam_app(mesl, mphi1, param_exc_esl_app _)
  }

  /**
   * Keeps, in their original order, the entries for op1 and all default entries, then returns the
   * formula of the first one. A default that comes before op1's own entry therefore wins. If
   * neither kind is present, head throws NoSuchElementException.
   */
  def param_exc_op_esl_app(in : (List[ExceptionSpecification], Op)) : Expr = {
   val (esl1, op1) = in
   // keep the specifications for op1 and the default ones
   val relevant_esls = esl1.flatMap(es => es match {
     case OpExceptionSpecification(op, _) => if (op == op1) List(es) else List()
     case DefaultExceptionSpecification(_) => List(es)
   })
   return relevant_esls.head.fma
  }

  def sparam_exc_op_esl(mesl : PatEsl, mop: PatOp, mphi0: PatExpr) : Paramfun = {
    mksparam_app(PatPair.toPatPair(mesl, mop), mphi0, param_exc_op_esl_app _)
  }

  /**
   * Conjoins psi1 with the formula of every entry, whatever its operation or default kind, and
   * then delegates to param_quant_app. Example: psi1 = p and entries with f and g give the
   * conjunction of p, f and g as the new psi.
   */
  def param_exc_quant_esl_app(in: ((List[Xov], Expr), (Expr, List[ExceptionSpecification]))) : (List[Xov], Expr) = {
   val ((vs1, phi1), (psi1, esl1)) = in
    val new_psi = FormulaFct.mk_t_f_conjunction(psi1 :: esl1.map(_.fma))
    return param_quant_app(((vs1, phi1), new_psi))
  }

  /**
   * The nested PatPairs mirror the tuple ((vl, phi), (psi, esl)) that param_exc_quant_esl_app
   * destructures. Its (variables, formula) result is bound to mvl0 and mphi0.
   */
  def sparam_exc_quant_esl(mvl : PatVl, mphi : PatExpr, mpsi : PatExpr, mesl : PatEsl, mvl0: PatVl, mphi0: PatExpr) : Paramfun = {
    mksparam_app(PatPair.toPatPair(PatPair(mvl, mphi), PatPair(mpsi, mesl)), PatPair.toPatPair(mvl0, mphi0), param_exc_quant_esl_app _)
  }

  /**
   * A formula for which tl_condp holds is returned unchanged, and any other formula is wrapped
   * with mkpall.
   */
  def param_exc_pall_app(phi : Expr) : Expr = {
    return if(phi.tl_condp)
      phi
    else
      ExprConstrs.mkpall(phi)
  }

  def sparam_exc_pall(mphi : PatExpr, mphi0 : PatExpr) : Paramfun = {
    mksparam_app(mphi, mphi0, param_exc_pall_app _)
  }

  /**
   * Returns the primed and double-primed forms of the invariant as a pair. param_exc_bxp_esl_app
   * uses the same pair to build its invariant conditions.
   */
  def param_exc_invpd_app(phi : Expr) : (Expr, Expr) = {
    (phi.prime_plfma, phi.dprime_plfma)
  }

  /**
   * inv is the input pattern, and the returned pair is split between invp and invd.
   */
  def sparam_exc_invpd(inv : PatExpr, invp : PatExpr, invd : PatExpr) : Paramfun = {
    mksparam_app(inv, PatPair.toPatPair(invp, invd), param_exc_invpd_app _)
  }

  /**
   * Returns a Lambda over one fresh boolean variable b. Its body is (delta -> b) conjoined with
   * one clause per (op, eps) pair from bxp's deltaEpsilon. Each clause reads eps -> (prem ->
   * conc). Here prem is tau0, not Blocked, and Snx of Laststep combined with LastExc(Some(op)).
   * conc is guar, inv -> inv', and (rely and (inv -> inv'')) -> Snx of op's formula from
   * param_exc_op_esl_app. An op with neither its own entry nor a default makes that call throw.
   */
  def param_exc_bxp_esl_app(in: ((List[Xov], Expr), ((Expr, Expr), (Expr, List[ExceptionSpecification])))) : Expr = {
   val ((vl21, bxp1), ((rely1, guar1), (inv1, esl1)))  = in
   // tau0 is built from vl21 by param_eqlist_app and appears as the first conjunct of every
   // clause's premise.
   val tau0 = Param.param_eqlist_app(vl21)
   val (invp1, invd1) = param_exc_invpd_app(inv1)
   val (delta1, opeps1) = bxp1.deltaEpsilon
   val opeps_elems = opeps1.map(_ match {case (op1, eps1) =>
       val phi = param_exc_op_esl_app((esl1, op1))
       val prem = FormulaFct.mk_t_f_conjunction(List(tau0, FormulaPattern.Neg(Blocked), Snx(FormulaPattern.Con(Laststep, LastExc(Some(op1))))))
       val conc = FormulaFct.mk_t_f_conjunction(List(guar1, FormulaFct.mk_t_f_imp(inv1, invp1),
           FormulaFct.mk_t_f_imp(FormulaFct.mk_t_f_con(rely1, FormulaFct.mk_t_f_imp(inv1, invd1)), Snx(phi))))
       FormulaFct.mk_t_f_imp(eps1, FormulaFct.mk_t_f_imp(prem, conc))
     })
   // Collects the variables of every input formula and of vl21 so that the fresh variable cannot
   // clash with any of them.
   val forbs = FormulaFct.mk_t_f_conjunction(rely1 :: guar1 :: inv1 :: bxp1 :: vl21).vars
   // one fresh boolean variable not occurring in the given formulas
   val onebvar = DefNewSig.new_xov_list(List(GlobalSig.bool_var), List(), forbs, true)
   return Lambda(onebvar, FormulaFct.mk_t_f_conjunction(FormulaFct.mk_t_f_imp(delta1, onebvar.head) :: opeps_elems))
  }

  /**
   * The pattern nesting must match the tuple shape that param_exc_bxp_esl_app destructures, and
   * mexc receives the Lambda.
   */
  def sparam_exc_bxp_esl(mvl2 : PatVl, mphi : PatExpr, mrely: PatExpr, mguar : PatExpr, minv : PatExpr, mesl : PatEsl, mexc : PatExpr) : Paramfun = {
    mksparam_app(PatPair.toPatPair(PatPair(mvl2, mphi), PatPair(PatPair(mrely, mguar), PatPair(minv, mesl))), mexc, param_exc_bxp_esl_app _)
  }

  /**
   * Builds a disjunction. The first disjunct is delta, phi and not LastExc(None). Each (op, eps)
   * pair from phi's deltaEpsilon adds one more disjunct, eps combined with LastExc(Some(op)).
   * Example: two operations a and b give three disjuncts.
   */
  def param_exc_phi_progexpr_app(phi : Expr) : Expr = {
   val (delta1, opeps1) = phi.deltaEpsilon
   val expr = FormulaFct.mk_t_f_conjunction(List(delta1, phi, FormulaPattern.Neg(LastExc(None))))
   return FormulaFct.mk_t_f_disjunction(expr :: opeps1.map(oe => FormulaFct.mk_t_f_con(oe._2, LastExc(Some(oe._1)))))
  }

  def sparam_exc_phi_progexpr(mphi: PatExpr, mtau : PatExpr) : Paramfun = {
   mksparam_app(mphi, mtau, param_exc_phi_progexpr_app _)
  }

  // apply ruf below the lemma and lift the result back to the original state
  def excrg_box_lem1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = (state : Tlstate[Tlseq]) => {
   // The mt returned by prims_downfun must reach prims_upfun unchanged, together with the same
   // original state, so these three steps must stay in this order.
   val (downstate, mt) = excrg_box_lem10.prims_downfun(state)
   val rulestate = ruf(downstate)
   excrg_box_lem10.prims_upfun(state, mt, rulestate)
  }

  /**
   * The path-prefixed primitive is built once per call with ruf, outside the returned closure.
   * Each state then reuses it to apply lemma 1 at path List(1).
   */
  def excrg_box_ctxtlem1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
   val pstrat = StrategyFct.prims_path_prefix(List(1), excrg_box_lem10)
   (state : Tlstate[Tlseq]) => {
    val (downstate, mt) = pstrat.prims_downfun(state)
    val rulestate = ruf(downstate)
    pstrat.prims_upfun(state, mt, rulestate)
   }
  }

  /**
   * Same down, apply, up sequence as the box version, using the diamond lemma 1 primitive.
   */
  def excrg_dia_lem1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = (state : Tlstate[Tlseq]) => {
   val (downstate, mt) = excrg_dia_lem10.prims_downfun(state)
   val rulestate = ruf(downstate)
   excrg_dia_lem10.prims_upfun(state, mt, rulestate)
  }

  /**
   * Diamond counterpart of the context function above, also at path List(1).
   */
  def excrg_dia_ctxtlem1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
   val pstrat = StrategyFct.prims_path_prefix(List(1), excrg_dia_lem10)
   (state : Tlstate[Tlseq]) => {
    val (downstate, mt) = pstrat.prims_downfun(state)
    val rulestate = ruf(downstate)
    pstrat.prims_upfun(state, mt, rulestate)
   }
  }

  /**
   * Same sequence for box lemma 2, whose changed argument is the second slot.
   */
  def excrg_box_lem2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = (state : Tlstate[Tlseq]) => {
   val (downstate, mt) = excrg_box_lem20.prims_downfun(state)
   val rulestate = ruf(downstate)
   excrg_box_lem20.prims_upfun(state, mt, rulestate)
  }

  /**
   * Applies the lemma 2 primitive under path List(2).
   */
  def excrg_box_ctxtlem2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
   val pstrat = StrategyFct.prims_path_prefix(List(2), excrg_box_lem20)
   (state : Tlstate[Tlseq]) => {
    val (downstate, mt) = pstrat.prims_downfun(state)
    val rulestate = ruf(downstate)
    pstrat.prims_upfun(state, mt, rulestate)
   }
  }

  /**
   * Diamond counterpart of the lemma 2 function.
   */
  def excrg_dia_lem2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = (state : Tlstate[Tlseq]) => {
   val (downstate, mt) = excrg_dia_lem20.prims_downfun(state)
   val rulestate = ruf(downstate)
   excrg_dia_lem20.prims_upfun(state, mt, rulestate)
  }

  def excrg_dia_ctxtlem2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
   val pstrat = StrategyFct.prims_path_prefix(List(2), excrg_dia_lem20)
   (state : Tlstate[Tlseq]) => {
    val (downstate, mt) = pstrat.prims_downfun(state)
    val rulestate = ruf(downstate)
    pstrat.prims_upfun(state, mt, rulestate)
   }
  }

  /**
   * Same sequence for box lemma 4, whose changed argument is the program.
   */
  def excrg_box_lem4_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = (state : Tlstate[Tlseq]) => {
   val (downstate, mt) = excrg_box_lem40.prims_downfun(state)
   val rulestate = ruf(downstate)
   excrg_box_lem40.prims_upfun(state, mt, rulestate)
  }

  /**
   * Applies the lemma 4 primitive under path List(4).
   */
  def excrg_box_ctxtlem4_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
   val pstrat = StrategyFct.prims_path_prefix(List(4), excrg_box_lem40)
   (state : Tlstate[Tlseq]) => {
    val (downstate, mt) = pstrat.prims_downfun(state)
    val rulestate = ruf(downstate)
    pstrat.prims_upfun(state, mt, rulestate)
   }
  }

  /**
   * Diamond counterpart of the lemma 4 function.
   */
  def excrg_dia_lem4_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = (state : Tlstate[Tlseq]) => {
   val (downstate, mt) = excrg_dia_lem40.prims_downfun(state)
   val rulestate = ruf(downstate)
   excrg_dia_lem40.prims_upfun(state, mt, rulestate)
  }

  def excrg_dia_ctxtlem4_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
   val pstrat = StrategyFct.prims_path_prefix(List(4), excrg_dia_lem40)
   (state : Tlstate[Tlseq]) => {
    val (downstate, mt) = pstrat.prims_downfun(state)
    val rulestate = ruf(downstate)
    pstrat.prims_upfun(state, mt, rulestate)
   }
  }

  /**
   * Same sequence for box lemma 5, which changes the formula in the final parentheses.
   */
  def excrg_box_lem5_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = (state : Tlstate[Tlseq]) => {
   val (downstate, mt) = excrg_box_lem50.prims_downfun(state)
   val rulestate = ruf(downstate)
   excrg_box_lem50.prims_upfun(state, mt, rulestate)
  }

  /**
   * Applies the lemma 5 primitive under path List(5).
   */
  def excrg_box_ctxtlem5_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
   val pstrat = StrategyFct.prims_path_prefix(List(5), excrg_box_lem50)
   (state : Tlstate[Tlseq]) => {
    val (downstate, mt) = pstrat.prims_downfun(state)
    val rulestate = ruf(downstate)
    pstrat.prims_upfun(state, mt, rulestate)
   }
  }

  /**
   * Diamond counterpart of the lemma 5 function.
   */
  def excrg_dia_lem5_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = (state : Tlstate[Tlseq]) => {
   val (downstate, mt) = excrg_dia_lem50.prims_downfun(state)
   val rulestate = ruf(downstate)
   excrg_dia_lem50.prims_upfun(state, mt, rulestate)
  }

  def excrg_dia_ctxtlem5_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
   val pstrat = StrategyFct.prims_path_prefix(List(5), excrg_dia_lem50)
   (state : Tlstate[Tlseq]) => {
    val (downstate, mt) = pstrat.prims_downfun(state)
    val rulestate = ruf(downstate)
    pstrat.prims_upfun(state, mt, rulestate)
   }
  }

  /**
   * Unlike the numbered lemmas, the composition lemma has no path-prefixed function here, only
   * this direct one.
   */
  def excrg_box_comp_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = (state : Tlstate[Tlseq]) => {
    val pstrat = excrg_box_comp_lem0
    val (downstate, mt) = pstrat.prims_downfun(state)
    val rulestate = ruf(downstate)
    pstrat.prims_upfun(state, mt, rulestate)
  }

  def excrg_dia_comp_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = (state : Tlstate[Tlseq]) => {
    val pstrat = excrg_dia_comp_lem0
    val (downstate, mt) = pstrat.prims_downfun(state)
    val rulestate = ruf(downstate)
    pstrat.prims_upfun(state, mt, rulestate)
  }

  /**
   * Calls the test function first to get the rule argument, then applies it to the same state.
   * Nothing here catches a failing test.
   */
  def excrg_dia_assoc_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rule = excrg_dia_assoc0
    val rulearg = rule.primr_testfunc(state)
    rule.primr_appfunc(state, rulearg)
  }

  /**
   * Repeats the diamond assoc step through OperatorFct.rfun_plus.
   */
  def excrg_dia_max_assoc_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = OperatorFct.rfun_plus(excrg_dia_assoc_fun _)(x0)

  def excrg_box_assoc_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rule = excrg_box_assoc0
    val rulearg = rule.primr_testfunc(state)
    rule.primr_appfunc(state, rulearg)
  }

  def excrg_box_max_assoc_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = OperatorFct.rfun_plus(excrg_box_assoc_fun _)(x0)

  /**
   * Gives every strategy in the list the same hash and keeps the list order.
   */
  def set_hash_stratli[A,B](li : List[Strategy[A, B]], hashval : Hashval) : List[Strategy[A, B]] =
   li.map(StrategyFct.s_set_hash(hashval, _))

  /**
   * Pairs each element with the same hash value, placing the hash first in each pair.
   */
  def pair_hash_stratli[A,B](li : List[A], hashval : B) : List[(B, A)] = li.map((hashval, _))

  /**
   * The lemma says that if, at every non-last step, Phi2 implies Phi1, then the box with Phi1 in
   * the first slot implies the box with Phi2. The $-names are pattern variables.
   */
  private val parsedvalue_excrg_box_lem1 = Parse.parse_patexpr("""   \G (not last -> ($Phi2 -> $Phi1))
             -> (   [: $vl2 | $Phi1, $Guar, $INV, $alpha ] ($Phi; $esl)
                 -> [: $vl2 | $Phi2, $Guar, $INV, $alpha ] ($Phi; $esl) )""")

  /**
   * Its prims_downfun and prims_upfun are shared by excrg_box_lem1, by excrg_box_lem1_fun, and by
   * the path-prefixed context function.
   */
  val excrg_box_lem10 = StrategyFct.prims_dnf(StrategyFct.prims_lem("rgbox lem1", parsedvalue_excrg_box_lem1))
   
  // applies the rule below the lemma; every result is lifted back to the original state
  val excrg_box_lem1 = new Strategy[Tlseq, Tlseq](Hashval.hashval_none, (rule=>Genrule.r_make("", state => {
    val (downstate, mt) = excrg_box_lem10.prims_downfun(state)
    val rulearg = rule.r_func(downstate)
    // An empty alternative list is treated as failure and thrown at once, before any lifting takes
    // place.
    if(rulearg.isEmpty) throw Basicfuns.fail
    (rulearg map (opt => (opt._1, (() => {
      val rulestate = opt._2()
      excrg_box_lem10.prims_upfun(state, mt, rulestate)
    }))))
  }, Hashval.hashval_none)))

  /**
   * Prefixes the whole strategy with path List(1). The _fun variant instead prefixes only the
   * primitive.
   */
  val excrg_box_ctxtlem1 = StrategyFct.s_path_prefix(List(1), excrg_box_lem1)

  /**
   * Diamond form of lemma 1 with the extra $Run slot. The premise is the same as in the box form.
   */
  private val parsedvalue_excrg_dia_lem1 = Parse.parse_patexpr("""   \G (not last -> ($Phi2 -> $Phi1))
             -> (   \<: $vl2 | $Phi1, $Guar, $INV, $Run, $alpha \> ($Phi; $esl)
                 -> \<: $vl2 | $Phi2, $Guar, $INV, $Run, $alpha \> ($Phi; $esl) )""")

  val excrg_dia_lem10 = StrategyFct.prims_dnf(StrategyFct.prims_lem("rgdia lem1", parsedvalue_excrg_dia_lem1))
   
  /**
   * Same lift-on-force wrapper as excrg_box_lem1, built on the diamond primitive.
   */
  val excrg_dia_lem1 = new Strategy[Tlseq, Tlseq](Hashval.hashval_none, (rule=>Genrule.r_make("", state => {
    val (downstate, mt) = excrg_dia_lem10.prims_downfun(state)
    val rulearg = rule.r_func(downstate)
    if(rulearg.isEmpty) throw Basicfuns.fail
    (rulearg map (opt => (opt._1, (() => {
      val rulestate = opt._2()
      excrg_dia_lem10.prims_upfun(state, mt, rulestate)
    }))))
  }, Hashval.hashval_none)))

  val excrg_dia_ctxtlem1 = StrategyFct.s_path_prefix(List(1), excrg_dia_lem1)

  /**
   * Lemma 2 changes the second slot and, unlike lemma 1, needs Phi1 -> Phi2 at every non-last
   * step.
   */
  private val parsedvalue_excrg_box_lem2 = Parse.parse_patexpr("""   \G (not last -> ($Phi1 -> $Phi2))
             -> (   [: $vl2 | $Rely, $Phi1, $INV, $alpha ] ($Phi; $esl)
                 -> [: $vl2 | $Rely, $Phi2, $INV, $alpha ] ($Phi; $esl) )""")

  val excrg_box_lem20 = StrategyFct.prims_dnf(StrategyFct.prims_lem("rgbox lem2", parsedvalue_excrg_box_lem2))
   
  /**
   * Same lift-on-force wrapper, built on the lemma 2 primitive.
   */
  val excrg_box_lem2 = new Strategy[Tlseq, Tlseq](Hashval.hashval_none, (rule=>Genrule.r_make("", state => {
    val (downstate, mt) = excrg_box_lem20.prims_downfun(state)
    val rulearg = rule.r_func(downstate)
    if(rulearg.isEmpty) throw Basicfuns.fail
    (rulearg map (opt => (opt._1, (() => {
      val rulestate = opt._2()
      excrg_box_lem20.prims_upfun(state, mt, rulestate)
    }))))
  }, Hashval.hashval_none)))

  val excrg_box_ctxtlem2 = StrategyFct.s_path_prefix(List(2), excrg_box_lem2)

  /**
   * Diamond form of lemma 2, which keeps $Run fixed.
   */
  private val parsedvalue_excrg_dia_lem2 = Parse.parse_patexpr("""   \G (not last -> ($Phi1 -> $Phi2))
             -> (   \<: $vl2 | $Rely, $Phi1, $INV, $Run, $alpha \> ($Phi; $esl)
                 -> \<: $vl2 | $Rely, $Phi2, $INV, $Run, $alpha \> ($Phi; $esl) )""")

  val excrg_dia_lem20 = StrategyFct.prims_dnf(StrategyFct.prims_lem("dia lem2", parsedvalue_excrg_dia_lem2))
   
  val excrg_dia_lem2 = new Strategy[Tlseq, Tlseq](Hashval.hashval_none, (rule=>Genrule.r_make("", state => {
    val (downstate, mt) = excrg_dia_lem20.prims_downfun(state)
    val rulearg = rule.r_func(downstate)
    if(rulearg.isEmpty) throw Basicfuns.fail
    (rulearg map (opt => (opt._1, (() => {
      val rulestate = opt._2()
      excrg_dia_lem20.prims_upfun(state, mt, rulestate)
    }))))
  }, Hashval.hashval_none)))

  val excrg_dia_ctxtlem2 = StrategyFct.s_path_prefix(List(2), excrg_dia_lem2)

  /**
   * Lemma 4 replaces program alpha1 by alpha2 when the box over alpha2 implies the box over
   * alpha1, both with vl2.
   */
  private val parsedvalue_excrg_box_lem4 = Parse.parse_patexpr("""   ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])
             -> (   [: $vl2 | $Rely, $Guar, $INV, $alpha1 ] ($Phi; $esl)
                 -> [: $vl2 | $Rely, $Guar, $INV, $alpha2 ] ($Phi; $esl) )""")

  val excrg_box_lem40 = StrategyFct.prims_dnf(StrategyFct.prims_lem("box lem4", parsedvalue_excrg_box_lem4))
   
  val excrg_box_lem4 = new Strategy[Tlseq, Tlseq](Hashval.hashval_none, (rule=>Genrule.r_make("", state => {
    val (downstate, mt) = excrg_box_lem40.prims_downfun(state)
    val rulearg = rule.r_func(downstate)
    if(rulearg.isEmpty) throw Basicfuns.fail
    (rulearg map (opt => (opt._1, (() => {
      val rulestate = opt._2()
      excrg_box_lem40.prims_upfun(state, mt, rulestate)
    }))))
  }, Hashval.hashval_none)))

  val excrg_box_ctxtlem4 = StrategyFct.s_path_prefix(List(4), excrg_box_lem4)
  /**
   * Lemma 4 is the only lemma here that also exports a path-prefixed primitive strategy.
   */
  val excrg_box_ctxtprimlem4 = StrategyFct.prims_path_prefix(List(4), excrg_box_lem40)

  private val parsedvalue_excrg_dia_lem4 = Parse.parse_patexpr("""   ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])
             -> (   \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha1 \> ($Phi; $esl)
                 -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha2 \> ($Phi; $esl) )""")

  /**
   * Diamond form of lemma 4 with the same program premise.
   */
  val excrg_dia_lem40 = StrategyFct.prims_dnf(StrategyFct.prims_lem("dia lem4", parsedvalue_excrg_dia_lem4))
   
  val excrg_dia_lem4 = new Strategy[Tlseq, Tlseq](Hashval.hashval_none, (rule=>Genrule.r_make("", state => {
    val (downstate, mt) = excrg_dia_lem40.prims_downfun(state)
    val rulearg = rule.r_func(downstate)
    if(rulearg.isEmpty) throw Basicfuns.fail
    (rulearg map (opt => (opt._1, (() => {
      val rulestate = opt._2()
      excrg_dia_lem40.prims_upfun(state, mt, rulestate)
    }))))
  }, Hashval.hashval_none)))

  val excrg_dia_ctxtlem4 = StrategyFct.s_path_prefix(List(4), excrg_dia_lem4)
  val excrg_dia_ctxtprimlem4 = StrategyFct.prims_path_prefix(List(4), excrg_dia_lem40)

  /**
   * Lemma 5 changes the formula in ($Phi; $esl) and needs the implication only at last steps.
   */
  private val parsedvalue_excrg_box_lem5 = Parse.parse_patexpr("""   \G (last -> ($Phi1 -> $Phi2))
             -> (   [: $vl2 | $Rely, $Guar, $INV, $alpha ] ($Phi1; $esl)
                 -> [: $vl2 | $Rely, $Guar, $INV, $alpha ] ($Phi2; $esl) )""")

  val excrg_box_lem50 = StrategyFct.prims_dnf(StrategyFct.prims_lem("rgbox lem5", parsedvalue_excrg_box_lem5))
   
  val excrg_box_lem5 = new Strategy[Tlseq, Tlseq](Hashval.hashval_none, (rule=>Genrule.r_make("", state => {
    val (downstate, mt) = excrg_box_lem50.prims_downfun(state)
    val rulearg = rule.r_func(downstate)
    if(rulearg.isEmpty) throw Basicfuns.fail
    (rulearg map (opt => (opt._1, (() => {
      val rulestate = opt._2()
      excrg_box_lem50.prims_upfun(state, mt, rulestate)
    }))))
  }, Hashval.hashval_none)))

  val excrg_box_ctxtlem5 = StrategyFct.s_path_prefix(List(5), excrg_box_lem5)

  /**
   * Diamond form of lemma 5 with the same last-step premise.
   */
  private val parsedvalue_excrg_dia_lem5 = Parse.parse_patexpr("""   \G (last -> ($Phi1 -> $Phi2))
             -> (   \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha \> ($Phi1; $esl)
                 -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha \> ($Phi2; $esl) )""")

  val excrg_dia_lem50 = StrategyFct.prims_dnf(StrategyFct.prims_lem("rgdia lem5", parsedvalue_excrg_dia_lem5))
   
  val excrg_dia_lem5 = new Strategy[Tlseq, Tlseq](Hashval.hashval_none, (rule=>Genrule.r_make("", state => {
    val (downstate, mt) = excrg_dia_lem50.prims_downfun(state)
    val rulearg = rule.r_func(downstate)
    if(rulearg.isEmpty) throw Basicfuns.fail
    (rulearg map (opt => (opt._1, (() => {
      val rulestate = opt._2()
      excrg_dia_lem50.prims_upfun(state, mt, rulestate)
    }))))
  }, Hashval.hashval_none)))

  val excrg_dia_ctxtlem5 = StrategyFct.s_path_prefix(List(5), excrg_dia_lem5)

  /**
   * The composition lemma replaces alpha1 by alpha2 in front of beta. Its premise is quantified
   * over Boolvar.
   */
  private val parsedvalue_excrg_box_comp_lem = Parse.parse_patexpr("""    (all Boolvar. [: | [PL ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])]; [PL Boolvar]])
             -> ([: $vl2 | $Rely, $Guar, $INV, $alpha1; $beta] ($Phi; $esl) -> [: $vl2 | $Rely, $Guar, $INV, $alpha2; $beta] ($Phi; $esl))""")

  val excrg_box_comp_lem0 = StrategyFct.prims_dnf(StrategyFct.prims_lem("rgbox comp lem", parsedvalue_excrg_box_comp_lem))

  /**
   * Unlike the numbered lemmas, this strategy and its rule carry hashval_rgb_comp instead of
   * hashval_none.
   */
  val excrg_box_comp_lem = new Strategy[Tlseq, Tlseq](Hashval.hashval_rgb_comp, (rule=>Genrule.r_make("", state => {
    val (downstate, mt) = excrg_box_comp_lem0.prims_downfun(state)
    val rulearg = rule.r_func(downstate)
    if(rulearg.isEmpty) throw Basicfuns.fail
    (rulearg map (opt => (opt._1, (() => {
      val rulestate = opt._2()
      excrg_box_comp_lem0.prims_upfun(state, mt, rulestate)
    }))))
  }, Hashval.hashval_rgb_comp)))

  private val parsedvalue_excrg_dia_comp_lem = Parse.parse_patexpr("""    (all Boolvar. [: | [PL ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])]; [PL Boolvar]])
             -> (\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha1; $beta \> ($Phi; $esl) -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha2; $beta \> ($Phi; $esl))""")

  val excrg_dia_comp_lem0 = StrategyFct.prims_dnf(StrategyFct.prims_lem("rgdia comp lem", parsedvalue_excrg_dia_comp_lem))

  /**
   * The diamond composition strategy uses its own hash, hashval_rgd_comp.
   */
  val excrg_dia_comp_lem = new Strategy[Tlseq, Tlseq](Hashval.hashval_rgd_comp, (rule=>Genrule.r_make("", state => {
    val (downstate, mt) = excrg_dia_comp_lem0.prims_downfun(state)
    val rulearg = rule.r_func(downstate)
    if(rulearg.isEmpty) throw Basicfuns.fail
    (rulearg map (opt => (opt._1, (() => {
      val rulestate = opt._2()
      excrg_dia_comp_lem0.prims_upfun(state, mt, rulestate)
    }))))
  }, Hashval.hashval_rgd_comp)))

  /**
   * An equivalence that moves the grouping of a sequential composition from {alpha1; alpha2}; beta
   * to alpha1; {alpha2; beta}.
   */
  private val parsedvalue_excrg_dia_assoc = Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, {$alpha1; $alpha2}; $beta \> ($phi; $esl)
            <->    \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha1; {$alpha2; $beta} \> ($phi; $esl)""")

  val excrg_dia_assoc0 = OperatorFct.primr_mlem("rgdia assoc", parsedvalue_excrg_dia_assoc)

  /**
   * Produces exactly one alternative, named after the lemma. The test function runs as soon as the
   * rule is called, but the application waits until the thunk is forced.
   */
  val excrg_dia_assoc = new Tlrule[Tlseq, Tlseq](excrg_dia_assoc0.primr_hash, excrg_dia_assoc0.primr_name, (state : Tlstate[Tlseq]) => {
    val rulearg = excrg_dia_assoc0.primr_testfunc(state)
    List((excrg_dia_assoc0.primr_name, () => excrg_dia_assoc0.primr_appfunc(state, rulearg)))
  })

  /**
   * Repeats the rule through OperatorFct.r_plus.
   */
  val excrg_dia_max_assoc = OperatorFct.r_plus(excrg_dia_assoc)

  private val parsedvalue_excrg_box_assoc = Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, {$alpha1; $alpha2}; $beta ] ($phi; $esl)
            <-> [: $vl2 | $Rely, $Guar, $INV, $alpha1; {$alpha2; $beta}] ($phi; $esl)""")

  val excrg_box_assoc0 = OperatorFct.primr_mlem("rgbox assoc", parsedvalue_excrg_box_assoc)

  /**
   * Box counterpart of the diamond assoc rule, with the same eager test and lazy application.
   */
  val excrg_box_assoc = new Tlrule[Tlseq, Tlseq](excrg_box_assoc0.primr_hash, excrg_box_assoc0.primr_name, (state : Tlstate[Tlseq]) => {
    val rulearg = excrg_box_assoc0.primr_testfunc(state)
    List((excrg_box_assoc0.primr_name, () => excrg_box_assoc0.primr_appfunc(state, rulearg)))
  })

  val excrg_box_max_assoc = OperatorFct.r_plus(excrg_box_assoc)

  /**
   * Every list below follows the order lem1, lem2, lem4, lem5, so position i refers to the same
   * lemma in each list.
   */
  val excrgb_lems0 = List(excrg_box_lem1, excrg_box_lem2, excrg_box_lem4, excrg_box_lem5)
  val excrgd_lems0 = List(excrg_dia_lem1, excrg_dia_lem2, excrg_dia_lem4, excrg_dia_lem5)

  /**
   * These functions take a state function and return it wrapped by the matching lemma's down and
   * up steps.
   */
  val rgb_lem_funs0 : List[(Tlstate[Tlseq]=>Tlstate[Tlseq])=>(Tlstate[Tlseq]=>Tlstate[Tlseq])] =
      List(excrg_box_lem1_fun _, excrg_box_lem2_fun _, excrg_box_lem4_fun _, excrg_box_lem5_fun _)

  val rgd_lem_funs0 : List[(Tlstate[Tlseq]=>Tlstate[Tlseq])=>(Tlstate[Tlseq]=>Tlstate[Tlseq])] =
      List(excrg_dia_lem1_fun _, excrg_dia_lem2_fun _, excrg_dia_lem4_fun _, excrg_dia_lem5_fun _)
  
  /**
   * Strategy versions of the path-prefixed lemmas.
   */
  val rgb_ctxtlems0 = List(excrg_box_ctxtlem1, excrg_box_ctxtlem2, excrg_box_ctxtlem4, excrg_box_ctxtlem5)
  val rgd_ctxtlems0 = List(excrg_dia_ctxtlem1, excrg_dia_ctxtlem2, excrg_dia_ctxtlem4, excrg_dia_ctxtlem5)

  /**
   * Function versions of the path-prefixed lemmas. Each builds its prefixed primitive once per
   * call with ruf.
   */
  val rgb_ctxtlem_funs0 : List[(Tlstate[Tlseq]=>Tlstate[Tlseq])=>(Tlstate[Tlseq]=>Tlstate[Tlseq])] =
      List(excrg_box_ctxtlem1_fun _, excrg_box_ctxtlem2_fun _, excrg_box_ctxtlem4_fun _, excrg_box_ctxtlem5_fun _)

  val rgd_ctxtlem_funs0 : List[(Tlstate[Tlseq]=>Tlstate[Tlseq])=>(Tlstate[Tlseq]=>Tlstate[Tlseq])] =
      List(excrg_dia_ctxtlem1_fun _, excrg_dia_ctxtlem2_fun _, excrg_dia_ctxtlem4_fun _, excrg_dia_ctxtlem5_fun _)
  
}
