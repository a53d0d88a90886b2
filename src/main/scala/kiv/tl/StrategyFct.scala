/*
 * Builds proof-search strategies for temporal-logic sequents. A Strategy turns an inner rule into
 * an outer rule. A Primstrategy splits one step into a down function, which yields a sub-state
 * plus a match table, and an up function, which takes the original state, that table and the
 * sub-derivation's result and rebuilds the premise. Or, try, post, pre, recursion and traversal
 * combinators compose these. Hash tables keyed by the hash of a sequent's formula choose which
 * strategies to try. Lemma patterns become primitive strategies through env-formula normalisation
 * and modality-restriction functions, and each up call needs the old state and match table from
 * its own down call.
 */
package kiv.tl

import kiv.util._
import kiv.prog._
import kiv.proof._
import kiv.parser._
import kiv.expr._
import kiv.mvmatch._
import kiv.signature._
import kiv.gui.DialogFct
import kiv.tl.Param._
import kiv.printer.Prettyprint

import scala.collection.mutable.HashMap

object StrategyFct {

  // basic operators and strategies

  val s_abort: Strategy[Tlseq,Tlseq] = new Strategy[Tlseq,Tlseq](Hashval.hashval_none, _ => OperatorFct.r_abort)
  /**
   * Same as s_abort and s_skip, but for rules over lists of sequents.
   */
  val s_seqabort: Strategy[List[Seq],List[Seq]] = new Strategy[List[Seq],List[Seq]](Hashval.hashval_none, _ => OperatorFct.r_seqabort)
  /**
   * Changes the state type: a sequent-level rule becomes a List[Seq]-level aborting rule.
   */
  val s_sqabort: Strategy[Tlseq,List[Seq]] = new Strategy[Tlseq,List[Seq]](Hashval.hashval_none, _ => OperatorFct.r_seqabort)
  /**
   * Ignores its argument and yields OperatorFct.r_skip.
   */
  val s_skip: Strategy[Tlseq,Tlseq] = new Strategy[Tlseq,Tlseq](Hashval.hashval_none, _ => OperatorFct.r_skip)
  val s_seqskip: Strategy[List[Seq],List[Seq]] = new Strategy[List[Seq],List[Seq]](Hashval.hashval_none, _ => OperatorFct.r_seqskip)

  /**
   * Applying a strategy is just feeding the inner rule to its s_func, so the result runs on the
   * strategy's outer state type B.
   */
  def s_apply[A,B](strat: Strategy[A,B], rule: Tlrule[A,A]): Tlrule[B,B] = strat.s_func(rule)
  /**
   * Wraps rule_f in an unnamed, unhashed rule that calls rule_f only when the wrapper is run on a
   * state. Recursive builders such as s_rec_post and the traversals pass themselves through here,
   * so building them does not recurse forever.
   */
  def s_apply_lazy[A,B](strat: Strategy[A,B], rule_f: () => Tlrule[A,A]): Tlrule[B,B] = s_apply(strat, new Tlrule(Hashval.hashval_none, "",
    (state) => rule_f().r_func(state)))

  /**
   * Function form of a primitive strategy: run down, apply ruf to the sub-state, then run up with
   * the original state and the match table from that same down call. It is eager and returns a
   * single state, not options.
   */
  def prims_to_sfun[A,B](pstrat: Primstrategy[A,B]): (Tlstate[B] => Tlstate[B]) => Tlstate[A] => Tlstate[A] =
    ruf => state => {val (downstate, mt) = pstrat.prims_downfun(state)
    val rulestate = ruf(downstate)
    pstrat.prims_upfun(state, mt, rulestate)
    }
  /**
   * The given hash is used even when it differs from the primitive's; a mismatch only causes a
   * warning. Down runs once, when the rule is tested. Each option of the inner rule is lifted by
   * up inside its thunk, so up runs only when that option is forced.
   */
  def prims_to_s[A,B](hashval: Hashval, pstrat: Primstrategy[A,B]): Strategy[B,A] =
    {val hashval1 = pstrat.prims_hash
     if (hashval != hashval1) DialogFct.warn(Prettyprint.lformat("different hashvals ~A and ~A", hashval, pstrat.prims_hash))
     new Strategy[B,A](hashval,
                       rule => Genrule.r_make("", state => {
                         val (downstate, mt) = pstrat.prims_downfun(state)
                         val opts = rule.r_func(downstate)
                         // A sub-state where the inner rule offers no options makes the whole
                         // lifted rule fail, not return an empty list.
                         if (opts.isEmpty) Basicfuns.fail
                         else opts.map(opt =>
                                       (opt._1, () => pstrat.prims_upfun(state, mt, opt._2())))
                       }, hashval))
    }
  /**
   * Same as prims_to_sfun, with the rule function passed in directly.
   */
  def prims_apply[A,B](pstrat: Primstrategy[A,B], ruf: Tlstate[B] => Tlstate[B]): Tlstate[A] => Tlstate[A] =
    prims_to_sfun(pstrat)(ruf)

  /**
   * ruf_f is called again on every state, which is what lets recursive function-form strategies
   * refer to themselves.
   */
  def sfun_apply_lazy[A,B,C](stratf: (A => B => C), ruf_f: () => A): B => C = state => (stratf(ruf_f()))(state)

  /**
   * Stamps the new hash both on the strategy and, through Genrule.r_set_hash, on every rule it
   * produces.
   */
  def s_set_hash[A,B](hash: Hashval, strat: Strategy[A,B]): Strategy[A,B] =
    new Strategy[A,B](hash, rule_f => Genrule.r_set_hash(hash, s_apply(strat, rule_f)))
  /**
   * Keeps the down and up functions unchanged and replaces only the hash.
   */
  def prims_set_hash[A,B](hash: Hashval, pstrat: Primstrategy[A,B]): Primstrategy[A,B] =
    new Primstrategy[A,B](hash, pstrat.prims_downfun, pstrat.prims_upfun)
  // just a clone of prims_set_hash
  def newprims_set_hash[A,B](hash: Hashval, pstrat: Primstrategy[A,B]): Primstrategy[A,B] =
    // primsubplem calls this variant.
    new Primstrategy[A,B](hash, pstrat.prims_downfun, pstrat.prims_upfun)

  /**
   * Post-processes each rule the strategy yields with upd_f and keeps the strategy's hash.
   */
  def s_update[A,B,C](upd_f: (Tlrule[A,A]  => Tlrule[B,B]), strat: Strategy[C,A]) =
    new Strategy[C,B](strat.s_hash, rule_f => upd_f(s_apply(strat, rule_f)))

  /**
   * Every rule produced by strat is wrapped with Genrule.r_path_prefix for the given prefix.
   */
  def s_path_prefix[A,B](prefix: List[Int], strat: Strategy[A,B]): Strategy[A,B] =
    s_update((rule: Tlrule[B, B]) => Genrule.r_path_prefix(prefix, rule), strat)
  /**
   * On the way down the prefix is removed from st_path before the inner down runs. On the way up
   * the path of the state before descent is put back, so callers see their own path again.
   */
  def prims_path_prefix[A,B](prefix: List[Int], strat: Primstrategy[A,B]): Primstrategy[A,B] =
    new Primstrategy[A,B](strat.prims_hash,
                          state => strat.prims_downfun(state.setSt_path(ListFct.without_prefix(state.st_path, prefix))),
                          (oldstate, mt, state) => strat.prims_upfun(oldstate, mt, state).setSt_path(oldstate.st_path))

  /**
   * Marks each produced rule through Genrule.r_equiv.
   */
  def s_equiv[A,B](strat: Strategy[A,B]): Strategy[A,B] =
    s_update((rule: Tlrule[B, B]) => Genrule.r_equiv(rule), strat)

  /**
   * updf computes the dnf flag seen by the inner down. The old flag is put back before the inner
   * up runs, so the rebuilt premise carries the caller's flag.
   */
  def prims_update_dnf[A,B](updf: Boolean => Boolean, strat: Primstrategy[A,B]): Primstrategy[A,B] =
    new Primstrategy[A,B](strat.prims_hash,
                          state => strat.prims_downfun(state.setSt_dnfp(updf(state.st_dnfp))),
                          (oldstate, mt, state) => strat.prims_upfun(oldstate, mt, state.setSt_dnfp(oldstate.st_dnfp)))
  /**
   * Same pattern as prims_update_dnf, but for the integer weaken level.
   */
  def prims_update_weaken[A,B](updf: Int => Int, strat: Primstrategy[A,B]): Primstrategy[A,B] =
    new Primstrategy[A,B](strat.prims_hash,
                          state => strat.prims_downfun(state.setSt_weakenp(updf(state.st_weakenp))),
                          (oldstate, mt, state) => strat.prims_upfun(oldstate, mt, state.setSt_weakenp(oldstate.st_weakenp)))
  // user interface definitions: Primstrategy
  def prims_dnf[A,B](strat: Primstrategy[A,B]): Primstrategy[A,B] = prims_update_dnf(_ => true, strat)
  /**
   * Forces the dnf flag to false for the sub-derivation.
   */
  def prims_cnf[A,B](strat: Primstrategy[A,B]): Primstrategy[A,B] = prims_update_dnf(_ => false, strat)
  /**
   * Flips the flag: a caller in dnf mode runs the sub-derivation with dnf false, and the other way
   * round.
   */
  def prims_toggle_dnf[A,B](strat: Primstrategy[A,B]): Primstrategy[A,B] = prims_update_dnf(dnf => !dnf, strat)

  // strategies as (Tlstate[A] => Tlstate[A])
  def sfun_abort[A,B](rule:A): Tlstate[B] => Tlstate[B] = state => OperatorFct.rfun_abort(state)
  /**
   * Both sfun_skip and sfun_seqskip ignore their rule argument, so they can stand in wherever a
   * strategy function is expected.
   */
  def sfun_skip[A](rule:A): Tlstate[Tlseq] => Tlstate[Tlseq] = state => OperatorFct.rfun_skip(state)
  def sfun_seqskip[A](rule:A): Tlstate[List[Seq]] => Tlstate[List[Seq]] = state => OperatorFct.rfun_seqskip(state)

  // a combination of elementary strategies, laws and lemmata

  private val parsedvalue_r_progexpr_elim = Parse.parse_patexpr("[: $vl2 | [PL $phi]] <-> $phi")

  /**
   * A primitive rule built from the parsed lemma pattern; r_progexpr_elim and r_progexpr_elim_fun
   * both wrap it.
   */
  val r_progexpr_elim0 = OperatorFct.primr_mlem("progexpr elim", parsedvalue_r_progexpr_elim)
  /**
   * Gives the primitive rule the usual option-list form with exactly one option. The test function
   * runs when the rule is tested, so its failure propagates at that point; the apply function is
   * deferred into the thunk.
   */
  val r_progexpr_elim = new Tlrule[Tlseq,Tlseq](r_progexpr_elim0.primr_hash, r_progexpr_elim0.primr_name,
                                   (state) => {val rulearg = r_progexpr_elim0.primr_testfunc(state)
                                     List((r_progexpr_elim0.primr_name,
                                           () => r_progexpr_elim0.primr_appfunc(state, rulearg)))})

  /**
   * Eager form: runs the test and then the application at once on the state.
   */
  def r_progexpr_elim_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = r_progexpr_elim0.primr_testfunc(state)
    r_progexpr_elim0.primr_appfunc(state, rulearg)
  }

  /**
   * Flips dnf and toggles the weaken level through Genrule.toggle_weaken. prims_pdesc_inverse
   * calls it both on the way down and on the way up, so the dnf flag ends as it started.
   */
  def state_invert[A](state: Tlstate[A]): Tlstate[A] = state.setSt_dnfp(!state.st_dnfp).setSt_weakenp(Genrule.toggle_weaken(state.st_weakenp))
  /**
   * Unlike state_invert, this sets dnf to true whatever it was before.
   */
  def state_setdnf[A](state: Tlstate[A]): Tlstate[A] = state.setSt_dnfp(true)

  // sub-derivations

  // Primstrategy,  maybe produce warning, if phi -> psi does not have phi, psi~, or phi~, psi as arguments
  def prims_pdesc_equiv(name: String, mconc: PatTlseq, mprm: PatTlseq, msubconc: PatTlseq, msubprm: PatTlseq,
                                  paramfun: Paramfun) : Primstrategy[Tlseq,Tlseq] = {
    // The matcher and the two instantiators are compiled once per strategy, not once per
    // application.
    val match_conc_f = mconc.comp_patmatch;
    val subst_subconc_f = msubconc.comp_apply_patmatch;
    val subst_prm_f = mprm.comp_apply_patmatch;
    val msubprmexpr = msubprm.pattlseq_expr;
    // Has hashval_none here; primsubplem gives it a hash afterwards.
    new Primstrategy[Tlseq,Tlseq](Hashval.hashval_none,
                                  (state : Tlstate[Tlseq]) => {
                                    val conc = state.st_obj;
                                    // Down matches the conclusion against mconc into a fresh match
                                    // table. paramfun then fills parameters on a state whose
                                    // object is that table, and the equivalence case forces the
                                    // weaken level to 2 for the sub-derivation.
                                    val mt = match_conc_f(conc, Mv.newMVMatch)
                                    val mtst = paramfun(state.setSt_obj(mt))().setSt_weakenp(2)
                                    val mt1 = mtst.st_obj
                                    val subconc = subst_subconc_f(mt1)
                                    val xpr = subconc.tlseq_expr
                                    // When the sub-premise pattern is not an expression
                                    // metavariable and the sub-conclusion is a program modality
                                    // around an expression program, the sub-derivation gets the
                                    // embedded formula itself. phimv records true in that case and
                                    // false otherwise, so up knows whether to re-wrap.
                                    if (!msubprmexpr.exprmvp &&
                                      xpr.varprogexprp && xpr.prog.exprprogp)
                                      (mtst.setSt_obj(new Tlseq(subconc.tlseq_env,
                                                                xpr.prog.fma)),
                                       Mv.add_exprmatch_to_patmatch(mt1, GlobalSig.phimv, GlobalSig.true_op))
                                    else
                                      (mtst.setSt_obj(subconc),
                                       Mv.add_exprmatch_to_patmatch(mt1, GlobalSig.phimv, GlobalSig.false_op))
                                  },
                                  (oldstate, mt, state) => {
                                    val subprmexpr = state.st_obj.tlseq_expr
                                    // The flag is read and then removed from mt, which is changed
                                    // in place, so phimv never reaches the premise instantiation.
                                    val boolval = Mv.getMatchingExpr(mt, GlobalSig.phimv)
                                    mt -= GlobalSig.phimv

                                    // Binding the sub-result has three cases: an expression
                                    // metavariable gets the formula directly; if the flag is not
                                    // true and the result is still a program modality, its
                                    // program, which must be a Prog or a Typeerror is thrown, goes
                                    // to the program metavariable; otherwise the formula is
                                    // re-wrapped as an Exprprog.
                                    val newmt = if (msubprmexpr.exprmvp) Mv.add_exprmatch_to_patmatch(mt, msubprmexpr.asInstanceOf[Exprmv], subprmexpr)
                                                else if (boolval != GlobalSig.true_op && subprmexpr.varprogexprp) {
                                                  if(!subprmexpr.prog.progp) throw Typeerror("Internal error: subprmexpr should be a Prog in prims_pdesc_equiv")
                                                  Mv.add_progmatch_to_patmatch(mt, msubprmexpr.patprog.asInstanceOf[Progmv], subprmexpr.prog.asInstanceOf[Prog])
                                                }
                                                else {
                                                  Mv.add_progmatch_to_patmatch(mt, msubprmexpr.patprog.asInstanceOf[Progmv], new Exprprog(subprmexpr))
                                                }
                                    val prm = subst_prm_f(newmt)
                                    // The premise gets the weaken level of the state before
                                    // descent back; the dnf flag is left as the sub-derivation
                                    // returned it.
                                    state.setSt_weakenp(oldstate.st_weakenp).setSt_obj(prm)
                                  })
  }

  def prims_pdesc_inverse(name: String, mconc: PatTlseq, mprm: PatTlseq, msubconc: PatTlseq, msubprm: PatTlseq,
                                  paramfun: Paramfun) : Primstrategy[Tlseq,Tlseq] = {
    val match_conc_f = mconc.comp_patmatch;
    val subst_subconc_f = msubconc.comp_apply_patmatch;
    val subst_prm_f = mprm.comp_apply_patmatch;
    val msubprmexpr = msubprm.pattlseq_expr;
    new Primstrategy[Tlseq,Tlseq](Hashval.hashval_none,
                                  (state : Tlstate[Tlseq]) => {
                                    val conc = state.st_obj;
                                    val mt = match_conc_f(conc, Mv.newMVMatch)
                                    // Unlike the equivalence case, the weaken level is not forced
                                    // to 2; the state is inverted with state_invert instead.
                                    val mtst = state_invert(paramfun(state.setSt_obj(mt))())
                                    val mt1 = mtst.st_obj
                                    val subconc = subst_subconc_f(mt1)
                                    val xpr = subconc.tlseq_expr
                                    if (!msubprmexpr.exprmvp &&
                                      xpr.varprogexprp && xpr.prog.exprprogp)
                                      (mtst.setSt_obj(new Tlseq(subconc.tlseq_env,
                                                                xpr.prog.fma)),
                                       Mv.add_exprmatch_to_patmatch(mt1, GlobalSig.phimv, GlobalSig.true_op))
                                    else
                                      (mtst.setSt_obj(subconc),
                                       Mv.add_exprmatch_to_patmatch(mt1, GlobalSig.phimv, GlobalSig.false_op))
                                  },
                                  (oldstate, mt, state) => {
                                    val subprmexpr = state.st_obj.tlseq_expr
                                    val boolval = Mv.getMatchingExpr(mt, GlobalSig.phimv)
                                    mt -= GlobalSig.phimv

                                    // Has one more case than the equivalence variant: when down
                                    // unwrapped an expression program (flag true), the result is
                                    // always re-wrapped as an Exprprog, even if it is a program
                                    // modality.
                                    val newmt = if (msubprmexpr.exprmvp) Mv.add_exprmatch_to_patmatch(mt, msubprmexpr.asInstanceOf[Exprmv], subprmexpr)
                                                else if (boolval == GlobalSig.true_op) Mv.add_progmatch_to_patmatch(mt, msubprmexpr.patprog.asInstanceOf[Progmv], new Exprprog(subprmexpr))
                                                else if (boolval != GlobalSig.true_op && subprmexpr.varprogexprp) {
                                                  if(!subprmexpr.prog.progp) throw Typeerror("Internal error: subprmexpr should be a Prog in prims_pdesc_inverse")
                                                  Mv.add_progmatch_to_patmatch(mt, msubprmexpr.patprog.asInstanceOf[Progmv], subprmexpr.prog.asInstanceOf[Prog])
                                                }
                                                else Mv.add_progmatch_to_patmatch(mt, msubprmexpr.patprog.asInstanceOf[Progmv], new Exprprog(subprmexpr))
                                    val prm = subst_prm_f(newmt)
                                    // Inverting again restores the dnf flag that state_invert
                                    // flipped on the way down.
                                    state_invert(state.setSt_obj(prm))
                                  })
  }

  def prims_pdesc_normal(name: String, mconc: PatTlseq, mprm: PatTlseq, msubconc: PatTlseq, msubprm: PatTlseq,
                                  paramfun: Paramfun) : Primstrategy[Tlseq,Tlseq] = {
    val match_conc_f = mconc.comp_patmatch;
    val subst_subconc_f = msubconc.comp_apply_patmatch;
    val subst_prm_f = mprm.comp_apply_patmatch;
    val msubprmexpr = msubprm.pattlseq_expr;
    new Primstrategy[Tlseq,Tlseq](Hashval.hashval_none,
                                  (state : Tlstate[Tlseq]) => {
                                    val conc = state.st_obj;
                                    val mt = match_conc_f(conc, Mv.newMVMatch)
                                    // Down leaves the dnf flag and weaken level exactly as
                                    // paramfun returns them.
                                    val mtst = paramfun(state.setSt_obj(mt))()
                                    val mt1 = mtst.st_obj
                                    val subconc = subst_subconc_f(mt1)
                                    val xpr = subconc.tlseq_expr
                                    if (!msubprmexpr.exprmvp &&
                                      xpr.varprogexprp && xpr.prog.exprprogp)
                                      (mtst.setSt_obj(new Tlseq(subconc.tlseq_env,
                                                                xpr.prog.fma)),
                                       Mv.add_exprmatch_to_patmatch(mt1, GlobalSig.phimv, GlobalSig.true_op))
                                    else
                                      (mtst.setSt_obj(subconc),
                                       Mv.add_exprmatch_to_patmatch(mt1, GlobalSig.phimv, GlobalSig.false_op))
                                  },
                                  (oldstate, mt, state) => {
                                    val subprmexpr = state.st_obj.tlseq_expr
                                    val boolval = Mv.getMatchingExpr(mt, GlobalSig.phimv)
                                    mt -= GlobalSig.phimv

                                    val newmt = if (msubprmexpr.exprmvp) Mv.add_exprmatch_to_patmatch(mt, msubprmexpr.asInstanceOf[Exprmv], subprmexpr)
                                                else if (boolval != GlobalSig.true_op && subprmexpr.varprogexprp) {
                                                  if(!subprmexpr.prog.progp) throw Typeerror("Internal error: subprmexpr should be a Prog in prims_pdesc_normal")
                                                  Mv.add_progmatch_to_patmatch(mt, msubprmexpr.patprog.asInstanceOf[Progmv], subprmexpr.prog.asInstanceOf[Prog])
                                                }
                                                else Mv.add_progmatch_to_patmatch(mt, msubprmexpr.patprog.asInstanceOf[Progmv], new Exprprog(subprmexpr))
                                    val prm = subst_prm_f(newmt)
                                    // Up changes only the object; any flags the sub-derivation set
                                    // stay on the returned state.
                                    state.setSt_obj(prm)
                                  })
  }

  /**
   * isequivp is checked first, so an equivalence lemma never takes the inverse path, even when
   * inversep is true.
   */
  def prims_pdesc(name: String, mconc: PatTlseq, mprm: PatTlseq, msubconc: PatTlseq, msubprm: PatTlseq,
                  paramfun: Paramfun, isequivp: Boolean, inversep : Boolean) : Primstrategy[Tlseq,Tlseq] =
    if (isequivp) prims_pdesc_equiv(name, mconc, mprm, msubconc, msubprm, paramfun)
    else if (inversep) prims_pdesc_inverse(name, mconc, mprm, msubconc, msubprm, paramfun)
    else prims_pdesc_normal(name, mconc, mprm, msubconc, msubprm, paramfun)

  // useful for defining hashtable-based operators
  // strats are pdescs for which the opening modality in the conc is known.
  // These are identical for all strategies in a list. This id is called "hash"
  // and is used as index in a hashtable. For efficiency reasons this is applied within
  // the resulting strategy. 

  // Strategy
  def s_fold_and_hash_tst[A](bin_op: (Strategy[A,Tlseq], Strategy[A,Tlseq]) => Strategy[A,Tlseq],
                             def_strat: Strategy[A,Tlseq],
                             table: HashMap[Hashval, Strategy[A,Tlseq]],
                             rule_f: Tlrule[A,A], state: Tlstate[Tlseq]):
                             List[(String, () => Tlstate[Tlseq])] =
    {val hash = state.st_obj.tlseq_expr.rw_hash_string_ext
     val strat = Basicfuns.orl(bin_op(table.getOrElse(hash, Basicfuns.fail),
                                      table.getOrElse(Hashval.hashval_none, Basicfuns.fail)),
                               table.getOrElse(hash, Basicfuns.fail),
                               table.getOrElse(Hashval.hashval_none, Basicfuns.fail),
                               def_strat)
     // The strategy is chosen before the rule is tested, so if the chosen rule fails on the state,
     // the later table alternatives are not tried.
     Genrule.r_test(s_apply(strat, rule_f), state)
     }
  /**
   * Returns a step function shaped for foldRight: it takes the next strategy and the table
   * accumulated so far.
   */
  def s_foldr_and_hash_add[A,B](bin_op: (Strategy[A,B], Strategy[A,B]) => Strategy[A,B]):
                         (Strategy[A,B], HashMap[Hashval,Strategy[A,B]]) => HashMap[Hashval,Strategy[A,B]] =
    {
      // The new strategy goes left of any entry already under its hash. If there is no entry,
      // bin_op fails and the strategy is stored alone. The table is changed in place and also
      // returned.
      def s_foldr_and_hash_add_h(strat: Strategy[A,B], table: HashMap[Hashval,Strategy[A,B]]):
      HashMap[Hashval,Strategy[A,B]] =
        {val new_strat = Basicfuns.orl(bin_op(strat,
                                              table.getOrElse(strat.s_hash, Basicfuns.fail)), strat)
         table += (strat.s_hash -> new_strat)
         }
      s_foldr_and_hash_add_h _
    }
  /**
   * Same right-fold step, but the key comes with each pair instead of from s_hash, which suits
   * plain strategy functions.
   */
  def hsfun_foldr_and_hash_add[A,B](bin_op: (A,A) => A):
                         ((B,A), HashMap[B,A]) => HashMap[B,A] =
    {
      def hsfun_foldr_and_hash_add_h(hstratfun: (B,A), table: HashMap[B,A]):
      HashMap[B,A] =
        {
           val new_strat = Basicfuns.orl(bin_op(hstratfun._2,
                                                table.getOrElse(hstratfun._1, Basicfuns.fail)), hstratfun._2)
           table += (hstratfun._1 -> new_strat)
         }
      hsfun_foldr_and_hash_add_h _
    }
  
  /**
   * Left-fold step: the existing entry goes left and the new strategy right. With s_or2, both this
   * and the right fold turn [s1, s2] sharing a hash into s_or2(s1, s2), keeping list order.
   */
  def s_foldl_and_hash_add[A,B](bin_op: (Strategy[A,B], Strategy[A,B]) => Strategy[A,B]):
                         (HashMap[Hashval,Strategy[A,B]], Strategy[A,B]) => HashMap[Hashval,Strategy[A,B]] =
    {
      def s_foldl_and_hash_add_h(table: HashMap[Hashval,Strategy[A,B]], strat: Strategy[A,B]):
      HashMap[Hashval,Strategy[A,B]] =
        {val new_strat = Basicfuns.orl(bin_op(table.getOrElse(strat.s_hash, Basicfuns.fail),
                                              strat),strat)
         table += (strat.s_hash -> new_strat)
         }
      s_foldl_and_hash_add_h _
    }
  /**
   * The table is captured and looked up per state each time the rule is tested, so entries added
   * to the same HashMap later are seen.
   */
  def s_fold_and_hash_rule[A](bin_op: (Strategy[A,Tlseq], Strategy[A,Tlseq]) => Strategy[A,Tlseq],
                              def_strat: Strategy[A,Tlseq], table: HashMap[Hashval, Strategy[A,Tlseq]]) =
    new Strategy[A,Tlseq](Hashval.hashval_none,
                          rule_f => Genrule.r_make("",
                                                   state => s_fold_and_hash_tst(bin_op, def_strat, table, rule_f, state),
                                                   Hashval.hashval_none))
  def hsfun_fold_and_hash_rule[A,B](bin_op: (A => Tlstate[Tlseq] => B, (A => Tlstate[Tlseq] => B)) =>
                                   A => Tlstate[Tlseq] => B,
                             def_strat: A => (Tlstate[Tlseq] => B),
                             table: HashMap[Hashval, A => Tlstate[Tlseq] => B]): A => Tlstate[Tlseq] => B =
    // Function-form version of s_fold_and_hash_tst with the same fallback order, applied directly
    // to ruf and state.
    ruf => state => {
      val hash = state.st_obj.tlseq_expr.rw_hash_string_ext
      val stratfun = Basicfuns.orl(bin_op(table.getOrElse(hash, Basicfuns.fail),
                                          table.getOrElse(Hashval.hashval_none, Basicfuns.fail)),
                                   table.getOrElse(hash, Basicfuns.fail),
                                   table.getOrElse(Hashval.hashval_none, Basicfuns.fail),
                                   def_strat)
      
      stratfun(ruf)(state)
    }

  def s_foldr_and_hash[A](bin_op: (Strategy[A,Tlseq], Strategy[A,Tlseq]) => Strategy[A,Tlseq],
                          def_strat: Strategy[A,Tlseq], strats: List[Strategy[A,Tlseq]]):
                         Strategy[A,Tlseq] =
    {
      // Builds the table with foldRight, starting from an empty HashMap.
      val table = (strats :\ (new HashMap[Hashval,Strategy[A,Tlseq]]()))(s_foldr_and_hash_add(bin_op))

      s_fold_and_hash_rule(bin_op, def_strat, table)
    }

  def hsfun_foldr_and_hash[A,B](bin_op: ((A => Tlstate[Tlseq] => B, A => Tlstate[Tlseq] => B) =>
                                      (A => Tlstate[Tlseq] => B)),
                               def_strat: A => Tlstate[Tlseq] => B,
                               hstratfuns: List[(Hashval, A => Tlstate[Tlseq] => B)]) : A => Tlstate[Tlseq] => B  =
    {
      // Same as s_foldr_and_hash, for (hash, strategy function) pairs.
      val table = (hstratfuns :\ (new HashMap[Hashval, A => Tlstate[Tlseq] => B]()))(hsfun_foldr_and_hash_add(bin_op))

      hsfun_fold_and_hash_rule(bin_op, def_strat, table)
    }

  def s_foldl_and_hash[A](bin_op: (Strategy[A,Tlseq], Strategy[A,Tlseq]) => Strategy[A,Tlseq],
                          def_strat: Strategy[A,Tlseq], strats: List[Strategy[A,Tlseq]]):
                                Strategy[A,Tlseq] = {
    // Builds the table with a left fold, starting from an empty HashMap.
    val table = ((new HashMap[Hashval, Strategy[A,Tlseq]]()) /: strats)(s_foldl_and_hash_add(bin_op))
    
    s_fold_and_hash_rule(bin_op, def_strat, table)
  }
  
  def s_fold_and_hash[A](x0: (Strategy[A,Tlseq], Strategy[A,Tlseq]) => Strategy[A,Tlseq],
                         x1: Strategy[A,Tlseq], x2: List[Strategy[A,Tlseq]]):
                                // The default fold direction is the right fold.
                                Strategy[A,Tlseq] = s_foldr_and_hash(x0, x1, x2)

  def hsfun_fold_and_hash[A,B](x0: ((A => Tlstate[Tlseq] => B, A => Tlstate[Tlseq] => B) =>
                                      (A => Tlstate[Tlseq] => B)),
                               x1: A => Tlstate[Tlseq] => B,
                               x2: List[(Hashval, A => Tlstate[Tlseq] => B)]) =
    // Defaults to the right-fold builder for strategy functions.
    hsfun_foldr_and_hash(x0, x1, x2)
  

  // Laws

  def s_or2[A,B](strat1: Strategy[A,B], strat2: Strategy[A,B]) : Strategy[A,B] =
                  // Keeping the shared hash lets a combination of same-keyed strategies go back
                  // under that key.
                  new Strategy[A,B](if (strat1.s_hash==strat2.s_hash) strat1.s_hash// strats with equal hash functions have
                                    else Hashval.hashval_none,                     // the same operation applied to top level
                                    rule_f => OperatorFct.r_or2(s_apply(strat1,rule_f), 
                                                                s_apply(strat2,rule_f)))
  /**
   * Each strategy function is applied to ruf once, not once per state. At a state the first result
   * that does not fail is returned.
   */
  def sfun_or2[A,B,C](strat1fun: A => B => C, strat2fun: A => B => C): A => B => C =
    ruf =>
     {val ruf1 = strat1fun(ruf)
      val ruf2 = strat2fun(ruf)
      state => Basicfuns.orl(ruf1(state), ruf2(state))
      }

  /**
   * Hashed choice among sequent strategies; a state that matches no entry gets s_abort.
   */
  def s_or(strats: List[Strategy[Tlseq,Tlseq]]): Strategy[Tlseq,Tlseq] =
    s_fold_and_hash(s_or2, s_abort, strats)
  /**
   * Function-form hashed choice with sfun_abort as the default.
   */
  def hsfun_or[A](hstratfuns: List[(Hashval, A => Tlstate[Tlseq] => Tlstate[Tlseq])]) :
                         A => Tlstate[Tlseq] => Tlstate[Tlseq] =
    hsfun_fold_and_hash[A, Tlstate[Tlseq]](sfun_or2, sfun_abort, hstratfuns)
  
  /**
   * The combined strategy takes only strat1's hash.
   */
  def s_post2[A,B](strat1: Strategy[A,B], strat2: Strategy[A,B]) =
                  new Strategy[A,B](strat1.s_hash, 
                                    rule_f => OperatorFct.r_post2(s_apply(strat1,rule_f),
                                                                  s_apply(strat2,rule_f)))
  /**
   * Nests to the right: [a, b, c] becomes s_post2(a, s_post2(b, c)).
   */
  def s_post[A,B](strats: List[Strategy[A,B]]): Strategy[A,B] =
    ListFct.foldr1(s_post2[A,B], strats)
  
  /**
   * Like s_post2, only strat1's hash is kept.
   */
  def s_try2[A,B](strat1: Strategy[A,B], strat2: Strategy[A,B]): Strategy[A,B] =
                  new Strategy[A,B](strat1.s_hash, 
                                    rule_f => OperatorFct.r_try2(s_apply(strat1,rule_f), 
                                                                 s_apply(strat2,rule_f)))
  /**
   * Runs ruf1, then ruf2 on its result, and keeps ruf1's result when ruf2 fails. If ruf1 fails,
   * ruf2 runs on the original state, so this succeeds when either function succeeds.
   */
  def sfun_try2[A,B](strat1fun: A => B => B, strat2fun: A => B => B): A => B => B =
     ruf =>
     {val ruf1 = strat1fun(ruf)
      val ruf2 = strat2fun(ruf)
      state => Basicfuns.orl({val state1 = ruf1(state)
                              Basicfuns.orl(ruf2(state1), state1)},
                             ruf2(state))
      }

  /**
   * Hashed try-combination with s_abort as the default.
   */
  def s_try(strats: List[Strategy[Tlseq,Tlseq]]): Strategy[Tlseq,Tlseq] =
    s_fold_and_hash(s_try2, s_abort, strats)
  /**
   * Function-form hashed try-combination with sfun_abort as the default.
   */
  def hsfun_try[A](hstratfuns: List[(Hashval, A => Tlstate[Tlseq] => Tlstate[Tlseq])]) =
    hsfun_fold_and_hash[A, Tlstate[Tlseq]](sfun_try2, sfun_abort, hstratfuns)
  
  /**
   * Offers the rule itself or the strategy applied to it, and keeps the rule's name.
   */
  def s_opt[A](strat: Strategy[A,A], rule: Tlrule[A,A]): Tlrule[A,A] =
    Genrule.r_set_name(rule.r_name, OperatorFct.r_or2(rule, s_apply(strat, rule)))
  def sfun_opt[A,B](stratf: (A => B) => (A => B), ruf: A => B) =
    // Function form of s_opt: the rule function or the strategy applied to it.
    OperatorFct.rfun_or2(ruf, stratf(ruf))
  
  def s_pre[A,B](rule: Tlrule[A,A], strat: Strategy[B,A]): Strategy[B,A] =
       // Runs rule first and then the wrapped rule_f; the result is hashed by rule's hash.
       new Strategy[B,A](rule.r_hash, rule_f => OperatorFct.r_seq2(rule, s_apply(strat, rule_f)))
  def sfun_pre[A,B,C,D](rule: A => B, strat: C => B => D): C => A => D =
       // Function form of s_pre, built with rfun_seq2.
       rule_f => OperatorFct.rfun_seq2(rule, strat(rule_f))
  
  def s_try_post[A](strat: Strategy[A,A]): Strategy[A,A] =
    // The descent comes first in r_try2, with rule_f as the second part.
    new Strategy[A,A](Hashval.hashval_none, 
                      rule_f => OperatorFct.r_try2(s_apply(strat, rule_f), rule_f))
  def sfun_try_post[A](stratf: (A => A) => (A => A)): (A => A) => (A => A) =
    // Function form of s_try_post, built with rfun_try2.
    rule => OperatorFct.rfun_try2(stratf(rule), rule)
  
  /**
   * At each state rule is tested first. Only when that fails is the strategy tried, around a rule
   * that is s_recfun itself, so recursion unfolds one layer per failure and building it does not
   * loop.
   */
  def s_recfun[A](strat: Strategy[A,A], rule: Tlrule[A,A]): Tlstate[A] => List[(String,()=>Tlstate[A])] =
   (state =>
     Basicfuns.orl(Genrule.r_test(rule,state),
                   Genrule.r_test(s_apply(strat, 
                                          new Tlrule(Hashval.hashval_none, "",
                                                     s_recfun(strat, rule))),
                                  state)))
  def s_rec[A](strat: Strategy[A,A], rule: Tlrule[A,A]): Tlrule[A,A] =
    // Packs s_recfun as an unnamed rule with no hash.
    new Tlrule(Hashval.hashval_none, "", s_recfun(strat, rule))
  def prims_rec[A](primstrattable: 
                   HashMap[Hashval, (Tlstate[Tlseq] => Tlstate[Tlseq], 
                                     (Tlstate[Tlseq], Tlstate[A]) => Tlstate[A])],
                   rule: Tlrule[Tlseq, A], conc: Tlstate[Tlseq]): Tlstate[A] = {
  
    // Applies rule directly when it succeeds. Otherwise it takes the down/up pair under the
    // formula's hash, or the catch-all pair when that entry is missing or its down fails, recurses
    // on the sub-conclusion, and rebuilds with up.
    def prims_rec_alts(conc : Tlstate[Tlseq]) : Tlstate[A] =
      Basicfuns.orl(Genrule.r_apply(rule, conc),
                    {
                      val hash = conc.st_obj.tlseq_expr.rw_hash_string_ext
                      val down_up = primstrattable.getOrElse(hash, Basicfuns.fail)
                      val down_up0 = primstrattable.getOrElse(Hashval.hashval_none, Basicfuns.fail)
                      // The entry is chosen before recursing, so a failure deeper in prims_rec
                      // does not fall back to the catch-all entry.
                      val subconc_upfun = Basicfuns.orl((down_up._1(conc), down_up._2),
                                                        (down_up0._1(conc), down_up0._2))
                      val subconc = subconc_upfun._1
                      val upfun = subconc_upfun._2
                      val subprem = prims_rec(primstrattable, rule, subconc)
                      upfun(conc, subprem)
                    })
  
    prims_rec_alts(conc)
    }
  
  def prims_optrec[A](primstrattable: 
                   HashMap[Hashval, (Tlstate[Tlseq] => Tlstate[Tlseq], 
                                     (Tlstate[Tlseq], Tlstate[A]) => Tlstate[A])],
                   rule: Tlrule[Tlseq, A]): Tlstate[Tlseq] => List[(String, () => Tlstate[A])] = {
  
      // Option-producing variant of prims_rec: it returns the rule's options, or the options of
      // the recursive call on the sub-conclusion.
      def optrec_alts (conc : Tlstate[Tlseq]) : List[(String, () => Tlstate[A])] = 
        Basicfuns.orl(Genrule.r_test(rule, conc),
                      {
                        val hash = conc.st_obj.tlseq_expr.rw_hash_string_ext
                        val down_up = primstrattable.getOrElse(hash, Basicfuns.fail)
                        val down_up0 = primstrattable.getOrElse(Hashval.hashval_none, Basicfuns.fail)
                        val subconc_upfun = Basicfuns.orl((down_up._1(conc), down_up._2),
                                                          (down_up0._1(conc), down_up0._2))
                        val subconc = subconc_upfun._1
                        val upfun = subconc_upfun._2
                        val subpremopts = optrec_alts(subconc)
                        // Each deeper option is lifted lazily: upfun runs only when that option's
                        // thunk is forced.
                        subpremopts.map(opt => (opt._1, () => upfun(conc, opt._2())))
                        })

     conc => optrec_alts(conc)
  }
  def sfun_rec[A,B](strat: (A => B) => A => B, rule: A => B) : A => B =
    // Either the rule function, or the strategy applied to a lazily rebuilt copy of this
    // recursion.
    OperatorFct.rfun_or2(rule, sfun_apply_lazy(strat, () => sfun_rec(strat, rule)))
  
  def s_rec_post[A](strat: Strategy[A,A], rule: Tlrule[A,A], post_rule: Tlrule[A,A]): Tlrule[A,A] =
    // Either rule, or one descent step followed by post_rule; the recursion is passed lazily so
    // construction stops.
    OperatorFct.r_or2(rule, OperatorFct.r_post2(s_apply_lazy(strat, () => s_rec_post(strat, rule, post_rule)),
                                                post_rule))
  def sfun_rec_post[A,B](strat: (A => B) => A => B, rule: A => B, post_rule: B => B): A => B =
    // Function form of s_rec_post.
    OperatorFct.rfun_or2(rule, OperatorFct.rfun_post2(sfun_apply_lazy(strat, () => sfun_rec_post(strat, rule, post_rule)),
                                                      post_rule))
  
  def s_iterate_rec[A](strat: Strategy[A,A], rule: Tlrule[A,A]): Tlrule[A,A] =
    // OperatorFct.r_plus applied to the recursive rule.
    OperatorFct.r_plus(s_rec(strat, rule))
  
  //  Traversals
  def s_traverse_pre[A](strat: Strategy[A,A], rule: Tlrule[A,A]): Tlrule[A,A] =
    // Pre-order: rule is tried at the node first, then the strategy descends to apply this
    // traversal below. The result keeps the rule's name.
    Genrule.r_set_name(rule.r_name, OperatorFct.r_try2(rule, s_apply_lazy(strat, () => s_traverse_pre(strat, rule))))
  def sfun_traverse_pre[A](stratf: (A => A) => A => A, ruf: A => A): A => A =
    // Function form of s_traverse_pre.
    OperatorFct.rfun_try2(ruf, sfun_apply_lazy(stratf, () => sfun_traverse_pre(stratf, ruf)))
  
  def s_traverse_pre_strict[A](strat: Strategy[A,A], rule: Tlrule[A,A]): Tlrule[A,A] =
    // Strict pre-order built with r_post2 instead of r_try2.
    OperatorFct.r_post2(rule, s_apply_lazy(strat, () => s_traverse_pre_strict(strat, rule)))
  def sfun_traverse_pre_strict[A,B](strat: (A => B) => B => B, rule: A => B): A => B =
    // Function form of s_traverse_pre_strict.
    OperatorFct.rfun_post2(rule, sfun_apply_lazy(strat, () => sfun_traverse_pre_strict(strat, rule)))
  
  def s_traverse[A](strat: Strategy[A,A], rule: Tlrule[A,A]): Tlrule[A,A] =
    // Post-order: the descent comes first and rule second in r_try2, the reverse of
    // s_traverse_pre.
    Genrule.r_set_name(rule.r_name, OperatorFct.r_try2(s_apply_lazy(strat, () => s_traverse(strat, rule)), rule))
  def sfun_traverse[A](strat: (A => A) => A => A, rule: A => A): A => A =
    // Function form of s_traverse.
    OperatorFct.rfun_try2(sfun_apply_lazy(strat, () => sfun_traverse(strat, rule)), rule)
  
  def s_traverse_leafs[A](strat: Strategy[A,A], rule: Tlrule[A,A]): Tlrule[A,A] =
    // rule is applied only where descending through the strategy fails, which in effect means at
    // the leaves.
    Genrule.r_set_name(rule.r_name, OperatorFct.r_or2(s_apply_lazy(strat, () => s_traverse_leafs(strat, rule)), 
                                                      rule))
  
  def s_traverse_prepost[A](strat: Strategy[A,A], prerule: Tlrule[A,A], postrule: Tlrule[A,A]): Tlrule[A,A] =
    // prerule, then the descent, then postrule, each joined by r_try2. The name comes from
    // postrule.
    Genrule.r_set_name(postrule.r_name, 
                       OperatorFct.r_try2(prerule, 
                                          OperatorFct.r_try2(s_apply_lazy(strat, () => s_traverse_prepost(strat, prerule, postrule)), 
                                                             postrule)))
  def sfun_traverse_prepost[A](strat: (A => A) => A => A, prerule: A => A, postrule: A => A): A => A =
    // Function form of s_traverse_prepost.
    OperatorFct.rfun_try2(prerule, 
                          OperatorFct.rfun_try2(sfun_apply_lazy(strat, () => sfun_traverse_prepost(strat, prerule, postrule)), 
                                                postrule))
  
  def s_traverse_preleafpost[A](strat: Strategy[A,A], prerule: Tlrule[A,A], leafrule: Tlrule[A,A], postrule: Tlrule[A,A]): Tlrule[A,A] =
    // Like s_traverse_prepost, but leafrule replaces the descent where it fails. The name comes
    // from leafrule.
    Genrule.r_set_name(leafrule.r_name, 
                       OperatorFct.r_try2(prerule, 
                                          OperatorFct.r_try2(OperatorFct.r_or2(s_apply_lazy(strat, () => s_traverse_preleafpost(strat, prerule, leafrule, postrule)), 
                                                                               leafrule),
                                                             postrule)))
  def sfun_traverse_preleafpost[A](strat: (A => A) => A => A, 
                                   prerule: A => A, leafrule: A => A, postrule: A => A): A => A =
    // Function form of s_traverse_preleafpost.
    OperatorFct.rfun_try2(prerule,
                          OperatorFct.rfun_try2(OperatorFct.rfun_or2(sfun_apply_lazy(strat, () => sfun_traverse_preleafpost(strat, prerule, leafrule, postrule)),
                                                                     leafrule),
                                                postrule))
  
  // should be improved s.t after each success the whole procedure is restarted
  def s_traverse_iterate(strat: Strategy[Tlseq,Tlseq], pre_rule: Tlrule[Tlseq,Tlseq], post_rule: Tlrule[Tlseq,Tlseq]): Tlrule[Tlseq,Tlseq] =
    // Tries repeated pre_rule, a descent that restarts this traversal, and post_rule followed
    // lazily by a restart.
    OperatorFct.r_try(List(OperatorFct.r_plus(pre_rule),
               s_apply_lazy(strat, () => s_traverse_iterate(strat, pre_rule, post_rule)),
               OperatorFct.r_post_lazy(post_rule, () => s_traverse_iterate(strat, pre_rule, post_rule))))
  
  def s_simp_descend2_h[A,B](fst_op: Strategy[A,B], scd_op: Strategy[A,B], rule_f: Tlrule[A,A]) : Tlrule[B,B] =
    // Alternates the two operators: with op1 and op2 it runs op1, then op2, then op1 and so on,
    // each next step deferred through r_post_lazy.
    OperatorFct.r_post_lazy(s_apply(fst_op, rule_f), 
                            () => s_simp_descend2_h(scd_op, fst_op, rule_f))
  def s_simp_descend2[A,B](op1: Strategy[A,B], op2: Strategy[A,B]): Strategy[A,B] = 
    // Offers both alternation orders, op1 first or op2 first.
    new Strategy[A,B](Hashval.hashval_none, 
                      rule_f => OperatorFct.r_or2(s_simp_descend2_h(op1, op2, rule_f),
                                                  s_simp_descend2_h(op2, op1, rule_f)))
  
  def s_simp_descend(ops: List[Strategy[Tlseq,Tlseq]]): Strategy[Tlseq,Tlseq] =
    // Hashed combination of pairwise alternating descents, with s_abort as the default.
    s_fold_and_hash(s_simp_descend2, s_abort, ops)
  
  def s_simp_h[A](descend_strat: Strategy[A,A], rule: Tlrule[A,A]): Tlrule[A,A] =
    // Descends recursively first; rule followed by a restart of the whole procedure is the second
    // part of r_try2.
    OperatorFct.r_try2(s_apply_lazy(descend_strat, () => s_simp_h(descend_strat, rule)),
                       OperatorFct.r_post_lazy(rule, () => s_simp_h(descend_strat, rule)))
  
  def s_simp(ops: List[Strategy[Tlseq,Tlseq]], rule: Tlrule[Tlseq,Tlseq]) =
    // The simplifier descends with the hashed alternation of ops.
    s_simp_h(s_simp_descend(ops), rule)
                       
  //  Hilfsfunktionen fuer Strategien und Regeln entlang den Gesetzen:

  def mk_t_con(phi1: Expr, phi2: Expr) =
    // Drops a true side, so mk_t_con(true, p) is p; true with true gives true.
    if(phi1.truep) phi2
    else if(phi2.truep) phi1
    else Exprfuns.mkcon(phi1, phi2)
  
  def mk_f_dis(phi1: Expr, phi2: Expr) =
    // Dual of mk_t_con: a false side is dropped.
    if(phi1.falsep) phi2
    else if(phi2.falsep) phi1
    else Exprfuns.mkdis(phi1, phi2)
  
  // mapcon(fct, phi) applies fct to all conjuncts of phi;
  // given that fct maps envs to envs, it returns an env
    def mapcon(fct: Expr=>Expr, phi: Expr): Expr = {
      // Conjuncts that fct maps to true disappear, because the recursive results are joined with
      // mk_t_con.
      if(phi.conp) mk_t_con(mapcon(fct, phi.fma1), mapcon(fct, phi.fma2))
      else fct(phi)
    }
  // env_neg returns the negation of an env-formula
  def env_neg(phi: Expr) : Expr = {
    // Pushes negation inward through always/eventually and conjunction/disjunction, removes a
    // double negation and negates any other formula. Example: env_neg(always (a and not b)) gives
    // eventually (not a or b).
    if(phi.truep)               GlobalSig.false_op
    else if(phi.falsep)         GlobalSig.true_op
    else if(phi.negp)           phi.fma
    else if(phi.alwp)           ExprConstrs.mkev(env_neg(phi.fma))
    else if(phi.evp)            ExprConstrs.mkalw(env_neg(phi.fma))
    else if(phi.conp)           Exprfuns.mkdis(env_neg(phi.fma1), env_neg(phi.fma2))
    else if(phi.disp)           Exprfuns.mkcon(env_neg(phi.fma1), env_neg(phi.fma2))
    else                        Exprfuns.mkneg(phi)
  }
  
   // env_norm_neg is an auxiliary function for env_norm;
   // it returns the classical negation of an env-formula in normal form
  def env_norm_neg(phi: Expr) : Expr =
    // Gives a disjunction-shaped form of phi itself: an implication a -> b becomes not a or b, and
    // tl_cnf parts are split. env_norm then negates this. Example: env_norm(not (a -> b)) with
    // atoms a and b: mk_f_dis(not a, b), which env_neg turns into a and not b.
    if(phi.negp) env_neg(env_norm(phi.fma))
    else if(phi.disp) mk_f_dis(env_norm_neg(phi.fma1), env_norm_neg(phi.fma2))
    else if(phi.impp) mk_f_dis(env_neg(env_norm(phi.fma1)), env_norm_neg(phi.fma2))
    else if(phi.tl_cnfp)  mk_f_dis(env_norm_neg(phi.tl_nf_tau),
                                   mk_f_dis(env_norm_neg(phi.tl_nf_blck),
                                            env_norm_neg(phi.tl_nf_phi)))
    else phi
  
  // env_norm transforms an env-formula into normal form
  def env_norm(phi: Expr): Expr =
    // Splits conjunctions and tl_dnf parts into conjuncts. An always formula is kept and its
    // normalised body is added beside it, so always p becomes always p and env_norm(p).
    if(phi.negp) env_neg(env_norm_neg(phi.fma))
    else if(phi.conp) mk_t_con(env_norm(phi.fma1), env_norm(phi.fma2))
    else if(phi.alwp) mk_t_con(phi, env_norm(phi.fma))
    else if(phi.tl_dnfp)
      mk_t_con(env_norm(phi.tl_nf_tau), 
               mk_t_con(env_norm(phi.tl_nf_blck), 
                        env_norm(phi.tl_nf_phi)))
    else phi
  
  // env_norm applied to a sequent
  def env_norm_seq(seq: Seq) : Expr =
    // Moves a sequent into one formula: the antecedent conjunction together with the negated
    // succedent disjunction, then normalised.
    env_norm(mk_t_con(FormulaFct.mk_t_f_conjunction(seq.ant),
                      env_neg(FormulaFct.mk_t_f_disjunction(seq.suc))))
  
  // brings the whole env in a normal form
  def tl_split_env(x0: Expr): Expr = env_norm(x0)

  /**
   * Box patterns used as the sub-derivation metavariables when a lemma's sub-conclusion is a
   * program modality.
   */
  private val parsedvalue_primsubplem_alpha2 = Parse.parse_patexpr("[: $vl2 | $alpha2]")
  private val parsedvalue_primsubplem_alpha1 = Parse.parse_patexpr("[: $vl2 | $alpha1]")
  
  // primsubplem for subderivations
  def primsubplem[A,B](name: String, lem: PatExpr,
                                   paramfun: Paramfun) : Primstrategy[Tlseq,Tlseq] = {
    // use pdesc
    val prop = lem.patfma2;
    // The lemma must have the shape: all-always of a sub-property, implying (env -> prm) -> (env
    // -> conc). Both occurrences of env must be the same pattern, or primsubplem reports through
    // Basicfuns.print_error_fail.
    val env = prop.patfma2.patfma1
    val expr = prop.patfma1.patfma1
    if(env != expr) Basicfuns.print_error_fail(Prettyprint.lformat( "primsubplem: illegal lemma with two " +
                                                                "different envs ~A and ~A", env, prop.patfma1.patfma1));
    val concexpr = prop.patfma2.patfma2
    val conc = new PatTlseq(env, concexpr);
    val prm = new PatTlseq(env, prop.patfma1.patfma2);
    // The premise must be exactly an all-quantifier around an always-operator.
    if (!lem.patfma1.isInstanceOf[PatPall] || !lem.patfma1.patfma.isInstanceOf[PatAlw])
      Basicfuns.print_error_fail(Prettyprint.lformat( "primsubplem ~A~%: premise is not \\A \\G but ~A", lem));
    val subprop = lem.patfma1.patfma.patfma;
    val subenv = subprop.patfma1.patfma1
    val subconclvl = subprop.patfma1.patfma2
    val subconcrvl = subprop.patfma2.patfma2
    // If the sub-property's right side is a program modality, the sub-conclusion and sub-premise
    // are box patterns over alpha2 and alpha1. Otherwise they are the formula metavariables
    // bigphi2 and bigphi1.
    val varprogp = subconcrvl.isInstanceOf[PatVarprogexpr]
    val meta1 = if (varprogp) parsedvalue_primsubplem_alpha1
                else GlobalSig.bigphi1mv
    val meta2 = if (varprogp) parsedvalue_primsubplem_alpha2 
                else GlobalSig.bigphi2mv
    val isequivp = subprop.patequivp
    // The sub-conclusion is always built from meta2 and the sub-premise from meta1. A right side
    // equal to meta1 means the lemma runs backwards, which selects the inverse variant.
    val inversep = subconcrvl == meta1
    val subconc = new PatTlseq(subenv, meta2)
    val subprm = new PatTlseq(subenv, meta1)
    // In the program case the conclusion must be a program modality, rgbox or rgdia whose vl is
    // vl2mv; anything else is reported as illegal.
    if (varprogp) {
      if (concexpr.isInstanceOf[PatVarprogexpr] ||
          concexpr.isInstanceOf[PatRgbox0] || concexpr.isInstanceOf[PatRgdia0])
      {if (concexpr.patvl != GlobalSig.vl2mv)
        Basicfuns.print_error_fail(Prettyprint.lformat("primsubplem: Illegal rule (conc and subprm must have the same vl) ~A", lem))
      }
      else { Basicfuns.print_error_fail(Prettyprint.lformat("primsubplem: Illegal rule (conc and subprm must have the same vl) ~A", lem)) }
    }
    var strat = prims_pdesc(name, conc, prm, subconc, subprm, paramfun, isequivp, inversep)
    // The hash is taken from the conclusion pattern's opening modality, so the strategy can be
    // filed under that key in the dispatch tables.
    strat = newprims_set_hash(conc.pattlseq_expr.rw_hash_string_ext_patexpr, strat)
    strat
  }
  def primsublem(name: String, lem: PatExpr): Primstrategy[Tlseq,Tlseq] =
    // Uses Param.sparam_default as the parameter function.
    primsubplem(name, lem, Param.sparam_default)
  
  // primlem for tl laws
  
  // keep
  def s_lem_keep_modf[A](phi : A) : A = phi
  
  // discard
  def s_lem_discard_modf[A](phi : A) : Expr = GlobalSig.true_op
  
  // init
  def s_lem_init_modf(phi : Expr) : Expr =
    // Keeps a condition unchanged. From an always formula only the condition conjuncts are kept;
    // anything else becomes true.
    if (phi.tl_condp)
      phi
    else if (phi.alwp)
      FormulaFct.mk_t_f_conjunction(phi.fma.split_conjunction.filter(_.tl_condp))
    else
      GlobalSig.true_op
  
  // nxt
  def s_lem_nxt_modf(phi : Expr) : Expr =
    // A strong or weak next loses its next operator. An always formula is kept whole, since it
    // still holds one step later; anything else becomes true.
    if (phi.snxp || phi.wnxp)
      phi.fma
    else if (phi.alwp)
      phi
    else
      GlobalSig.true_op
  
  // (sub)trace
  def s_lem_subtrace_modf(phi : Expr) : Expr =
    // Static formulas are kept. Inside always, unprimed plain conjuncts stay under always, and
    // step formulas are guarded as not Laststep -> psi unless they already have that form. Any
    // other conjunct throws Basicfuns.fail inside the Primitive.mapremove call.
    if (phi.tl_staticp)
      phi
    else if (phi.alwp) {
      var phis : List[Expr] = phi.fma.split_conjunction
      FormulaFct.mk_t_f_conjunction(Primitive.mapremove((psi : Expr) =>
        if (psi.unprimedplfmap)
          ExprConstrs.mkalw(psi)
        else if (psi.tl_steptaup)
          if (!psi.impp || psi.fma1 != Exprfuns.mkneg(Laststep))
            ExprConstrs.mkalw(Exprfuns.mkimp(Exprfuns.mkneg(Laststep), psi))
          else ExprConstrs.mkalw(psi)
        else
          throw Basicfuns.fail
      , phis))
    }
    else
      GlobalSig.true_op
  
  // infix
  def s_lem_infix_modf(phi : Expr) : Expr =
    // Same as the subtrace case, except that it accepts tl_wtaup conjuncts and guards them with
    // TLFct.mk_not_last_imp.
    if (phi.tl_staticp)
      phi
    else if (phi.alwp) {
      val phis : List[Expr] = phi.fma.split_conjunction
      FormulaFct.mk_t_f_conjunction(Primitive.mapremove((psi : Expr) =>
        if (psi.unprimedplfmap)
          ExprConstrs.mkalw(psi)
        else if (psi.tl_wtaup)
          if (!psi.impp || psi.fma1 != Exprfuns.mkneg(Laststep))
            ExprConstrs.mkalw(TLFct.mk_not_last_imp(psi))
          else
            ExprConstrs.mkalw(psi)
        else
          throw Basicfuns.fail
      , phis))
    }
    else
      GlobalSig.true_op
  
  // prefix
  def s_lem_prefix_modf(phi : Expr) : Expr =
    // An unprimed plain formula is kept whole; anything else goes through the infix case.
    if (phi.unprimedplfmap)
      phi
    else
      s_lem_infix_modf(phi)
  
  // globally
  // @todo: check if it would be possible just to remove \A \G,
  // i.e. have s_lem_keep_modf instead.
  def s_lem_alw_modf(phi : Expr) : Expr =
    // Keeps always formulas and static formulas; anything else becomes true.
    if (phi.alwp)
      phi
    else if (phi.tl_staticp)
      phi
    else
      GlobalSig.true_op
  
  // forall
  def s_lem_all_modf(vl : PatVl) : Expr => Expr = {
    // @todo: more elegant solution without casting, please.
    if (vl.isInstanceOf[PatVl1] && vl.patvarlist1.forall(_.isInstanceOf[Xov])) {
      // Accepts only a PatVl1 of Xov, with no flexible variable. The resulting function keeps a
      // formula whose free static variables avoid vs and maps it to true otherwise. Example: with
      // vs = [x], a formula with x free becomes true.
      var vs : List[Xov] = vl.patvarlist1.asInstanceOf[List[Xov]]
      if (vs.exists(_.flexiblep))
        throw Typeerror(List(Prettyprint.lformat("Illegal flexvars in vl ~A in s_lem_all_modf", vs)))
      (phi : Expr) => if (Primitive.disjoint_eq(phi.freestatvars, vs)) phi else GlobalSig.true_op
    }
    else
      throw Typeerror(List(Prettyprint.lformat("Illegal vl ~A in s_lem_all_modf", vl)))
  }
  
  /**
   * Lifts a per-formula modification over each conjunct of an env; static conjuncts are never
   * passed to modf.
   */
  def s_lem_modf(modf : Expr => Expr) : Expr => Expr =
    (env : Expr) =>
    //@todo: maybe already have a phifmap function in the implementation
      mapcon((phi : Expr) => if (phi.tl_staticp) phi else modf(phi), env)
  
  // concatenation of modalities
  // falls back to (subprop, modf1) if subprop cannot be restricted further
  def s_lem_concat(modf1 : Expr => Expr, subprop : PatExpr) : (PatExpr, Expr => Expr) = {
    // Tries to restrict the inner sub-property further and composes: modf1 runs first, then the
    // inner modification on each resulting conjunct. If the inner step fails, the result is
    // (subprop, modf1).
    var subprop1 = Basicfuns.orl({var p : (PatExpr, Expr => Expr) = s_lem_restrict_h(subprop);
                                  (p._1, (phi : Expr) => mapcon(p._2, modf1(phi)))},
                                 (subprop,modf1))
    subprop1
  }
  
  def patmatchx(e : PatExpr) : PatExpr = {
    // Accepts only an all-quantifier over flexbool_var whose body is a program modality with empty
    // vl. The program must be a composition of an expression program with Exprprog(flexbool_var).
    // It returns the first expression program's formula; any other shape fails.
    if (e.patvl != new PatVl1(List(GlobalSig.flexbool_var)) || !e.patfma.isInstanceOf[PatVarprogexpr]
        || e.patfma.patvl != new PatVl1(List()) || !e.patfma.patprog.isInstanceOf[PatComp] ||
        e.patfma.patprog.asInstanceOf[PatComp].patprog2 != new PatExprprog(GlobalSig.flexbool_var) ||
        !e.patfma.patprog.asInstanceOf[PatComp].patprog1.isInstanceOf[PatExprprog])
       throw Basicfuns.fail;
    else e.patfma.patprog.asInstanceOf[PatComp].patprog1.asInstanceOf[PatExprprog].patfma
  }
  
  def s_lem_restrict_h(subprop : PatExpr) : (PatExpr, Expr => Expr) = {
    // Peels one outer operator per call and maps each to a modification: all-quantifier to init,
    // weak next to nxt, always to alw, eventually to subtrace, existential to discard. An
    // implication or equivalence fails, which stops the s_lem_concat chain there.
    if (subprop.patimpp || subprop.patequivp)
      throw Basicfuns.fail;
    else if (subprop.isInstanceOf[PatPall])
      s_lem_concat((phi : Expr) => s_lem_init_modf(phi), subprop.patfma)
    else if (subprop.isInstanceOf[PatWnx])
      s_lem_concat((phi : Expr) => s_lem_nxt_modf(phi), subprop.patfma)
    else if (subprop.isInstanceOf[PatAlw])
      s_lem_concat((phi : Expr) => s_lem_alw_modf(phi), subprop.patfma)
    else if (subprop.isInstanceOf[PatEv])
      s_lem_concat((phi : Expr) => s_lem_subtrace_modf(phi), subprop.patfma)
    else if (subprop.isInstanceOf[PatPex])
      s_lem_concat((phi : Expr) => s_lem_discard_modf(phi), subprop.patfma)
    else if (subprop.patallp) {
      // A failed patmatchx gives the false_op sentinel, which the reference check below detects.
      var phi : PatExpr = Basicfuns.orl(patmatchx(subprop), GlobalSig.false_op)
      // @todo:  something with \A \G@
      if (phi eq GlobalSig.false_op)
        // Without the flexbool program shape, the quantified variables decide the modification
        // through s_lem_all_modf.
        s_lem_concat(s_lem_all_modf(subprop.patvl), subprop.patfma)
      else if (phi.isInstanceOf[PatAlw])
        // In the program shape, an always body selects the infix modification on what is inside
        // the always.
        s_lem_concat((phi : Expr) => s_lem_infix_modf(phi), phi.patfma)
      else
        s_lem_concat((phi : Expr) => s_lem_prefix_modf(phi), phi)
    }
    else throw Typeerror(List(Prettyprint.lformat("s-lem-restrict-h: Illegal subprop ~A", subprop)))
  }
  
  def s_lem_restrict(subprop : PatExpr) : (PatExpr, Expr => Expr) =
    // Example: for all-always of (P -> Q), the all-quantifier gives init, the always gives alw,
    // and the implication stops the chain: the result is (P -> Q) with phi going to mapcon(alw,
    // init(phi)), lifted by s_lem_modf. If nothing can be peeled, the result is the unchanged
    // sub-property with the identity.
    Basicfuns.orl({var x = s_lem_restrict_h(subprop)
                   (x._1, s_lem_modf(x._2))},
                  (subprop, (x : Expr) => x))

  /**
   * The program-case patterns are parsed separately from those of primsubplem, but with the same
   * text.
   */
  private val parsedvalue_lem_analyse_inv_alpha2 = Parse.parse_patexpr("[: $vl2 | $alpha2]")
  private val parsedvalue_lem_analyse_inv_alpha1 = Parse.parse_patexpr("[: $vl2 | $alpha1]")
  private val parsedvalue_lem_analyse_alpha2 = Parse.parse_patexpr("[: $vl2 | $alpha2]")
  private val parsedvalue_lem_analyse_alpha1 = Parse.parse_patexpr("[: $vl2 | $alpha1]")
  
  // prims_lem_analyse is auxiliary to prims_lem and prims_plem
  // and performs the analysis of the 'subderivation'
  def prims_lem_analyse(restrsubprop: PatExpr): (Boolean, PatExpr, PatExpr, Paramfun) = {
    // The restricted sub-property must be an implication or equivalence, or the analysis fails.
    val res = s_lem_restrict(restrsubprop)
    val addsubprop = res._1
    val modf = res._2
    if ( !(addsubprop.patimpp || addsubprop.patequivp) ) Basicfuns.fail
    // In A -> (B -> C), or A -> (B <-> C), A becomes extra context and the inner part becomes the
    // sub-property; otherwise the extra context is true.
    val addctxt = if (addsubprop.patimpp && (addsubprop.patfma2.patimpp || addsubprop.patfma2.patequivp)) addsubprop.patfma1
                  else GlobalSig.true_op
    val subprop = if (addsubprop.patimpp && (addsubprop.patfma2.patimpp || addsubprop.patfma2.patequivp)) addsubprop.patfma2
                  else addsubprop
    if ( !(subprop.patimpp || subprop.patequivp) ) Basicfuns.fail
      
    // A shape other than bigphi1/alpha1 to bigphi2/alpha2, or the reverse, only produces a
    // warning; analysis goes on.
    if (!(List(GlobalSig.bigphi1mv,parsedvalue_lem_analyse_alpha1).contains(subprop.patfma1) &&
        List(GlobalSig.bigphi2mv,parsedvalue_lem_analyse_alpha2).contains(subprop.patfma2)) &&
        !(List(GlobalSig.bigphi1mv,parsedvalue_lem_analyse_inv_alpha1).contains(subprop.patfma2) &&
        List(GlobalSig.bigphi2mv,parsedvalue_lem_analyse_inv_alpha2).contains(subprop.patfma1)))
      DialogFct.warn(Prettyprint.lformat("illegal s-lem-analyze: restrsubprop: ~A~% subprop: ~A", restrsubprop,  subprop))
    // Returns the equivalence flag and both sides. It also returns a parameter function that reads
    // envmv together with the extra context and binds env0mv from them.
    return (subprop.patequivp, subprop.patfma1, subprop.patfma2,
            mksparam_app[(Expr, Expr), Expr](new PatPair(GlobalSig.envmv, addctxt), GlobalSig.env0mv,
            { case (ctxt, addctxt2) => {
                // The bound sub-env is the restricted caller env joined with the normalised extra
                // context, true parts dropped.
                val modctxt = modf(ctxt)
                val addctxt2b = env_norm(addctxt2)
                mk_t_con(modctxt, addctxt2b)
              }}))
  }
  
  // prims_plem for parametric lemmata; doesn't yet apply to G@
  def prims_plem(name: String, lem: PatExpr, paramfun: Paramfun): Primstrategy[Tlseq,Tlseq] = {
    // Any failure inside is replaced by print_error_anyfail with the lemma and its name. The lemma
    // must be subprop -> (left -> right).
    Basicfuns.orl({
  
    val prop = if (lem.patimpp) lem.patfma2
               else Basicfuns.fail
    val subprop = lem.patfma1
    if ( !prop.patimpp ) Basicfuns.fail
    val left = prop.patfma1;
    val right = prop.patfma2;
    val (isequivp, subleft, subright, ctxtparam) = prims_lem_analyse(subprop)
    // Equivalence or implication between the sub-sides, depending on the analysis.
    val combine = if (isequivp) PatConstrs.mkpatequiv _
                  else PatConstrs.mkpatimp _
    // Rewrites the lemma into the env-guarded shape primsubplem expects: all-always of (env0 ->
    // subleft combined with env0 -> subright), implying (env -> left) -> (env -> right).
    val envlem = PatConstrs.mkpatimp(PatConstrs.mkpatpall(PatConstrs.mkpatalw(combine(PatConstrs.mkpatimp(GlobalSig.env0mv, subleft),
                                                                                      PatConstrs.mkpatimp(GlobalSig.env0mv, subright)))),
                                     PatConstrs.mkpatimp(PatConstrs.mkpatimp(GlobalSig.envmv, left),
                                                         PatConstrs.mkpatimp(GlobalSig.envmv, right)))
    // The context parameter runs in sequence with the caller's paramfun.
    primsubplem(name, envlem, Param.sparam_seq(ctxtparam, paramfun))
  },
     Basicfuns.print_error_anyfail(Prettyprint.lformat("Illegal lemma \"~A\" in 's-plem': ~A", name, lem)))

  }
  def prims_lem(name: String, lem: PatExpr): Primstrategy[Tlseq,Tlseq] =
    // Uses Param.sparam_default as the parameter function.
    prims_plem(name, lem, Param.sparam_default)

  def Strategy_state[A,B](name: Hashval, strat_ff: Tlstate[A] => Strategy[B,A]): Strategy[B,A] =
    // Chooses the strategy from the current state each time the rule is tested, then applies and
    // tests it there.
    new Strategy[B,A](name, subrule_f => Genrule.r_make("",
                                                        state => {val strat = strat_ff(state)
    Genrule.r_test(s_apply(strat, subrule_f), state)}, Hashval.hashval_none))
  
  def mkstratfun_state[A,B,C](stratf_ff: A => B => A => C): B => A => C =
    (sub_f) => state => {val stratf = stratf_ff(state)
                         stratf(sub_f)(state)
                         }

  def Strategy_fold[A,B,C,D](name: Hashval, objs_f: Tlstate[A] => List[B], strat_f: B => C,
                            fold_f: (C, Strategy[D,A]) => Strategy[D,A], init: Strategy[D,A]): Strategy[D,A] =
    // Per state, objects become strategies folded from the right onto init. Example: objects [o1,
    // o2] give fold_f(strat_f(o1), fold_f(strat_f(o2), init)).
    Strategy_state(name,
                   state => {val objs = objs_f(state)
                             val strats = objs.map(strat_f)
                             strats.foldRight(init)(fold_f)
    })

  def mkstratfun_fold[A,B,C,D,E](objs_f: A => List[B], strat_f: B => C,
                                 fold_f: (C, D => A => E) => (D => A => E),
                                 init: D => A => E): D => A => E =
    // Function form of Strategy_fold.
    mkstratfun_state(state => {
      val objs = objs_f(state)
      val strats = objs.map(strat_f)
      strats.foldRight(init)(fold_f)
    })

  /**
   * Compares the hash strings only to print a mismatch; strat is returned unchanged in both cases.
   */
  def s_to_hs[A,B](hash: Hashval, strat: Strategy[A,B]): Strategy[A,B] =
    {if ((strat.s_hash.hashval_string) == (hash.hashval_string)) strat
     else {println(Prettyprint.lformat("STRAT old: |~A|~%new: |~A|~2%", strat.s_hash, hash)); strat}
     }

  def prims_to_primht_h[A,B](prims_lems : List[Primstrategy[A,B]],
                             ht: HashMap[Hashval, (Tlstate[A] => (Tlstate[B],Param.MT),
                               (Tlstate[A],Param.MT,Tlstate[B]) => Tlstate[A])]):
                             HashMap[Hashval, (Tlstate[A] => (Tlstate[B],Param.MT),
                               (Tlstate[A],Param.MT,Tlstate[B]) => Tlstate[A])] =
    // The tail is inserted before the head, so when two list entries share a hash, the earlier one
    // overwrites the later. Example: [p1, p2] with the same hash leaves p1's pair in the table.
    if (prims_lems.isEmpty) ht
    else {val ht1 = prims_to_primht_h(prims_lems.tail, ht)
          val primstrat = prims_lems.head
          // The table passed in is changed in place and also returned.
          return ht1 += (primstrat.prims_hash ->                                                              (primstrat.prims_downfun,primstrat.prims_upfun))
    }
  def prims_to_primht[A,B](prims_lems : List[Primstrategy[A,B]]): HashMap[Hashval, (Tlstate[A] => (Tlstate[B],Param.MT),(Tlstate[A],Param.MT,Tlstate[B]) => Tlstate[A])] =
    // Starts from an empty table, so a list without duplicate hashes maps each hash to its own
    // down/up pair.
    prims_to_primht_h(prims_lems, new HashMap[Hashval,  (Tlstate[A] => (Tlstate[B],Param.MT), (Tlstate[A],Param.MT,Tlstate[B]) => Tlstate[A])]())

}
