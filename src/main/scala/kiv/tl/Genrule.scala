/*
 * Builds and combines the rule objects used by the tl layer, where each rule works on a Tlstate
 * carrying an object (a Tlseq, a premise list or a Boolean) together with weaken, dnf and path
 * flags. A Tlrule maps a state to a list of named, delayed applications, while a Primtlrule splits
 * the work into a test producing an auxiliary value and an application consuming it. The mk
 * functions create initial states from Devinfo premises or sequents, and the r_/primr_
 * constructors lift plain test and apply functions into rules. Combinators then add guards,
 * rename, rehash, rewrite results, or temporarily change weaken, dnf or path flags, restoring the
 * caller's value on every produced state. r_apply and primr_apply run the test first and then the
 * first application.
 */
package kiv.tl

import kiv.expr.{Expr, FormulaFct}
import kiv.prog.Procdecl
import kiv.proof.{Goalinfo, Seq}
import kiv.rule
import kiv.rule.{Fmapos, Leftloc, Rightloc}
import kiv.simplifier.{CsimpDeclaration, Csimprule, Csimpseqwithfeature}
import kiv.util.{Brancherror, Hashval, Primitive}
import kiv.util.Basicfuns.fail
import kiv.util.ListFct.{is_prefix, without_prefix}
import kiv.kivstate.Devinfo
import kiv.printer.Prettyprint.lformat
import kiv.signature.GlobalSig.true_op

object Genrule {

  /**
   * Premises are taken by premno directly from rtre, but goal infos by premno-1, so premise 1
   * pairs with rgis(0). The formula at position no is selected from the succedent when sucp is
   * true, otherwise from the antecedent, and the environment of the new Tlseq is true_op.
   */
  def mktlfma(res : Devinfo, premno : Int, no : Int, sucp : Boolean) : Tlstate[Tlseq] = {
   val newtlseq = Tlseq(true_op, res.rtre.prem(premno).select_fpos(Fmapos(if (sucp) Rightloc else Leftloc, no)))
   new Tlstate(newtlseq, 0, sucp, List(), rule.Emptyarg,List(), List(res.rgis(premno-1)),
               res.rtre.prem(premno).vars, res.rtre.prem(premno).allvars, res)
  }

  /**
   * Wraps the whole premise as a one-element list, so st_prem can later read it back with head.
   */
  def mktl(res: Devinfo, premno: Int): Tlstate[List[Seq]] = {
    new Tlstate(List(res.rtre.prem(premno)), 0, false, Nil, rule.Emptyarg, Nil, List(res.rgis(premno - 1)),
                res.rtre.prem(premno).vars, res.rtre.prem(premno).allvars, res)
  }

  /**
   * The antecedent becomes one conjunction used as the environment and the first succedent formula
   * becomes the expression; any further succedent formulas are dropped, and an empty succedent
   * makes head throw. A default Devinfo is built from a fixed project name.
   */
  def mktlstate_simple(path : List[Int], phi : Seq): Tlstate[Tlseq] = {
    val newtlseq = Tlseq(FormulaFct.mk_conjunction(phi.ant), phi.suc.head)
    new Tlstate(newtlseq,0,false,path,rule.Emptyarg,List(),List(),phi.vars,phi.allvars, Devinfo.default_devinfo("someprojectname"))
  }

  def mktlstate_devinfo(devinfo : Devinfo, path : List[Int], phi : Seq): Tlstate[Tlseq] = {
    val newtlseq = Tlseq(FormulaFct.mk_conjunction(phi.ant), phi.suc.head)
   new Tlstate(newtlseq,0,false,path,rule.Emptyarg,List(),List(),phi.vars,phi.allvars,devinfo)
  }

  /**
   * Starts with no path, no infos and no variables, so path-guarded rules see an empty path here.
   */
  def mktlstate_obj[A](devinfo : Devinfo, obj : A) : Tlstate[A] =
    new Tlstate(obj, 0, false, Nil, rule.Emptyarg, Nil, Nil, Nil, Nil, devinfo)

  /* TLRule management */
  def st_add_used[A](used : Csimprule, state : Tlstate[A]) : Tlstate[A] =
    state.setSt_used(Primitive.adjoin(used, state.st_used))

  /**
   * An empty list returns the state unchanged instead of rebuilding it.
   */
  def st_add_useds[A](useds : List[Csimprule], state : Tlstate[A]) : Tlstate[A] =
    if(useds.isEmpty)state
    else state.setSt_used(Primitive.detunion(useds, state.st_used))

  /**
   * Tags the sequent with the feature "tl" before recording it as used.
   */
  def st_add_usedtlseq[A](seq : Seq, state : Tlstate[A]) : Tlstate[A] =
    st_add_used(Csimpseqwithfeature(seq, "tl"), state)

  def st_add_useddecl[A](pre : Expr, pdecl : Procdecl, state : Tlstate[A]) : Tlstate[A] =
    st_add_used(CsimpDeclaration(pre, pdecl), state)


  /**
   * Reads only the first premise; an empty list makes head throw.
   */
  def st_prem[A](state : Tlstate[List[A]]) : A = state.st_obj.head

  def st_info[A](state : Tlstate[A]) : Goalinfo = state.st_infos.head

  /**
   * Keeps the existing environment and swaps only the expression.
   */
  def set_st_expr(xpr : Expr, state : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    state.setSt_obj(Tlseq(state.st_obj.tlseq_env, xpr))

  /* constructing rules */

  def r_make[A,B](name : String, tstf : Tlstate[A] => List[(String, () => Tlstate[B])],
                     hash: Hashval) : Tlrule[A,B] = Tlrule(hash, name, tstf)

  /**
   * tstf runs immediately when the rule is tested, so a failing test rejects the rule before any
   * option exists; only the returned thunk is delayed. The single option carries the rule's own
   * name.
   */
  def r_mk_state[A,B](name : String, tstf : Tlstate[A] => (() => Tlstate[B])) : Tlrule[A,B] =
    r_make(name, state => {val appf = tstf(state); List((name, () => appf()))}, Hashval.hashval_none)

  def primr_mk_state[A,AUX,B](name : String, tstf : Tlstate[A] => AUX,
                              appf : (Tlstate[A], AUX) => Tlstate[B]) : Primtlrule[A,B,AUX] =
    new Primtlrule(name, tstf, appf, Hashval.hashval_none)

  def r_mk_simple[A,B](tstf : A => (() => B)) : Tlrule[A,B] =
    r_mk_state[A,B]("", state => {val appf = tstf(state.st_obj)
                         () => state.setSt_obj(appf())})

  def primr_mk_simple[A,B](tstf : A => Boolean, appf : (A, Boolean) => B) : Primtlrule[A,B,Boolean] =
    // The test either yields true or goes to fail, so appf is always handed true as its argument.
    primr_mk_state[A,Boolean,B]("", state => if(tstf(state.st_obj))true else fail,
                                (state, arg) => state.setSt_obj(appf(state.st_obj, arg)))

  
  /**
   * On success the object becomes true; the rest of the state is kept.
   */
  def r_mk_state_tst[A](name : String, tstf : Tlstate[A] => Boolean) : Tlrule[A,Boolean] =
    r_mk_state(name, state =>
      // EXCEPTION
      if(tstf(state)) () => state.setSt_obj(true) else fail)

  def primr_mk_state_tst[A,AUX](name : String, tstf : Tlstate[A] => AUX) : Primtlrule[A,Boolean,AUX] =
    primr_mk_state[A,AUX,Boolean](name, tstf,
                                  (state, arg) => state.setSt_obj(true))

  def r_mk_simple_tst[A](tstf : A => Boolean) : Tlrule[A,Boolean] =
    r_mk_simple[A,Boolean](obj =>
      // EXCEPTION
      if(tstf(obj))() => true else fail)

  def primr_mk_simple_tst[A](tstf : A => Boolean) : Primtlrule[A,Boolean,Boolean] =
    primr_mk_simple[A,Boolean](tstf, (obj,arg) => true)

  def r_mk_state_app[A,B](name : String, appf : Tlstate[A] => Tlstate[B]) : Tlrule[A,B] =
    r_mk_state[A,B](name, state => () => appf(state))

  def primr_mk_state_app[A,AUX,B](name : String, appf : (Tlstate[A], List[AUX]) => Tlstate[B]) : Primtlrule[A,B,List[AUX]] =
    // The test step always succeeds with an empty argument list, so appf receives Nil.
    primr_mk_state[A,List[AUX],B](name, _ => Nil, appf)

  def r_mk_simple_app[A,B](appf : A => B) : Tlrule[A,B] =
    r_mk_simple[A,B](obj => () => appf(obj))

  def primr_mk_simple_app[A,B](appf : (A, Boolean) => B) : Primtlrule[A,B,Boolean] =
    primr_mk_simple[A,B](_ => true, appf)

  /* testing and applying primitive rules */

  def r_appf[A,B](opts : List[(A,B)]) : B =
    if(opts.isEmpty) {
      // EXCEPTION
      fail
    }
    else opts.head._2
  
  /**
   * An empty option list is treated as rejection, so callers never get Nil back from here.
   */
  def r_test[A,B](rule : Tlrule[A,B], state : Tlstate[A]) : List[(String, () => Tlstate[B])] = {
    val opts = rule.r_func(state)
    if(opts.isEmpty) {
      // EXCEPTION
      fail
    } else opts
  }

  def primr_test[A,B,C](rule : Primtlrule[A,B,C], state : Tlstate[A]) : C =
    rule.primr_testfunc(state)

  /**
   * Test and choice happen first; the chosen thunk is forced only afterwards.
   */
  def r_apply[A,B](rule : Tlrule[A,B], state : Tlstate[A]) : Tlstate[B] = {
    val appf = r_appf(r_test(rule, state))
    appf()
  }

  /**
   * The returned name comes from the first option, which can differ from the rule name, for
   * example when mkrule_state passes through the option names of an inner rule.
   */
  def r_apply_with_truename[A,B](rule : Tlrule[A,B], state : Tlstate[A]) : (Tlstate[B], String) = {
    val opts = r_test(rule, state)
    val appf = r_appf(opts)
    (appf(), opts.head._1)
  }

  /**
   * The auxiliary value computed by the test is passed unchanged to the application function.
   */
  def primr_apply[A,B,C](rule : Primtlrule[A,B,C], state : Tlstate[A]) : Tlstate[B] =
    rule.primr_appfunc(state, primr_test(rule, state))

  /* changing single elements of a rule */

  def r_set_name[A,B](name : String, rule : Tlrule[A,B]) : Tlrule[A,B] =
    // Renames every option as well, so r_apply_with_truename then reports the new name.
    Tlrule[A,B](rule.r_hash, name, state => rule.r_func(state) map (opt => (name, opt._2)))

  def primr_set_name[A,B,C](name : String, rule : Primtlrule[A,B,C]) : Primtlrule[A,B,C] =
    new Primtlrule(name, rule.primr_testfunc, rule.primr_appfunc, rule.primr_hash)

  def r_set_hash[A,B](hash : Hashval, rule : Tlrule[A,B]) : Tlrule[A,B] =
    Tlrule(hash, rule.r_name, rule.r_func)

  def primr_set_hash[A,B,C](hash : Hashval, rule : Primtlrule[A,B,C]) : Primtlrule[A,B,C] =
    new Primtlrule(rule.primr_name, rule.primr_testfunc, rule.primr_appfunc, hash)

  def r_set_func[A,B,C,D](tstf : Tlstate[A] => List[(String, () => Tlstate[B])],
                          rule : Tlrule[C,D]) : Tlrule[A,B] =
    Tlrule(rule.r_hash, rule.r_name, tstf)

  def primr_set_testfunc[A,B,C](tstf : Tlstate[A] => B, rule : Primtlrule[A,C,B]) : Primtlrule[A,C,B] =
    new Primtlrule(rule.primr_name, tstf, rule.primr_appfunc, rule.primr_hash)

  def primr_set_appfunc[A,B,C,D](appf : (Tlstate[A], B) => Tlstate[C], rule : Primtlrule[A,D,B]) : Primtlrule[A,C,B] =
    new Primtlrule(rule.primr_name, rule.primr_testfunc, appf, rule.primr_hash)

  /* adding a test for the state to a rule */
    
  def r_add_test[A,B](tstf : Tlstate[A] => Boolean, rule : Tlrule[A,B]) : Tlrule[A,B] =
    // The guard runs before the wrapped rule, and r_test also rejects a rule that produced no
    // options.
    r_set_func(state =>
      // EXCEPTION
      if(tstf(state)) r_test(rule, state) else fail, rule)
  
  def rfun_add_test[A,B](tstf : A => Boolean, rule : A => B) : (A => B) =
    state =>
      // EXCEPTION
      if(tstf(state)) rule(state) else fail

  def r_add_tlseqexpr_test[A](tst_f : Expr => Boolean, rule : Tlrule[Tlseq,A]) : Tlrule[Tlseq,A] =
    r_add_test[Tlseq, A](st => tst_f(st.st_obj.tlseq_expr), rule)

  def rfun_add_tlseqexpr_test[A](tst_f : Expr => Boolean, rule : Tlstate[Tlseq] => A) : (Tlstate[Tlseq] => A) =
    rfun_add_test[Tlstate[Tlseq], A](st => tst_f(st.st_obj.tlseq_expr), rule)

  def primr_add_test[A,B,C](tstf : Tlstate[A] => Boolean, rule : Primtlrule[A,B,C]) : Primtlrule[A,B,C] =
    primr_set_testfunc(state =>
                       // EXCEPTION 
                        if(tstf(state)) primr_test(rule, state) else fail, rule)

  /* transforming the result of a rule */

  def r_update_res[A,B,C](updf : Tlstate[A] => Tlstate[B], rule : Tlrule[C,A]) : Tlrule[C,B] =
    // updf is applied inside the new thunk, so it runs only when the option is chosen, and the
    // option names are kept.
    r_set_func(state => rule.r_func(state) map (opt => (opt._1, () => updf(opt._2()))), rule)

  def primr_update_res[A,B,C,D](updf : Tlstate[A] => Tlstate[B], rule : Primtlrule[C,A,D]) : Primtlrule[C,B,D] =
    primr_set_appfunc((state : Tlstate[C], arg) => updf(rule.primr_appfunc(state, arg)), rule)

  def primr_add_usedtlseq[A,B,C](seq : Seq, rule : Primtlrule[A,B,C]) : Primtlrule[A,B,C] =
    // Records the sequent as used on the state produced by the application.
    primr_update_res[B,B,A,C](state => st_add_usedtlseq(seq, state), rule)

  def r_weakenp[A,B](rule : Tlrule[A,B]) : Tlrule[A,B] =
    // Runs the rule only when st_weakenp is exactly 1; a value of 2 set by r_equiv fails both this
    // and r_strengthenp.
    r_add_test[A,B](state => state.st_weakenp == 1, rule)

  def primr_weakenp[A,B,C](rule : Primtlrule[A,B,C]) : Primtlrule[A,B,C] =
    primr_add_test[A,B,C](state => state.st_weakenp == 1, rule)

  def r_strengthenp[A,B](rule : Tlrule[A,B]) : Tlrule[A,B] =
    r_add_test[A,B](state => state.st_weakenp == 0, rule)

  def primr_strengthenp[A,B,C](rule : Primtlrule[A,B,C]) : Primtlrule[A,B,C] =
    primr_add_test[A,B,C](state => state.st_weakenp == 0, rule)

  def r_update_weaken[A,B](upd_f : Int => Int, rule : Tlrule[A,B]) : Tlrule[A,B] =
   // The rule is tested with the new weaken value, and each resulting state gets the old value
   // back when its thunk runs. Example: with upd_f as toggle_weaken and old value 0, the inner
   // rule sees 1 and the result carries 0 again. Unlike r_update_path, this goes through r_test,
   // so an empty option list fails here.
   r_set_func[A,B,A,B](state => {
     val old_weakenp = state.st_weakenp
     val new_weakenp = upd_f(old_weakenp)
     val opts = r_test(rule, state.setSt_weakenp(new_weakenp))
     opts.map(opt => (opt._1, () => opt._2().setSt_weakenp(old_weakenp)))},
                     rule)

  /**
   * Swaps 0 and 1, keeps 2 fixed and rejects any other value with Brancherror.
   */
  def toggle_weaken(weakenp : Int) : Int =
    weakenp match {
      case 0 => 1
      case 1 => 0
      case 2 => 2
      case _ => throw new Brancherror
    }

  def r_toggle_weaken[A,B](rule : Tlrule[A,B]) : Tlrule[A,B] =
    r_update_weaken[A,B](toggle_weaken, rule)

  def r_equiv[A,B](rule : Tlrule[A,B]) : Tlrule[A,B] =
    r_update_weaken[A,B](_ => 2, rule)

  def r_update_path[A,B](upd_f : List[Int] => List[Int], rule : Tlrule[A,B]) : Tlrule[A,B] =
    // Calls r_func directly, so an empty option list is passed on rather than turned into a
    // failure; the original path is written back into every result state.
    r_set_func[A,B,A,B](state => {
      val old_path = state.st_path
      val new_path = upd_f(old_path)
      val opts = rule.r_func(state.setSt_path(new_path))
      opts.map(opt => (opt._1, () => opt._2().setSt_path(old_path)))},
                        rule)

  /**
   * Works like r_update_path on a bare function and preserves whatever option labels the function
   * returns.
   */
  def rfun_update_path[A,B,C](upd_f : List[Int] => List[Int],
                              rule : Tlstate[A] => List[(B, () => Tlstate[C])]) : (Tlstate[A] => List[(B, () => Tlstate[C])]) =
    state => {
      val old_path = state.st_path
      val new_path = upd_f(old_path)
      val opts = rule(state.setSt_path(new_path))
      opts.map(opt => (opt._1, () => opt._2().setSt_path(old_path)))
    }
  
  def r_test_path[A,B](tst_f : List[Int] => Boolean, rule : Tlrule[A,B]) : Tlrule[A,B] =
    r_add_test[A,B](st => tst_f(st.st_path), rule)

  def rfun_test_path[A,B](tst_f : List[Int] => Boolean,
                          rule : Tlstate[A] => B) : (Tlstate[A] => B) = 
    rfun_add_test[Tlstate[A], B](st => tst_f(st.st_path), rule)
  
  def primr_test_path[A,B,C](tst_f : List[Int] => Boolean, rule : Primtlrule[A,B,C]) : Primtlrule[A,B,C] =
    primr_add_test[A,B,C](st => tst_f(st.st_path), rule)

  def r_set_path[A,B](newpath : List[Int], rule : Tlrule[A,B]) : Tlrule[A,B] =
    r_update_path[A,B](_ => newpath, rule)

  /**
   * The inner rule sees the path as returned by without_prefix for this prefix, while the result
   * keeps the caller's full path.
   */
  def r_path_prefix[A,B](prefix : List[Int], rule : Tlrule[A,B]) : Tlrule[A,B] =
    r_update_path[A,B](path => without_prefix(path, prefix), rule)

  def rfun_path_prefix[A,B,C](prefix : List[Int],
                              rule : Tlstate[A] => List[(B, () => Tlstate[C])]) : (Tlstate[A] => List[(B, () => Tlstate[C])]) =
    rfun_update_path[A,B,C](path => without_prefix(path, prefix), rule)

  def r_path_empty[A,B](rule : Tlrule[A,B]) : Tlrule[A,B] =
    r_test_path[A,B](path => path.isEmpty, rule)

  def rfun_path_empty[A,B](rule : Tlstate[A] => B) : (Tlstate[A] => B) =
    rfun_test_path[A,B](path => path.isEmpty, rule)

  def r_path_not_empty[A,B](rule : Tlrule[A,B]) : Tlrule[A,B] =
    r_test_path[A,B](_.nonEmpty, rule)

  /**
   * Checks nonEmpty first so that head is never taken on an empty path.
   */
  def r_path_starts_with[A,B](rule : Tlrule[A,B], n : Int) : Tlrule[A,B] =
    r_test_path[A,B](path => path.nonEmpty && path.head == n, rule)

  def rfun_path_starts_with[A,B](rule : Tlstate[A] => B, n : Int) : (Tlstate[A] => B) =
    rfun_test_path[A,B](path => path.nonEmpty && path.head == n, rule)

  def r_path_starts_with_prefix[A,B](rule : Tlrule[A,B], pf : List[Int]) : Tlrule[A,B] =
    r_test_path[A,B](path => is_prefix[Int](pf, path), rule)

  def rfun_path_starts_with_prefix[A,B](rule : Tlstate[A] => B, pf : List[Int]) : (Tlstate[A] => B) =
    rfun_test_path[A,B](path => is_prefix[Int](pf, path), rule)

  def rfun_path_not_empty[A,B](rule : Tlstate[A] => B) : (Tlstate[A] => B) =
    rfun_test_path[A,B](_.nonEmpty, rule)
  
  def r_path_equal[A,B](path0 : List[Int], rule : Tlrule[A,B]) : Tlrule[A,B] =
    r_test_path[A,B](path => path == path0, rule)

  def rfun_path_equal[A,B](path0 : List[Int],
                           rule : Tlstate[A] => B) : (Tlstate[A] => B) =
    rfun_test_path[A,B](path => path == path0, rule)
  
  def r_update_dnf[A,B](upd_f : Boolean => Boolean, rule : Tlrule[A,B]) : Tlrule[A,B] =
    r_set_func[A,B,A,B](state => {
      val old_dnfp = state.st_dnfp
      val new_dnfp = upd_f(old_dnfp)
      val opts = rule.r_func(state.setSt_dnfp(new_dnfp))
      opts.map(opt => (opt._1, () => opt._2().setSt_dnfp(old_dnfp)))},
                  rule)

  /**
   * Unlike r_update_dnf this is applied at once, with no option list; the result state always gets
   * the old dnf flag back.
   */
  def r_update_dnf_fun[A,B](upd_f : Boolean => Boolean,
                            ruf : Tlstate[A] => Tlstate[B]) : (Tlstate[A] => Tlstate[B]) =
    state => {
      val old_dnfp = state.st_dnfp
      val new_dnfp = upd_f(old_dnfp)
      val resstate = ruf(state.setSt_dnfp(new_dnfp))
      resstate.setSt_dnfp(old_dnfp)}

  def r_dnfp[A,B](rule : Tlrule[A,B]) : Tlrule[A,B] =
    r_add_test[A,B](_.st_dnfp, rule)

  def rfun_dnfp[A,B](ruf : Tlstate[A] => B) : (Tlstate[A] => B) =
    rfun_add_test[Tlstate[A], B](_.st_dnfp, ruf)

  def primr_dnfp[A,B,C](prule : Primtlrule[A,B,C]) : Primtlrule[A,B,C] =
    primr_add_test[A,B,C](_.st_dnfp, prule)

  def r_cnfp[A,B](rule : Tlrule[A,B]) : Tlrule[A,B] =
    r_add_test[A,B](!_.st_dnfp, rule)

  def rfun_cnfp[A,B](ruf : Tlstate[A] => B) : (Tlstate[A] => B) =
    rfun_add_test[Tlstate[A], B](!_.st_dnfp, ruf)

  def primr_cnfp[A,B,C](prule : Primtlrule[A,B,C]) : Primtlrule[A,B,C] =
    primr_add_test[A,B,C](!_.st_dnfp, prule)
  
  def r_toggle_dnf[A,B](rule : Tlrule[A,B]) : Tlrule[A,B] =
    r_update_dnf(!_, rule)

  /**
   * The test runs on a state with the changed dnf flag and returns that state and the old flag
   * alongside the original argument. The application ignores the state it is given (state0),
   * applies the inner rule to the stored state, and then restores the flag. Example: old dnfp
   * false and updf negation mean the inner test and application both see true, and the result
   * carries false.
   */
  def primr_update_dnf[A,B,C](updf : Boolean => Boolean,
                              rule : Primtlrule[A,B,C]) : Primtlrule[A,B,(C,(Tlstate[A],Boolean))] =
    new Primtlrule[A,B,(C,(Tlstate[A],Boolean))](rule.primr_name,
                 state => {
                   val old_dnfp = state.st_dnfp
                   val new_state = state.setSt_dnfp(updf(old_dnfp))
                   (rule.primr_testfunc(new_state), (new_state,old_dnfp))
                 },
                 {case (state0, (origarg,(state,old_dnfp))) => {
                   val new_state = rule.primr_appfunc(state, origarg)
                   new_state.setSt_dnfp(old_dnfp)}},
                 rule.primr_hash)

  /**
   * The inner rule sees both the dnf flag and the weaken value flipped, and both are restored on
   * its results in reverse order.
   */
  def r_invert[A,B](rule : Tlrule[A,B]) : Tlrule[A,B] =
    r_toggle_weaken[A,B](r_toggle_dnf[A,B](rule))

  /* functions for constructing complicated rules */

  def mkrule_state[A,B](name : String, rule_f : Tlstate[A] => Tlrule[A,B]) : Tlrule[A,B] =
    // The inner rule is chosen per state and tested at once, so its option names, not name, reach
    // the caller.
    r_make(name, state => {val rule = rule_f(state); r_test(rule, state)}, Hashval.hashval_none)

  def mkrule_fold[A,B,C,D](name : String, objs_f : Tlstate[A] => List[B],
                           rule_f : B => C,
                           fold_f : (C, Tlrule[A,D]) => Tlrule[A,D]) : Tlrule[A,D] =
    // foldRight makes the rule of the first object outermost, with the "abort" rule, which always
    // fails, at the bottom; an empty object list therefore yields only that failing rule.
    mkrule_state[A,D](name, state => {
      val objs = objs_f(state)
      val rules = objs map rule_f
      // EXCEPTION
      rules.foldRight(r_make[A,D]("abort", _ => fail, Hashval.hashval_none))(fold_f) })

  def mkrulefun_fold[A,B,C,D](objs_f : A => List[B],
                           rule_f : B => C,
                           fold_f : (C, A => D) => A => D) : (A => D) =
    // Same folding as mkrule_fold on plain functions, with fail as the base, and the combined
    // function is applied to the state at once.
    state => {
      val objs = objs_f(state)
      val rulefuns = objs map rule_f
      // EXCEPTION
      rulefuns.foldRight[A => D]((_ : A) => fail)(fold_f)(state) }  

  def primrule_to_rule[A,B,C](primrule : Primtlrule[A,B,C]) : Tlrule[A,B] =
    // The test runs when r_func is called, and only the application is deferred into the single
    // option named after the primitive rule.
    Tlrule[A,B](
      primrule.primr_hash,
      primrule.primr_name,
      state => {
        val optarg = primrule.primr_testfunc(state)
        List((primrule.primr_name, () => primrule.primr_appfunc(state, optarg)))})

  def primrule_to_rulefun[A,B,C](primrule : Primtlrule[A,B,C]) : (Tlstate[A] => Tlstate[B]) =
    // Runs the test and then the application in one call, with no option list.
    state => primrule.primr_appfunc(state, primrule.primr_testfunc(state))

  def primrule_to_hrulefun[A,B,C](primrule : Primtlrule[A,B,C]) : (Hashval, (Tlstate[A] => Tlstate[B])) =
    (primrule.primr_hash,
     state => primrule.primr_appfunc(state, primrule.primr_testfunc(state)))

  /**
   * When the name or the hash string differs from the rule's own, both old and new values are
   * printed; in either case the rule is returned unchanged, without taking on the given name or
   * hash.
   */
  def r_to_nhr[A,B](hash : Hashval, name : String, rule : Tlrule[A,B]) : Tlrule[A,B] =
    if (name != rule.r_name || hash.hashval_string != rule.r_hash.hashval_string) {
      println(
        lformat("rule old: |~A|, new: |~A|~%hash old: |~A|, new: |~A|~2%",
                rule.r_name,
                name,
                rule.r_hash,
                hash))
      rule
    } else rule
  
}
