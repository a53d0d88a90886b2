/*
 * Helpers for temporal-logic proof steps on interleaved parallel programs. They split a step
 * formula into conditions and the rest, and build a parametrised step that renames double-primed
 * variables to static ones. They also flatten and select branches of same-precedence
 * interleavings, build a sync predicate, and pull equations for primed variables out of a
 * conjunction. Selecting a branch depends on tl_count_interleave, which flattens the left subtree
 * to route an index.
 */
package kiv.tl

import kiv.expr.{ExprConstrs, Exprfuns, FormulaFct, FreeVars, OpXovConstrs, Type, Variables}
import kiv.expr.{Expr, PExpr, Xov}
import kiv.prog.{IntPar, PrecLeft, PrecRight, PrecSame, Prog, ProgConstrs}
import kiv.mvmatch.{PatExpr, PatPair, PatVl}
import kiv.mvmatch.PatPair.toPatPair
import kiv.signature.GlobalSig
import kiv.util.{GlobalOptions, Basicfuns => BF, Primitive => PR}

import Param.Paramfun

object ParprogsFct {

  /**
   * Conjuncts satisfying tl_condp form the first result and all others the second. With no such
   * conjunct it fails at once, before any thunk is returned.
   */
  def param_split_cnd_tst(phi : Expr) : () => (Expr, Expr) = {
      val phis0 = phi.split_conjunction
      val (taus, phis) = phis0.partition(_.tl_condp)
      if (taus.isEmpty) BF.fail
      () => (FormulaFct.mk_conjunction(taus), FormulaFct.mk_conjunction(phis))
  }

  def par_sparam_blockedp(mblck : PatExpr) : Paramfun = 
    Param.mksparam_tst(mblck, (blck: Expr) => blck.blockedp)

  /**
   * Each double-primed variable of tau gets a static variable, which is new if needed and avoids
   * the free variables of tau, phi and psi. tau is rewritten by the exception or no-exception step
   * variant, as tlwithdefinedness selects. phi0 equates each original variable with its
   * replacement.
   */
  def par_ilv_stp_param_app(state : Tlstate[(Expr, ((Expr, Expr), Expr))]) : 
	Tlstate[(List[Xov], (Expr, Expr))] = {
      val (blockedp, ((tau, phi), psi)) = state.st_obj
      val devinfo = state.st_devinfo
      val ys2 = tau.dprimedvars
      val forbs = FreeVars.free_exprlist(List(tau, phi, psi))
      val pats = state.st_vars
      val xs2 = Variables.get_new_static_vars_if_needed(ys2, pats, forbs, devinfo)
      val theta = (ys2.map(ExprConstrs.mkdprime)).zip(xs2)
      val tau0 =
	if (GlobalOptions.tlwithdefinedness)
	   SeqStepLast.seq_exc_stp_app_fma(tau, theta, blockedp, devinfo)
	else
	   SeqStepLast.seq_noexc_stp_app_fma(tau, theta, blockedp, devinfo)
      val phi0 = FormulaFct.mk_conjunction(PR.Map2(Exprfuns.mkeq, ys2, xs2))
      state.setSt_obj((xs2, (tau0, phi0)))
    }

  def par_ilv_stp_sparam(blockedp : PatExpr,mtau : PatExpr, mphi : PatExpr, mpsi : PatExpr,
			 mvl : PatVl, mtau0 : PatExpr, mphi0 : PatExpr) : Paramfun =
    Param.mksparam_state_app[ (Expr,((Expr,Expr),Expr)), (List[Xov],(Expr,Expr))](
      (blockedp, PatPair(PatPair(mtau, mphi), mpsi)),
      (mvl, PatPair(mtau0, mphi0)), par_ilv_stp_param_app)

  def tl_split_interleave(prg : PExpr) : List[PExpr] =
    // Only PrecSame interleavings whose two labels are both false are flattened, so (a ||| b) |||
    // c yields [a, b, c].
    if (prg.intparp && (prg.asInstanceOf[IntPar].precedence eq PrecSame) && prg.lbl1.falsep && prg.lbl2.falsep)
      tl_split_interleave(prg.prog1):::tl_split_interleave(prg.prog2)
    else List(prg)

  def tl_count_interleave(prg : PExpr) : Int = 
    tl_split_interleave(prg).length 

  def tl_choose_interleave_pexpr(no : Int, prg : PExpr) : PExpr =
    if (prg.intparp && (prg.asInstanceOf[IntPar].precedence eq PrecSame)) {
      val left_no = tl_count_interleave(prg.prog1)
      // The index is 1-based over the flattened leaves: with 2 left leaves, no = 3 becomes 1 in
      // the right branch. The chosen side is marked PrecRight or PrecLeft, and both labels become
      // false.
      if (no>left_no)
        ProgConstrs.mkintpar(GlobalSig.false_op,prg.prog1,GlobalSig.false_op,tl_choose_interleave_pexpr(no-left_no,prg.prog2),prg.asInstanceOf[IntPar].fair,PrecRight)
      else
        ProgConstrs.mkintpar(GlobalSig.false_op,tl_choose_interleave_pexpr(no,prg.prog1),GlobalSig.false_op,prg.prog2,prg.asInstanceOf[IntPar].fair,PrecLeft)
    } else prg

  // Same routing as tl_choose_interleave_pexpr, applied to a Prog at the top level.
  def tl_choose_interleave(no : Int, prg : Prog) : Prog =
    if (prg.intparp && (prg.asInstanceOf[IntPar].precedence eq PrecSame)) {
      val left_no = tl_count_interleave(prg.prog1)
      if (no>left_no)
        ProgConstrs.mkintpar(GlobalSig.false_op,prg.prog1,GlobalSig.false_op,tl_choose_interleave_pexpr(no-left_no,prg.prog2),prg.asInstanceOf[IntPar].fair,PrecRight)
      else
        ProgConstrs.mkintpar(GlobalSig.false_op,tl_choose_interleave_pexpr(no,prg.prog1),GlobalSig.false_op,prg.prog2,prg.asInstanceOf[IntPar].fair,PrecLeft)
    } else prg

  def mksync(v : Expr, x1 : Expr, x2 : Expr, vp: Expr) : Expr = {
    val ty = v.typ
    // sync is a boolean predicate over four arguments of v's type.
    val sync_ty = Type.mkfuntype(List(ty,ty,ty,ty),GlobalSig.bool_type)
    ExprConstrs.mkopap(OpXovConstrs.makeop('sync,sync_ty),List(v, x1, x2, vp))
  }


 /**
  * x' = cond or cond = x' gives (x, cond), a bare x' gives (x, true) and not x' gives (x, false).
  * Only variables in vs count, and any other conjunct reaches fail.
  */
 def find_equations_for_primed_variables(vs : List[Xov], tau : Expr) : List[(Xov,Expr)] = 
    PR.mapremove ((phi: Expr) => {
      if ((phi.eqp || phi.equivp) && phi.term1.primep && vs.contains(phi.term1.vari) && phi.term2.tl_condp)
	(phi.term1.vari, phi.term2)
      else if ((phi.eqp || phi.equivp) && phi.term2.primep && vs.contains(phi.term2.vari) && phi.term1.tl_condp)
	(phi.term2.vari, phi.term1)
      else if (phi.primep && vs.contains(phi.vari))
	(phi.vari, GlobalSig.true_op)
      else if (phi.negp && phi.fma.primep && vs.contains(phi.fma.vari))
        (phi.fma.vari, GlobalSig.false_op)
      else BF.fail
    }, tau.split_conjunction)

}
