/*
 * Rewrites a temporal-logic sequent goal to true when its formula appears among the conjuncts of
 * its environment, and to false when the formula's negation does. Each case is a primitive rule
 * built from a pattern pair and a test function. It is then wrapped two ways: as a Tlrule whose
 * application is delayed in a thunk, and as a direct state function. prop_ax joins both cases
 * under the name "ax", and the lemma helpers reuse the true case as an optional closing step.
 */
package kiv.tl

import kiv.expr.Expr
import kiv.expr.Exprfuns.mkneg
import kiv.mvmatch.{PatExpr, PatTlseq}
import kiv.signature.GlobalSig.{envmv, false_op, phimv, true_op}
import kiv.util.Basicfuns.fail
import Param.{LTLMT, Paramfun, mksparam_tst, pprimrule}
import OperatorFct.{primr_mlem_pre, primr_pmlem_pre, rfun_or2, rfun_opt, r_or2}
import Genrule.{primr_set_name, r_set_name}

object Ax {

  /**
   * Walks the conjunction tree through fma1 and fma2 and compares each non-conjunction leaf by
   * equality; e.g. env (a ∧ b) ∧ c with phi b yields true.
   */
  def member_con(phi : Expr, env : Expr) : Boolean =
    if (!env.conp) phi == env
    else member_con(phi, env.fma1) || member_con(phi, env.fma2)

  def ax_true_tst(in : Tlseq) : Boolean = {
    val env = in.tlseq_env
    val phi = in.tlseq_expr

    // A formula that is already true or false makes the test throw fail, so the rule does not
    // apply to it.
    if (phi.falsep || phi.truep) throw fail
    else member_con(phi, env)
  }

  /**
   * Matches (env, phi) and produces (env, true), guarded by ax_true_tst.
   */
  val (ax_true0 : Primtlrule[Tlseq, Tlseq, LTLMT]) =
    pprimrule("ax true",
      PatTlseq(envmv, phimv),
      PatTlseq(envmv, true_op),
      mksparam_tst(PatTlseq(envmv, phimv), ax_true_tst _))

  val (ax_true : Tlrule[Tlseq, Tlseq]) =
    Tlrule(ax_true0.primr_hash, ax_true0.primr_name,
      state => {val rulearg = ax_true0.primr_testfunc(state)
        List((ax_true0.primr_name,
          () => ax_true0.primr_appfunc(state, rulearg)))})

  def ax_true_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ax_true0.primr_testfunc(state)
    ax_true0.primr_appfunc(state, rulearg)
  }

  def ax_primmlem_pre(name : String, lem : PatExpr) : Primtlrule[Tlseq, Tlseq, LTLMT] =
    // Builds a lemma rule with ax_true_fun as its optional follow-up step.
    primr_set_name(name, primr_mlem_pre(name, lem, rfun_opt(ax_true_fun)))

  def ax_primpmlem_pre(name : String, lem : PatExpr, sparam : Paramfun)
                      : Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_set_name(name, primr_pmlem_pre(name, lem, sparam, rfun_opt(ax_true_fun)))

  def ax_false_tst(in : Tlseq) : Boolean = {
    val env = in.tlseq_env
    val phi = in.tlseq_expr

    if (phi.falsep || phi.truep) throw fail
    else member_con(mkneg(phi), env)
  }

  val (ax_false0 : Primtlrule[Tlseq, Tlseq, LTLMT]) =
    pprimrule("ax false",
      PatTlseq(envmv, phimv),
      PatTlseq(envmv, false_op),
      mksparam_tst(PatTlseq(envmv, phimv), ax_false_tst _))

  val (ax_false : Tlrule[Tlseq, Tlseq]) =
    Tlrule(ax_false0.primr_hash, ax_false0.primr_name,
      state => {val rulearg = ax_false0.primr_testfunc(state)
        List((ax_false0.primr_name,
          () => ax_false0.primr_appfunc(state, rulearg)))})

  def ax_false_fun( state : Tlstate[Tlseq] ) : Tlstate[Tlseq] = {
    val rulearg = ax_false0.primr_testfunc(state)
    ax_false0.primr_appfunc(state, rulearg)
  }

  val (prop_ax : Tlrule[Tlseq, Tlseq]) =
    r_set_name("ax", r_or2(ax_true, ax_false))

  def prop_ax_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_or2(ax_true_fun, ax_false_fun)(x0)

}
