/*
 * Builds the rules that automate the CTL path quantifiers \E (pex) and \A (pall) in temporal-logic
 * sequents. Most rewrites are equivalence patterns turned into primitive rules. Each is wrapped
 * twice: once as a Tlrule that runs the match test at once and puts the rewrite in a thunk, and
 * once as a plain state function (the _fun defs) that does both directly. The pex and pall lemma
 * strategies move a state down through an implication lemma, run an inner rule there, and lift its
 * results back up with the match they recorded. The rules are grouped into lists of lemmas,
 * splitters, simplifiers, steps and cases, tagged with hashval_pex or hashval_pall, and the Tlrule
 * lists line up with their function lists.
 */
package kiv.tl  //Temporal logic

import kiv.expr._
import kiv.util._
import kiv.util.Basicfuns._
import kiv.util.Hashval._
import kiv.mvmatch._
import kiv.signature.{DefNewSig, GlobalSig}
import Genrule._
import OperatorFct._
import StrategyFct._
import Param._


object CTL {

/********************************************************************************/
/*    Represents rules for the automation of CTL                                */
/*                                                                              */
/*    Names for operator rules are lower case (with some coding)                */
/*                                                                              */
/********************************************************************************/

/* pex lemma */
val ctl_pex_lem0 = prims_dnf(prims_lem("pex lem",
                            parsed_patexpr("""   (\A ($Phi1 -> $Phi2))
             -> (   \E $Phi1
                 -> \E $Phi2 )""")))

/**
 * Wraps any rule so that it runs inside the pex lemma. prims_downfun turns the state into the
 * lemma's inner state and returns the match mt. The inner rule is applied to that state. Each of
 * its options then gets a new thunk that, when forced, first builds the inner result and then
 * lifts it back with prims_upfun, using the original state and mt.
 */
val ctl_pex_lem = new Strategy(hashval_pex, (rule: Tlrule[Tlseq, Tlseq]) =>
  r_make ("", (state: Tlstate[Tlseq]) => {
    val (downstate, mt) = ctl_pex_lem0.prims_downfun(state)
    val opts = rule.r_func(downstate)
    // An inner rule with no options makes the whole strategy fail instead of returning an empty
    // list.
    if (opts.isEmpty) fail
    else
      // The option name is kept and only the result is wrapped. The lift therefore runs lazily,
      // and only for an option that is forced.
      opts.map(opt => (opt._1,
                       () => {
                         val rulestate = opt._2()
                         ctl_pex_lem0.prims_upfun(state, mt, rulestate) } ) ) },
    hashval_pex))
/**
 * Same lemma, applied under path prefix List(0) instead of at the top. ctl_pex_ctxtprimlem is its
 * primitive-strategy counterpart.
 */
val ctl_pex_ctxtlem =  s_path_prefix(List(0), ctl_pex_lem)
val ctl_pex_ctxtprimlem =  prims_path_prefix(List(0), ctl_pex_lem0)


/* false */
val ctl_pex_false0 = primr_mlem("pex false",
                  parsed_patexpr("""\E false      <-> false"""))
/**
 * primr_testfunc runs when the rule function is called, so a state that does not match \E false
 * fails right here. Only primr_appfunc, which rewrites using the test's result, is deferred into
 * the single option's thunk. The rules below follow the same shape.
 */
val ctl_pex_false = new Tlrule(ctl_pex_false0.primr_hash,
                               ctl_pex_false0.primr_name, (state: Tlstate[Tlseq]) => {
  val rulearg = ctl_pex_false0.primr_testfunc(state)
  List((ctl_pex_false0.primr_name, () =>
                ctl_pex_false0.primr_appfunc(state, rulearg)))
})

val ctl_pexx_false0 = primr_mlem("pexx false",
                  parsed_patexpr("""\E (\X false) <-> false"""))
val ctl_pexx_false = new Tlrule(ctl_pexx_false0.primr_hash,
                               ctl_pexx_false0.primr_name, (state: Tlstate[Tlseq]) => {
  val rulearg = ctl_pexx_false0.primr_testfunc(state)
  List((ctl_pexx_false0.primr_name, () =>
                ctl_pexx_false0.primr_appfunc(state, rulearg)))
})

/* star */
val ctl_pex_star0 = primr_mlem("pex star",
                  parsed_patexpr("""\E ($phi star) <-> true"""))
val ctl_pex_star = new Tlrule(ctl_pex_star0.primr_hash,
                                 ctl_pex_star0.primr_name, (state: Tlstate[Tlseq]) => {
  val rulearg = ctl_pex_star0.primr_testfunc(state)
  List((ctl_pex_star0.primr_name, () =>
                ctl_pex_star0.primr_appfunc(state, rulearg)))
})

/* disjunction */
val ctl_pex_dis0 = primr_mlem("pex dis",
                  parsed_patexpr("""\E ($phi or $psi) <-> \E $phi or \E $psi"""))
val ctl_pex_dis = new Tlrule(ctl_pex_dis0.primr_hash,
                             ctl_pex_dis0.primr_name, (state: Tlstate[Tlseq]) => {
  val rulearg = ctl_pex_dis0.primr_testfunc(state)
  List((ctl_pex_dis0.primr_name, () =>
                ctl_pex_dis0.primr_appfunc(state, rulearg)))
})

/* exists */
val ctl_pex_ex0 = primr_mlem("pex ex",
                  parsed_patexpr("""\E (ex $vl. $phi) <-> ex $vl. \E $phi"""))
val ctl_pex_ex = new Tlrule(ctl_pex_ex0.primr_hash,
                            ctl_pex_ex0.primr_name, (state: Tlstate[Tlseq]) => {
  val rulearg = ctl_pex_ex0.primr_testfunc(state)
  List((ctl_pex_ex0.primr_name, () =>
               ctl_pex_ex0.primr_appfunc(state, rulearg)))
})

/* last */
val ctl_pex_lst_h0 = primr_pmlem("pex lst",
                          parsed_patexpr("""    \E tl-dnf($tau, $blck, last)
             <-> $tau0 and $blck0"""),
  sparam_and(sparam_stp(GlobalSig.taumv, GlobalSig.blckmv),
             sparam_last(GlobalSig.taumv, GlobalSig.blckmv, GlobalSig.tau0mv, GlobalSig.blck0mv)))
/**
 * Rewrites \E over a tl-dnf whose step part is last into $tau0 and $blck0. The parameter function
 * joins sparam_stp on $tau and $blck with sparam_last, which derives $tau0 and $blck0 from them.
 */
val ctl_pex_lst_h = new Tlrule(ctl_pex_lst_h0.primr_hash,
                            ctl_pex_lst_h0.primr_name, (state: Tlstate[Tlseq]) => {
  val rulearg = ctl_pex_lst_h0.primr_testfunc(state)
  List((ctl_pex_lst_h0.primr_name, () =>
               ctl_pex_lst_h0.primr_appfunc(state, rulearg)))
})

/* step */
val ctl_pex_stp_h0 = primr_pmlem("pex stp",
                       parsed_patexpr("""    \E tl-dnf($tau, $blck, \X $phi)
             <-> ex $vl2. (ex $vl1. $tau1) and \E ex $vl. ($tau2 and $phi)"""),
                       ctl_pex_stp_sparam(GlobalSig.taumv, GlobalSig.phimv, GlobalSig.vl2mv,
                                          GlobalSig.vl1mv, GlobalSig.tau1mv, GlobalSig.vlmv, GlobalSig.tau2mv))

/**
 * Handles \E over a tl-dnf with a strong next \X phi. The right side is filled in by
 * ctl_pex_stp_sparam, which runs ctl_pex_stp_app to compute $vl2, $vl1, $tau1, $vl and $tau2.
 */
val ctl_pex_stp_h = new Tlrule(ctl_pex_stp_h0.primr_hash,
                            ctl_pex_stp_h0.primr_name, (state: Tlstate[Tlseq]) => {
  val rulearg = ctl_pex_stp_h0.primr_testfunc(state)
  List((ctl_pex_stp_h0.primr_name, () =>
               ctl_pex_stp_h0.primr_appfunc(state, rulearg)))
})

/* last or weak step */
val ctl_pex_wstp_h0 = primr_pmlem("pex wstp",
                     parsed_patexpr("""    \E tl-dnf($tau, $blck, \W $phi)
             <->    $tau0 and $blck0
                 or ex $vl2. (ex $vl1. $tau1) and \E ex $vl. ($tau2 and $phi)"""),
                     sparam_and(sparam_stp(GlobalSig.taumv, GlobalSig.blckmv),
                                sparam_and(
                                  sparam_last(GlobalSig.taumv, GlobalSig.blckmv, GlobalSig.tau0mv, GlobalSig.blck0mv),
                                  ctl_pex_stp_sparam(GlobalSig.taumv, GlobalSig.phimv, GlobalSig.vl2mv,
                                                   GlobalSig.vl1mv, GlobalSig.tau1mv, GlobalSig.vlmv, GlobalSig.tau2mv))))

/**
 * Weak next yields both branches: the last case from sparam_last and the step case from
 * ctl_pex_stp_sparam. All three parameter functions are combined by nested sparam_and.
 */
val ctl_pex_wstp_h = new Tlrule(ctl_pex_wstp_h0.primr_hash,
                               ctl_pex_wstp_h0.primr_name, (state: Tlstate[Tlseq]) => {
  val rulearg = ctl_pex_wstp_h0.primr_testfunc(state)
  List((ctl_pex_wstp_h0.primr_name, () =>
                 ctl_pex_wstp_h0.primr_appfunc(state, rulearg)))
})

/* condition */
val ctl_pex_cnd0 = primr_pmlem("pex cnd",
                       parsed_patexpr("""    \E $phi
             <-> $tau0 and \E $phi0"""),
                       mksparam(GlobalSig.phimv, new PatPair(GlobalSig.tau0mv, GlobalSig.phi0mv), ctl_pex_cnd_tst))
/**
 * Pulls condition conjuncts out of \E. ctl_pex_cnd_tst splits $phi into $tau0, the tl_condp
 * conjuncts, and $phi0, the rest.
 */
val ctl_pex_cnd = new Tlrule(ctl_pex_cnd0.primr_hash,
                               ctl_pex_cnd0.primr_name, (state: Tlstate[Tlseq]) => {
  val rulearg = ctl_pex_cnd0.primr_testfunc(state)
  List((ctl_pex_cnd0.primr_name, () =>
                ctl_pex_cnd0.primr_appfunc(state, rulearg)))
})

/* pall lemma */
val ctl_pall_lem0 = prims_cnf(prims_lem("pall lem",
                            parsed_patexpr("""   (\A ($Phi1 -> $Phi2))
            -> (   \A $Phi1
                -> \A $Phi2 )""")))

/**
 * Mirror of ctl_pex_lem for \A. It is built on the pall lemma after prims_cnf instead of
 * prims_dnf, and tagged with hashval_pall.
 */
val ctl_pall_lem = new Strategy(hashval_pall, (rule: Tlrule[Tlseq, Tlseq]) =>
  r_make ("", (state: Tlstate[Tlseq]) => {
    val (downstate, mt) = ctl_pall_lem0.prims_downfun(state)
    val opts = rule.r_func(downstate)
    if (opts.isEmpty) fail
    else
      opts.map(opt => (opt._1,
                       () => {
                         val rulestate = opt._2()
                         ctl_pall_lem0.prims_upfun(state, mt, rulestate) } ) ) },
    hashval_pall))
val ctl_pall_ctxtlem =  s_path_prefix(List(0), ctl_pall_lem)
val ctl_pall_ctxtprimlem =  prims_path_prefix(List(0), ctl_pall_lem0)

/* con */
val ctl_pall_con0 = primr_mlem("pall con",
                          parsed_patexpr("""\A ($phi and $psi) <-> \A $phi and \A $psi"""))

val ctl_pall_con = new Tlrule(ctl_pall_con0.primr_hash,
                             ctl_pall_con0.primr_name, (state: Tlstate[Tlseq]) => {
  val rulearg = ctl_pall_con0.primr_testfunc(state)
  List((ctl_pall_con0.primr_name, () =>
                ctl_pall_con0.primr_appfunc(state, rulearg)))
})

/* instance */
val ctl_pall_inst0 = primr_mlem("pall inst",
                          parsed_patexpr("""(\A $phi) <-> $phi and \A $phi"""))

/**
 * Unfolds \A phi into phi and a remaining \A $phi conjunct. ctl_complex_case offers it next to
 * ctl_pex_step.
 */
val ctl_pall_inst = new Tlrule(ctl_pall_inst0.primr_hash,
                               ctl_pall_inst0.primr_name, (state: Tlstate[Tlseq]) => {
  val rulearg = ctl_pall_inst0.primr_testfunc(state)
  List((ctl_pall_inst0.primr_name, () =>
                ctl_pall_inst0.primr_appfunc(state, rulearg)))
})

/* true */
val ctl_pall_true0 = primr_mlem("pall true",
                  parsed_patexpr("""\A true <-> true"""))
val ctl_pall_true = new Tlrule(ctl_pall_true0.primr_hash,
                                 ctl_pall_true0.primr_name, (state: Tlstate[Tlseq]) => {
  val rulearg = ctl_pall_true0.primr_testfunc(state)
  List((ctl_pall_true0.primr_name, () =>
                ctl_pall_true0.primr_appfunc(state, rulearg)))
})

/* not last */
val ctl_pall_lst0 = primr_pmlem("pall lst",
                          parsed_patexpr("""    (\A tl-cnf($tau, $blck, not last))
            <-> $tau0 or $blck0"""),
  sparam_and(sparam_stp(GlobalSig.taumv, GlobalSig.blckmv),
             sparam_last(GlobalSig.taumv, GlobalSig.blckmv, GlobalSig.tau0mv, GlobalSig.blck0mv)))
/**
 * Dual of ctl_pex_lst_h: \A over a tl-cnf with not last becomes $tau0 or $blck0, using the same
 * parameter functions.
 */
val ctl_pall_lst = new Tlrule(ctl_pall_lst0.primr_hash,
                           ctl_pall_lst0.primr_name, (state: Tlstate[Tlseq]) => {
  val rulearg = ctl_pall_lst0.primr_testfunc(state)
  List((ctl_pall_lst0.primr_name, () =>
               ctl_pall_lst0.primr_appfunc(state, rulearg)))
})


/* tl-rules */

val ctl_lems = List(ctl_pex_lem, ctl_pall_lem)
/**
 * ctl_lems, ctl_primlems and ctl_lem_funs all list pex before pall, so their entries correspond by
 * position. Each function entry is keyed by the hash of the operator it handles.
 */
val ctl_primlems = List(ctl_pex_lem0, ctl_pall_lem0)
val ctl_lem_funs = List((hashval_pex,  ctl_pex_lem_fun _),(hashval_pall,  ctl_pall_lem_fun _))
/**
 * The first-stage lemma lists are the same values as the general ones.
 */
val ctl_first_lems = ctl_lems
val ctl_first_lem_funs = ctl_lem_funs

/**
 * Context variants use the path-prefixed strategies. ctl_first_ctxtlems holds the same two entries
 * as ctl_ctxtlems.
 */
val ctl_ctxtlems = List(ctl_pex_ctxtlem, ctl_pall_ctxtlem)
val ctl_ctxtprimlems = List(ctl_pex_ctxtprimlem, ctl_pall_ctxtprimlem)
val ctl_ctxtlem_funs = List((hashval_pex,  ctl_pex_ctxtlem_fun _),(hashval_pall,  ctl_pall_ctxtlem_fun _))
val ctl_first_ctxtlems = List(ctl_pex_ctxtlem, ctl_pall_ctxtlem)


/* executable pre-condition */
val ctl_pres = List()
/**
 * CTL contributes no executable preconditions, steps, postconditions, unwind rules or extract
 * rules, so these lists are empty.
 */
val ctl_pre_funs = List()

/* splitter */
val ctl_splits = List(r_to_nhr(hashval_pex, "pex dis", ctl_pex_dis),
                      r_to_nhr(hashval_pall, "pall con", ctl_pall_con))
/**
 * Splitters break \E of a disjunction and \A of a conjunction into two parts. The function list
 * pairs the same hashes, in the same order as ctl_splits.
 */
val ctl_split_funs = List((hashval_pex, ctl_pex_dis_fun _),
                          (hashval_pall,  ctl_pall_con_fun _))

val ctl_steps = List()

/* post-condition */
val ctl_posts = List()
val ctl_post_funs = List()

val ctl_unws = List()

/* for extract */
val ctl_extract_lives = List()
val ctl_extract_lives_ctxt = List()
val ctl_extract_safes = List()
val ctl_extract_safes_ctxt = List()

/**
 * Function form of ctl_pex_lem. There are no options here, so ruf is applied directly, and a
 * failure in ruf fails the whole call.
 */
def ctl_pex_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) = (state: Tlstate[Tlseq]) => {
  val (downstate, mt) = ctl_pex_lem0.prims_downfun(state)
  val rulestate = ruf(downstate)
  ctl_pex_lem0.prims_upfun(state, mt, rulestate) }

def ctl_pex_ctxtlem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) =  {
  // The path-prefixed strategy is rebuilt on every call. It is built the same way as
  // ctl_pex_ctxtprimlem.
  val pstrat = prims_path_prefix(List(0), ctl_pex_lem0)
  (state: Tlstate[Tlseq]) => {
  val (downstate, mt) = pstrat.prims_downfun(state)
  val rulestate = ruf(downstate)
  pstrat.prims_upfun(state, mt, rulestate) } }

/**
 * Each _fun def like this runs the match test and the rewrite together and returns the rewritten
 * state instead of an option list.
 */
def ctl_pex_false_fun(state: Tlstate[Tlseq]) = {
  val rulearg = ctl_pex_false0.primr_testfunc(state)
  ctl_pex_false0.primr_appfunc(state, rulearg)
}

def ctl_pexx_false_fun(state: Tlstate[Tlseq]) = {
  val rulearg = ctl_pexx_false0.primr_testfunc(state)
  ctl_pexx_false0.primr_appfunc(state, rulearg)
}

def ctl_pex_star_fun(state: Tlstate[Tlseq]) = {
  val rulearg = ctl_pex_star0.primr_testfunc(state)
  ctl_pex_star0.primr_appfunc(state, rulearg)
}

def ctl_pex_dis_fun(state: Tlstate[Tlseq]) = {
  val rulearg = ctl_pex_dis0.primr_testfunc(state)
  ctl_pex_dis0.primr_appfunc(state, rulearg)
}

def ctl_pex_ex_fun(state: Tlstate[Tlseq]) = {
  val rulearg = ctl_pex_ex0.primr_testfunc(state)
  ctl_pex_ex0.primr_appfunc(state, rulearg)
}

def ctl_pex_lst_h_fun(state: Tlstate[Tlseq]) = {
  val rulearg = ctl_pex_lst_h0.primr_testfunc(state)
  ctl_pex_lst_h0.primr_appfunc(state, rulearg)
}

/**
 * r_pre2 combines pre_rule, run inside the pex lemma by s_apply, with ctl_pex_lst_h. The result is
 * tagged hashval_pex so it is looked up with the other \E rules.
 */
def ctl_pex_lst(pre_rule: Tlrule[Tlseq, Tlseq]) : Tlrule[Tlseq, Tlseq] =
  r_set_hash(hashval_pex,
    r_pre2(s_apply(ctl_pex_lem, pre_rule), ctl_pex_lst_h))

/**
 * State-function counterpart of ctl_pex_lst. It joins ctl_pex_lem_fun(pre_rule) and
 * ctl_pex_lst_h_fun with rfun_pre2.
 */
def ctl_pex_lst_fun(pre_rule: Tlstate[Tlseq] => Tlstate[Tlseq]) =
  rfun_pre2(ctl_pex_lem_fun(pre_rule), ctl_pex_lst_h_fun _)

/**
 * Computes the parts of the step rewrite for \E tl-dnf(tau, blck, \X phi) from the pair (tau,
 * phi). Flexible free variables of phi that tau uses primed or double-primed get static variables
 * xs1 and xs2, and tau is rewritten with that substitution. The returned (xs2, ((vl1, tau1), (fys,
 * tau2))) fills $vl2, $vl1, $tau1, $vl and $tau2 of the pattern.
 */
def ctl_pex_stp_app(state: Tlstate[(Expr, Expr)]) : Tlstate[(List[Xov], ((List[Xov], Expr), (List[Xov], Expr)))] = {
  val devinfo = state.st_devinfo
  val tau_phi = state.st_obj
  val tau = tau_phi._1
  val phi = tau_phi._2
  val ys = phi.free
  // Only flexible variables need renaming here. fys is also the variable list bound under \E on
  // the right side.
  val fys = ys.filter(x => x.flexiblep)
  // ys1 holds the flexible free variables of phi that tau mentions primed.
  val ys1 = Primitive.detintersection_eq(tau.primedvars, fys)
  var forbs = tau.allvars
  var pats = tau.vars
  // The variables for ys1 must avoid all of tau's variables. Example: tau mentions x' and phi has
  // flexible free x. Then ys1 = [x], xs1 is one static variable, say x0, and theta1 = [(x', x0)].
  val xs1 = Variables.get_new_static_vars_if_needed(ys1,  pats, forbs, devinfo)
  val theta1 = ys1.map(ExprConstrs.mkprime).zip(xs1)

  // Double-primed variables get their own names.
  val ys2 = Primitive.detintersection_eq(tau.dprimedvars, fys)
  // Before those names are chosen, xs1 and all of phi's variables are added to the forbidden set,
  // so xs2 cannot clash with xs1 or with phi.
  forbs = Primitive.detunion_eq(Primitive.detunion_eq(xs1, forbs), phi.allvars)
  pats = Primitive.detunion_eq(Primitive.detunion_eq(xs1, pats), phi.vars)

  val xs2 = Variables.get_new_static_vars_if_needed(ys2,  pats, forbs, devinfo)
  val theta2 = ys2.map(ExprConstrs.mkdprime).zip(xs2)

  // theta replaces both the primed and the double-primed variables at once. It is passed to the
  // step function that turns tau into tau0.
  val theta = theta1:::theta2

  // xs2 is added as well, so a fresh boolean chosen below is distinct from xs1, xs2, tau and phi.
  forbs = Primitive.detunion_eq(xs2, forbs)
  pats = Primitive.detunion_eq(xs2, pats)

  // Case choice on tau.fma_blocks_antp: if it is literally true or false, bx is that constant.
  // Otherwise bx is a fresh boolean variable.
  val blockedbot = tau.fma_blocks_antp
  import GlobalSig._
  import Exprfuns._
  import DefNewSig._
  import SeqStepLast._
  import FormulaFct._
  val bx =
    if (blockedbot.trup)
      true_op
    else if (blockedbot.falp)
      false_op
    else new_xov_list(List(bool_var), pats, forbs, true).head

  // bx is a variable only in the unknown case. Only then is the cast to Xov made and bx bound
  // together with xs1.
  val vl1 = if (blockedbot.unkp) bx.asInstanceOf[Xov]::xs1 else xs1

  // The step application used depends on the global definedness option. Both variants get tau,
  // theta, bx and devinfo.
  val tau0 =
    if (GlobalOptions.tlwithdefinedness)
      seq_exc_stp_app_fma(tau, theta, bx, devinfo)
    else
      seq_noexc_stp_app_fma(tau, theta, bx, devinfo)

  // tau1 adds the equations from mk_con_equation(ys1, xs1): unconditionally when bx is true, not
  // at all when it is false, and only under bx when unknown. Example: ys1=[x], xs1=[x0], unknown
  // case gives (bx -> equations of x and x0) and tau0.
  val tau1 =
    if (blockedbot.trup)
      mkcon(mk_con_equation(ys1, xs1), tau0)
    else if (blockedbot.falp)
      tau0
    else
      mkcon(mkimp(bx, mk_con_equation(ys1, xs1)), tau0)

  // tau2 equates each double-primed variable with its new name, e.g. x'' renamed to x1 gives x =
  // x1. A pair is kept only if y2 occurs in ys. FlatMap2 walks ys2 and xs2 in step.
  val tau2 = mk_conjunction(Primitive.FlatMap2((y2: Expr, x2: Expr) =>
    if (Primitive.contains_eq(ys, y2)) List(mkeq(y2, x2)) else List[Expr](), ys2, xs2))
  // The nesting of this tuple must match the output pattern built in ctl_pex_stp_sparam.
  state.setSt_obj((xs2,((vl1,tau1),(fys,tau2))))
}

/**
 * Binds the input pattern ($tau, $phi) and the output pattern ($vl2, (($vl1, $tau1), ($vl,
 * $tau2))) to ctl_pex_stp_app.
 */
def ctl_pex_stp_sparam(mtau: PatExpr, mphi: PatExpr, mvl2: PatVl, mvl1: PatVl,
                       mtau1:PatExpr, mvl: PatVl, mtau2:PatExpr) = {
   val mptau_phi = new PatPair(mtau, mphi)
   val mpvl1_tau1 = new PatPair(mvl1, mtau1)
   val mpvl_tau2 = new PatPair(mvl, mtau2)
   val mpres = new PatPair(mvl2, new PatPair(mpvl1_tau1, mpvl_tau2))
   mksparam_state_app(mptau_phi, mpres, ctl_pex_stp_app _)
 }

def ctl_pex_stp_h_fun(state: Tlstate[Tlseq]) =   {
  val rulearg = ctl_pex_stp_h0.primr_testfunc(state)
  ctl_pex_stp_h0.primr_appfunc(state, rulearg)
}

def ctl_pex_stp(pre_rule: Tlrule[Tlseq, Tlseq]) =
  r_pre2(s_apply(ctl_pex_lem, pre_rule), ctl_pex_stp_h)

def ctl_pex_wstp_h_fun(state: Tlstate[Tlseq]) = {
  val rulearg = ctl_pex_wstp_h0.primr_testfunc(state)
  ctl_pex_wstp_h0.primr_appfunc(state, rulearg)
}

def ctl_pex_wstp(pre_rule: Tlrule[Tlseq, Tlseq]) =
  r_pre2(s_apply(ctl_pex_lem, pre_rule), ctl_pex_wstp_h)

/**
 * Builds the pair ($tau0, $phi0) by conjoining each group.
 */
def ctl_pex_cnd_app(taus: List[Expr], phi0s: List[Expr]) : (Expr, Expr)=
  (FormulaFct.mk_conjunction(taus):Expr, FormulaFct.mk_conjunction(phi0s):Expr)

/**
 * Test for the pex cnd rule. Example: phi = c1 and \X p and c2, with c1 and c2 tl_condp, gives
 * taus [c1, c2] and phi0s [\X p], so the rewrite yields (c1 and c2, \X p). With no condition
 * conjuncts, the rule fails at test time. The conjunctions are built only when the thunk is
 * forced.
 */
def ctl_pex_cnd_tst(phi: Expr): () => (Expr, Expr)  = {
  val phis = phi.split_conjunction
  val (taus, phi0s) = phis.partition(_.tl_condp)
  if (taus.isEmpty) fail
  else ( () => ctl_pex_cnd_app(taus, phi0s) )
}

def ctl_pex_cnd_fun(state: Tlstate[Tlseq]) = {
  val rulearg = ctl_pex_cnd0.primr_testfunc(state)
  ctl_pex_cnd0.primr_appfunc(state, rulearg)
}

/**
 * Complex step for \E. r_opt makes pre_rule optional inside the pex lemma. r_seq2 then follows
 * with r_list over the last, strong-next and weak-next rules.
 */
def ctl_pex_step(pre_rule: Tlrule[Tlseq, Tlseq]) : Tlrule[Tlseq, Tlseq]=
    r_seq2(s_apply(ctl_pex_lem, r_opt(pre_rule)),
           r_list(List(ctl_pex_lst_h, ctl_pex_stp_h, ctl_pex_wstp_h)))

/**
 * For a formula phi, picks static variables for its flexible free variables and links each pair by
 * an equation. Example: flexible x and y give tau = (x = x0 and y = y0), returned as (tau, ([x0,
 * y0], [x, y])).
 */
def param_ctl_pallex(state: Tlstate[Expr]): () => Tlstate[(Expr, (List[Xov], List[Xov]))] = {
  val phi = state.st_obj
  val fv = phi.free
  val fvdyn = fv.filter(_.flexiblep)
  // Fails at once, before any thunk is made, if phi has no flexible free variable.
  if (fvdyn.isEmpty) fail
  else {
    () => {
      // The new names avoid every free variable of phi and the state's variables.
      val fvstat = Variables.get_new_static_vars_if_needed(fvdyn, state.st_vars, fv, state.st_devinfo)
      val tau = FormulaFct.mk_conjunction(Primitive.Map2((obj: Expr, obj2: Expr) => Exprfuns.mkeq(obj, obj2), fvdyn, fvstat))
      state.setSt_obj((tau,(fvstat,fvdyn)))
    }
  }
}

/**
 * \A counterpart of ctl_pex_lem_fun, using the pall lemma.
 */
def ctl_pall_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) = (state: Tlstate[Tlseq]) => {
  val (downstate, mt) = ctl_pall_lem0.prims_downfun(state)
  val rulestate = ruf(downstate)
  ctl_pall_lem0.prims_upfun(state, mt, rulestate) }

/**
 * \A counterpart of ctl_pex_ctxtlem_fun. It rebuilds the same strategy as ctl_pall_ctxtprimlem on
 * each call.
 */
def ctl_pall_ctxtlem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) =  {
  val pstrat = prims_path_prefix(List(0), ctl_pall_lem0)
  (state: Tlstate[Tlseq]) => {
  val (downstate, mt) = pstrat.prims_downfun(state)
  val rulestate = ruf(downstate)
  pstrat.prims_upfun(state, mt, rulestate) } }

def ctl_pall_con_fun(state: Tlstate[Tlseq]) = {
  val rulearg = ctl_pall_con0.primr_testfunc(state)
  ctl_pall_con0.primr_appfunc(state, rulearg)
}

def ctl_pall_inst_fun(state: Tlstate[Tlseq]) = {
  val rulearg = ctl_pall_inst0.primr_testfunc(state)
  ctl_pall_inst0.primr_appfunc(state, rulearg)
}

def ctl_pall_true_fun(state: Tlstate[Tlseq]) = {
  val rulearg = ctl_pall_true0.primr_testfunc(state)
  ctl_pall_true0.primr_appfunc(state, rulearg)
}

def ctl_pall_lst_fun(state: Tlstate[Tlseq]) = {
  val rulearg = ctl_pall_lst0.primr_testfunc(state)
  ctl_pall_lst0.primr_appfunc(state, rulearg)
}

/**
 * Case rules: the complex \E step and the \A unfolding.
 */
def ctl_complex_case(pre_rule: Tlrule[Tlseq, Tlseq])  : List[Tlrule[Tlseq, Tlseq]]=
   List(ctl_pex_step(pre_rule), ctl_pall_inst)

/**
 * Simplifiers tagged with the operator hash and the rule name. They line up by position with
 * ctl_simp_funs, and pre_rule reaches only the pex lst entry.
 */
def ctl_simps(pre_rule: Tlrule[Tlseq, Tlseq])  =
  List(r_to_nhr(hashval_pex, "pex false", ctl_pex_false),
       r_to_nhr(hashval_pex, "pex star", ctl_pex_star),
       r_to_nhr(hashval_pex, "pex ex", ctl_pex_ex),
       r_to_nhr(hashval_pex, "pex lst", ctl_pex_lst(pre_rule)),
       r_to_nhr(hashval_pex, "pex cnd", ctl_pex_cnd),
       r_to_nhr(hashval_pall, "pall true", ctl_pall_true),
       r_to_nhr(hashval_pall, "pall lst", ctl_pall_lst))

/**
 * Function-form simplifiers, in the same order as ctl_simps.
 */
def ctl_simp_funs(pre_rule: Tlstate[Tlseq] => Tlstate[Tlseq])  =
  List((hashval_pex,  ctl_pex_false_fun _),
       (hashval_pex,  ctl_pex_star_fun _),
       (hashval_pex,  ctl_pex_ex_fun _),
       (hashval_pex,  ctl_pex_lst_fun(pre_rule)),
       (hashval_pex,  ctl_pex_cnd_fun _),
       (hashval_pall,  ctl_pall_true_fun _),
       (hashval_pall,  ctl_pall_lst_fun _))

/**
 * The executable step set holds only the strong-next \E rule.
 */
def ctl_execs(pre_rule: Tlrule[Tlseq, Tlseq])  : List[Tlrule[Tlseq, Tlseq]]=
  List(ctl_pex_stp(pre_rule))

/**
 * The case rule is weak-next \E, whose right side is a disjunction of the last case and the step
 * case.
 */
def ctl_cases(pre_rule: Tlrule[Tlseq, Tlseq])  : List[Tlrule[Tlseq, Tlseq]]=
  List(ctl_pex_wstp(pre_rule))

}
