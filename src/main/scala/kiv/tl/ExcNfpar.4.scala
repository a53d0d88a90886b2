/*
 * Parameters and rule functions for the nfilv rules of ExcNfpar.
 * Members used here and declared in other parts:
 *   excnfpar_nfilv_ev_10, excnfpar_nfilv_ev_20, excnfpar_nfilv_newev_10, excnfpar_nfilv_newev_20,
 *   excnfpar_nfilv_false_10, excnfpar_nfilv_false_20, excnfpar_nfilv_true0, excnfpar_nfilv_true_20,
 *   excnfpar_nfilv_true_com0, excnfpar_nfilv_last_10, excnfpar_nfilv_last_20, excnfpar_nfilv_ex_10,
 *   excnfpar_nfilv_ex_20, excnfpar_nfilv_dis_10, excnfpar_nfilv_dis_20, excnfpar_nfilv_blck_10,
 *   excnfpar_nfilv_blck_20, excnfpar_nfilv_com0, excnfpar_nfilv_ass_10, excnfpar_nfilv_ass_20,
 *   excnfpar_nfilv_weak0
 *   (all of type Primtlrule[Tlseq, Tlseq, () => Tlstate[HashMap[MVentry, Any]]])
 */
package kiv.tl

import kiv.expr.{Expr, ExprConstrs, Exprfuns, FormulaFct, Variables, Xov}
import kiv.gui.OutputFunctions
import kiv.mvmatch.{PatExpr, PatPair, PatVl}
import kiv.printer.Prettyprint
import kiv.prog.Prog
import kiv.signature.GlobalSig.{nat_less_op, nat_succ_op, nat_type}
import kiv.signature.MVentry
import kiv.spec.ComplexspecConstr.BoolSpec
import kiv.util.Primitive
import scala.collection.mutable.HashMap

object ExcNfpar {

  // Introduces a fresh flexible counter variable cxp for the eventuality evphi
  def param_nfilv_ev_app[A](state : Tlstate[A], phis : List[Expr], evphi : Expr) : Tlstate[(((Expr, Expr), Expr), (List[Xov], (Expr, Expr)))] = {
    // psi is built from the other conjuncts only, so the eventuality evphi is not repeated in psi.
    val restphis = Primitive.remove(evphi, phis)
    val forbidden = state.st_allvars
    val devinfo = state.st_devinfo
    // Inside a module, the module's specification variables are used; otherwise the union of the
    // data specification and the Bool specification variables.
    val spec_patvs = if (devinfo.devinfocurrentunit.modulenamep) devinfo.devinfodvg.get_module_dvg(devinfo.devinfocurrentunit.name).modulespec.specvars else Primitive.detunion(devinfo.devinfosysinfo.sysdatas.dataspec.specvars, BoolSpec.specvars)
    val pats = forbidden ::: spec_patvs
    // The variable list of the state is passed both alone and at the head of pats, so the new
    // counter clashes with no variable already in the state or in the specification.
    val cxp = Variables.get_new_var_for_type(nat_type, true, pats, forbidden, true)
    val cxp1 = ExprConstrs.mkprime(cxp)
    val cxp2 = ExprConstrs.mkdprime(cxp)
    val phi = evphi.fma
    val psi = FormulaFct.mk_t_f_conjunction(restphis)
    val vl = List(cxp)
    // tau3 keeps the counter unchanged between the primed and double-primed states.
    val tau3 = Exprfuns.mkeq(cxp1, cxp2)
    // tau makes the counter drop by one per step: cxp = cxp' + 1, so a counter at 3 before the
    // step is 2 after it.
    val tau = Exprfuns.mkeq(cxp, ExprConstrs.mkap(nat_succ_op, List(cxp1)))
    // tau0 keeps the counter unchanged across the step (cxp = cxp').
    val tau0 = Exprfuns.mkeq(cxp, cxp1)
    // The tuple nesting must match the PatPair nesting built in sparam_nfilv_ev, ((tau3, tau),
    // tau0) then (vl, (phi, psi)); reordering either side binds the pattern variables to the wrong
    // formulas.
    state.setSt_obj((((tau3, tau), tau0), (vl, (phi, psi))))
  }

  /**
   * The eventuality is found at once, but the fresh variable is chosen only when the returned
   * function is called, against the state as it was at test time.
   */
  def param_nfilv_ev_tst(state : Tlstate[Expr]) : () => Tlstate[(((Expr, Expr), Expr), (List[Xov], (Expr, Expr)))] = {
    val chi = state.st_obj
    val phis = chi.split_conjunction
    // evphi is the first conjunct of chi for which evp holds; with several eventualities, the rest
    // stay in psi.
    val evphi = Primitive.find((x : Expr) =>  x.evp, phis)
    () => param_nfilv_ev_app(state, phis, evphi)
  }

  def sparam_nfilv_ev(chi : PatExpr, vl : PatVl, tau3 : PatExpr, tau : PatExpr, tau0 : PatExpr, phi : PatExpr, psi : PatExpr) : Tlstate[HashMap[MVentry, Any]] => () => Tlstate[HashMap[MVentry, Any]]
  = Param.mksparam_state(chi, PatPair.toPatPair((new PatPair(new PatPair(tau3, tau), tau0), new PatPair(vl, new PatPair(phi, psi)))), param_nfilv_ev_tst _)

  /**
   * The result of the test function is passed unchanged to the apply function on the same state;
   * each rule function below follows this pattern.
   */
  def excnfpar_nfilv_ev_1_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excnfpar_nfilv_ev_10.primr_testfunc(state)
    val rulestate = excnfpar_nfilv_ev_10.primr_appfunc(state, rulearg)
    rulestate
  }

  def excnfpar_nfilv_ev_2_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excnfpar_nfilv_ev_20.primr_testfunc(state)
    val rulestate = excnfpar_nfilv_ev_20.primr_appfunc(state, rulearg)
    rulestate
  }

  def param_nfilv_newev_app[A](state : Tlstate[A], phis : List[Expr], evphi : Expr) : Tlstate[(((Expr, Expr), Expr), (List[Xov], (Expr, Expr)))] = {
    val restphis = Primitive.remove(evphi, phis)
    val forbidden = state.st_allvars
    val devinfo = state.st_devinfo
    val spec_patvs = if (devinfo.devinfocurrentunit.modulenamep) devinfo.devinfodvg.get_module_dvg(devinfo.devinfocurrentunit.name).modulespec.specvars else Primitive.detunion(devinfo.devinfosysinfo.sysdatas.dataspec.specvars, BoolSpec.specvars)
    val pats = forbidden ::: spec_patvs
    val cxp = Variables.get_new_var_for_type(nat_type, true, pats, forbidden, true)
    val cxp1 = ExprConstrs.mkprime(cxp)
    val cxp2 = ExprConstrs.mkdprime(cxp)
    val phi = evphi.fma
    val psi = FormulaFct.mk_t_f_conjunction(restphis)
    val vl = List(cxp)
    // tau gives cxp' = cxp'' + 1, e.g. cxp'' = 4 forces cxp' = 5.
    val tau = Exprfuns.mkeq(cxp1, ExprConstrs.mkap(nat_succ_op, List(cxp2)))
    // Unlike the ev variant, tau3 also requires cxp' not less than cxp'', and tau relates the
    // primed and double-primed counters.
    val tau3 = Exprfuns.mkcon(Exprfuns.mkeq(cxp, cxp1), Exprfuns.mkneg(ExprConstrs.mkap(nat_less_op, List(cxp1, cxp2))))
    val tau0 = Exprfuns.mkneg(ExprConstrs.mkap(nat_less_op, List(cxp1, cxp2)))
    state.setSt_obj((((tau3, tau), tau0), (vl, (phi, psi))))
  }

  def param_nfilv_newev_tst(state : Tlstate[Expr]) : () => Tlstate[(((Expr, Expr), Expr), (List[Xov], (Expr, Expr)))] = {
    val chi = state.st_obj
    val phis = chi.split_conjunction
    val evphi = Primitive.find((x : Expr) =>  x.evp, phis)
    () => param_nfilv_newev_app(state, phis, evphi)
  }

  def sparam_nfilv_newev(chi : PatExpr, vl : PatVl, tau3 : PatExpr, tau : PatExpr, tau0 : PatExpr, phi : PatExpr, psi : PatExpr) : Tlstate[HashMap[MVentry, Any]] => () => Tlstate[HashMap[MVentry, Any]]
  = Param.mksparam_state(chi, PatPair.toPatPair((new PatPair(new PatPair(tau3, tau), tau0), new PatPair(vl, new PatPair(phi, psi)))), param_nfilv_newev_tst _)

  def excnfpar_nfilv_newev_1_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excnfpar_nfilv_newev_10.primr_testfunc(state)
    val rulestate = excnfpar_nfilv_newev_10.primr_appfunc(state, rulearg)
    rulestate
  }

  def excnfpar_nfilv_newev_2_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excnfpar_nfilv_newev_20.primr_testfunc(state)
    val rulestate = excnfpar_nfilv_newev_20.primr_appfunc(state, rulearg)
    rulestate
  }

  def excnfpar_nfilv_false_1_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excnfpar_nfilv_false_10.primr_testfunc(state)
    val rulestate = excnfpar_nfilv_false_10.primr_appfunc(state, rulearg)
    rulestate
  }

  def excnfpar_nfilv_false_2_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excnfpar_nfilv_false_20.primr_testfunc(state)
    val rulestate = excnfpar_nfilv_false_20.primr_appfunc(state, rulearg)
    rulestate
  }

  def excnfpar_nfilv_true_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excnfpar_nfilv_true0.primr_testfunc(state)
    val rulestate = excnfpar_nfilv_true0.primr_appfunc(state, rulearg)
    rulestate
  }

  def excnfpar_nfilv_true_2_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excnfpar_nfilv_true_20.primr_testfunc(state)
    val rulestate = excnfpar_nfilv_true_20.primr_appfunc(state, rulearg)
    rulestate
  }

  def excnfpar_nfilv_true_com_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excnfpar_nfilv_true_com0.primr_testfunc(state)
    val rulestate = excnfpar_nfilv_true_com0.primr_appfunc(state, rulearg)
    rulestate
  }

  def excnfpar_nfilv_last_1_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excnfpar_nfilv_last_10.primr_testfunc(state)
    val rulestate = excnfpar_nfilv_last_10.primr_appfunc(state, rulearg)
    rulestate
  }

  def excnfpar_nfilv_last_2_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excnfpar_nfilv_last_20.primr_testfunc(state)
    val rulestate = excnfpar_nfilv_last_20.primr_appfunc(state, rulearg)
    rulestate
  }

  def excnfpar_nfilv_ex_1_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excnfpar_nfilv_ex_10.primr_testfunc(state)
    val rulestate = excnfpar_nfilv_ex_10.primr_appfunc(state, rulearg)
    rulestate
  }

  def excnfpar_nfilv_ex_2_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excnfpar_nfilv_ex_20.primr_testfunc(state)
    val rulestate = excnfpar_nfilv_ex_20.primr_appfunc(state, rulearg)
    rulestate
  }

  def excnfpar_nfilv_dis_1_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excnfpar_nfilv_dis_10.primr_testfunc(state)
    val rulestate = excnfpar_nfilv_dis_10.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Runs the dis_1 rule through Genrule.rfun_path_starts_with with path start 1; the dis_2 wrapper
   * below uses 3.
   */
  def excnfpar_ctxt_nfilv_dis_1_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulestate = Genrule.rfun_path_starts_with(excnfpar_nfilv_dis_1_fun _, 1).apply(state)
    rulestate
  }

  def excnfpar_nfilv_dis_2_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excnfpar_nfilv_dis_20.primr_testfunc(state)
    val rulestate = excnfpar_nfilv_dis_20.primr_appfunc(state, rulearg)
    rulestate
  }

  def excnfpar_ctxt_nfilv_dis_2_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulestate = Genrule.rfun_path_starts_with(excnfpar_nfilv_dis_2_fun _, 3).apply(state)
    rulestate
  }

  def excnfpar_nfilv_blck_1_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excnfpar_nfilv_blck_10.primr_testfunc(state)
    val rulestate = excnfpar_nfilv_blck_10.primr_appfunc(state, rulearg)
    rulestate
  }

  def excnfpar_nfilv_blck_2_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excnfpar_nfilv_blck_20.primr_testfunc(state)
    val rulestate = excnfpar_nfilv_blck_20.primr_appfunc(state, rulearg)
    rulestate
  }

  def excnfpar_nfilv_com_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excnfpar_nfilv_com0.primr_testfunc(state)
    val rulestate = excnfpar_nfilv_com0.primr_appfunc(state, rulearg)
    rulestate
  }

  def excnfpar_nfilv_ass_1_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excnfpar_nfilv_ass_10.primr_testfunc(state)
    val rulestate = excnfpar_nfilv_ass_10.primr_appfunc(state, rulearg)
    rulestate
  }

  def excnfpar_nfilv_ass_2_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excnfpar_nfilv_ass_20.primr_testfunc(state)
    val rulestate = excnfpar_nfilv_ass_20.primr_appfunc(state, rulearg)
    rulestate
  }

  // Asks the user which interleaved process takes the step
  def excnfpar_nfilv_weak_app(in : Prog) : Prog = {
    val subs = ParprogsFct.tl_split_interleave(in)
    // The button labels keep the order of tl_split_interleave, so the chosen index picks the same
    // process in tl_choose_interleave.
    val inputlist = subs.map(sub => Prettyprint.lformat("~A", sub))
    // Only the first component of the result, the chosen button, is used.
    val no = OutputFunctions.print_buttonlist(
      "Nfilv",
      "Which process shall take a step?",
      inputlist)._1
    ParprogsFct.tl_choose_interleave(no, in)
  }

  def excnfpar_nfilv_weak_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excnfpar_nfilv_weak0.primr_testfunc(state)
    val rulestate = excnfpar_nfilv_weak0.primr_appfunc(state, rulearg)
    rulestate
  }

}
