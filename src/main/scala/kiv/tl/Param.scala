package kiv.tl

import kiv.expr.{Dprime, Expr, Exprfuns, FormulaFct, Prime, Xov}
import kiv.mvmatch.{Mv, Pat, PatExpr, PatTlseq, PatVl}
import kiv.signature.{DefNewSig, GlobalSig}
import kiv.util.Basicfuns.fail
import kiv.util.{Hashval, Primitive}

/**
 * Parameter functions of the temporal-logic lemmas. A lemma's conclusion is matched into a match
 * table (MT); a Paramfun then checks side conditions on the matched objects and binds the
 * metavariables that occur only in the premise. The check runs when the Paramfun is applied to
 * the state, the binding when the returned thunk is called.
 */
object Param {

  type MT = Mv.MVMatch
  /**
   * The result of a lemma rule's test: the thunk that completes the match (the parameter
   * function's second part) and gives the state holding the match table.
   */
  type LTLMT = () => Tlstate[MT]
  type Paramfun = Tlstate[MT] => (() => Tlstate[MT])

  /* constructing parameter functions */

  // The test gets the objects that inpat names; its thunk gives the objects bound to outpat.
  def mksparam[IN, OUT](inpat: Pat[IN], outpat: Pat[OUT], tstf: IN => (() => OUT)): Paramfun =
    state => {
      val mt = state.st_obj
      val appf = tstf(inpat.apply_patmatch(mt))
      () => state.setSt_obj(outpat.patmatch(appf(), mt))
    }

  def mksparam_app[IN, OUT](inpat: Pat[IN], outpat: Pat[OUT], appf: IN => OUT): Paramfun =
    mksparam[IN, OUT](inpat, outpat, in => () => appf(in))

  def mksparam_tst[IN](inpat: Pat[IN], tstf: IN => Boolean): Paramfun =
    state => if (tstf(inpat.apply_patmatch(state.st_obj))) () => state else fail

  // The state variants see the whole state (its variables, system state ...) with the objects.
  def mksparam_state[IN, OUT](inpat: Pat[IN], outpat: Pat[OUT],
                              tstf: Tlstate[IN] => (() => Tlstate[OUT])): Paramfun =
    state => {
      val mt = state.st_obj
      val appf = tstf(state.setSt_obj(inpat.apply_patmatch(mt)))
      () => {
        val outst = appf()
        outst.setSt_obj(outpat.patmatch(outst.st_obj, mt))
      }
    }

  def mksparam_state_app[IN, OUT](inpat: Pat[IN], outpat: Pat[OUT],
                                  appf: Tlstate[IN] => Tlstate[OUT]): Paramfun =
    mksparam_state[IN, OUT](inpat, outpat, st => () => appf(st))

  def mksparam_state_tst[IN](inpat: Pat[IN], tstf: Tlstate[IN] => Boolean): Paramfun =
    state => if (tstf(state.setSt_obj(inpat.apply_patmatch(state.st_obj)))) () => state else fail

  /* combining parameter functions */

  val sparam_default: Paramfun = state => () => state

  // Both tests run on the match of the conclusion; then both bind their metavariables.
  def sparam_and(param1: Paramfun, param2: Paramfun): Paramfun =
    state => {
      val appf1 = param1(state)
      val appf2 = param2(state)
      () => {
        val mt1 = appf1().st_obj
        val st2 = appf2()
        if (mt1 ne st2.st_obj) mt1 ++= st2.st_obj
        st2.setSt_obj(mt1)
      }
    }

  // The second parameter function works on the bindings made by the first.
  def sparam_seq(param1: Paramfun, param2: Paramfun): Paramfun =
    state => {
      val st1 = param1(state)()
      param2(st1)
    }

  /* the parameter functions of the laws */

  // step formulas: tau relates the current and the next state
  def sparam_tau(mtau: PatExpr): Paramfun = mksparam_tst[Expr](mtau, _.tl_steptaup)

  def sparam_cnd(mphi: PatExpr): Paramfun = mksparam_tst[Expr](mphi, _.tl_condp)

  def sparam_lst(mtau: PatExpr): Paramfun = sparam_tau(mtau)

  def sparam_stp(mtau: PatExpr, mblck: PatExpr): Paramfun =
    sparam_and(sparam_tau(mtau), sparam_tau(mblck))

  /** In the last state the next state is the current one: primed variables stand for unprimed. */
  def param_last_tau(tau: Expr): Expr = unprime_fma(tau)

  def param_last_blck(blck: Expr): Expr = unprime_fma(blck)

  private def unprime_fma(phi: Expr): Expr = {
    val pairs = phi.primedvars.map(x => (Prime(x): Expr, x: Expr)) ::: phi.dprimedvars.map(x => (Dprime(x): Expr, x: Expr))
    if (pairs.isEmpty) phi else phi.mapping_apply_expr(pairs)
  }

  def sparam_last(mtau: PatExpr, mblck: PatExpr, mtau0: PatExpr, mblck0: PatExpr): Paramfun =
    mksparam_app[(Expr, Expr), (Expr, Expr)](patpair(mtau, mblck), patpair(mtau0, mblck0),
      { case (tau, blck) => (param_last_tau(tau), param_last_blck(blck)) })

  private def patpair(p1: PatExpr, p2: PatExpr) = kiv.mvmatch.PatPair[Expr, Expr](p1, p2)

  /** The variables keep their values: x' = x for each x of vl. */
  def mkprimedeqs(vl: List[Xov]): Expr =
    FormulaFct.mk_conjunction(vl.map(x => Exprfuns.mkeq(Prime(x), x)))

  def param_eqlist_app(vl: List[Expr]): Expr = mkprimedeqs(vl.map(_.asInstanceOf[Xov]))

  def sparam_eqlist(mvl: PatVl, mtau0: PatExpr): Paramfun =
    mksparam_app[List[Xov], Expr](mvl, mtau0, vl => param_eqlist_app(vl))

  // The variable list holds no static variable (x): the rules for ex X over flexible variables.
  def sparam_notxl(mvl: PatVl): Paramfun =
    mksparam_tst[List[Xov]](mvl, vl => vl.forall(_.flexiblep))

  /**
   * Quantified variables of vl that occur free in psi are renamed apart; the result is the new
   * variable list with phi renamed accordingly.
   */
  def param_quant_app(in: ((List[Xov], Expr), Expr)): (List[Xov], Expr) = {
    val ((vl, phi), psi) = in
    val psifree = psi.free
    val clashing = vl.filter(psifree.contains(_))
    if (clashing.isEmpty) (vl, phi)
    else {
      val newvars = DefNewSig.new_xov_list(clashing, Nil, Primitive.detunion(vl, Primitive.detunion(phi.vars, psi.vars)), true)
      val vl0 = vl.map(x => { val i = clashing.indexOf(x); if (i < 0) x else newvars(i) })
      (vl0, phi.subst(clashing, newvars, false, false))
    }
  }

  def sparam_quant(mvl: PatVl, mphi: PatExpr, mpsi: PatExpr, mvl0: PatVl, mphi0: PatExpr): Paramfun =
    mksparam_app[((List[Xov], Expr), Expr), (List[Xov], Expr)](
      kiv.mvmatch.PatPair(kiv.mvmatch.PatPair(mvl, mphi), mpsi), kiv.mvmatch.PatPair(mvl0, mphi0),
      param_quant_app)

  /** The free flexible variables of the matched formula, bound to mvl. */
  def sparam_quantify_freeflex(mphi: PatExpr, mvl: PatVl): Paramfun =
    mksparam_app[Expr, List[Xov]](mphi, mvl, phi => phi.free.filter(_.flexiblep))

  /**
   * A marker: a new flexible boolean variable that no formula of the goal uses, bound to mvl as a
   * one-element list and to mtau as a formula; it marks a state of the trace (the one where it
   * holds first).
   */
  def param_marker_app(state: Tlstate[Expr]): Tlstate[(List[Xov], Expr)] = {
    val forbs = Primitive.detunion(state.st_obj.vars, state.st_allvars)
    val marker = DefNewSig.new_xov_list(List(GlobalSig.flexbool_var), Nil, forbs, true)
    state.setSt_obj((marker, marker.head))
  }

  def sparam_marker(mphi: PatExpr, mvl: PatVl, mtau: PatExpr): Paramfun =
    mksparam_state_app[Expr, (List[Xov], Expr)](mphi, kiv.mvmatch.PatPair(mvl, mtau), param_marker_app)

  def sparam_markerp(mvl: PatVl, mtau: PatExpr): Paramfun =
    state => () => {
      val mt = state.st_obj
      val marker = param_marker_app(state.setSt_obj(GlobalSig.true_op: Expr)).st_obj
      state.setSt_obj(kiv.mvmatch.PatPair(mvl, mtau).patmatch(marker, mt))
    }

  /**
   * Stutters the matched step: tau3 and blck3 are tau and blck with the next state equal to the
   * current one.
   */
  def sparam_stutter(mtau: PatExpr, mblck: PatExpr, mtau3: PatExpr, mblck3: PatExpr): Paramfun =
    mksparam_app[(Expr, Expr), (Expr, Expr)](patpair(mtau, mblck), patpair(mtau3, mblck3),
      { case (tau, blck) => (param_last_tau(tau), param_last_blck(blck)) })

  /* rules from lemmas given as pattern pairs */

  /**
   * The rule that rewrites a Tlseq matching conc into prem; the parameter function checks the
   * side conditions and binds the metavariables that only prem uses.
   */
  def pprimrule(name: String, conc: PatTlseq, prem: PatTlseq, param: Paramfun): Primtlrule[Tlseq, Tlseq, LTLMT] = {
    val matchf = conc.comp_patmatch
    val substf = prem.comp_apply_patmatch
    Primtlrule[Tlseq, Tlseq, LTLMT](name,
      state => {
        val mt = matchf(state.st_obj, Mv.newMVMatch())
        param(state.setSt_obj(mt))
      },
      (state, complete) => {
        val mtst = complete()
        state.setSt_obj(substf(mtst.st_obj)).setSt_used(mtst.st_used)
      },
      conc.pattlseq_expr.rw_hash_string_ext_patexpr)
  }

  def hash_none_unless_equal(h1: Hashval, h2: Hashval): Hashval =
    if (h1.hashval_string == h2.hashval_string) h1 else Hashval.hashval_none
}
