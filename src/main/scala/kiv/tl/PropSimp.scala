/*
 * Propositional simplification and normalisation rules for temporal-logic sequents, each built
 * both as a Tlrule object and as a plain function on Tlstate[Tlseq], with the two families
 * mirroring each other. Pattern lemmas parsed from text become rules through primr_mlem or
 * primr_pmlem. The per-connective simplifiers first descend into subformulas with a
 * caller-supplied simplifier, then try the connective's own rules, which may pass the result on to
 * another connective's rules. Other rules rewrite a formula with the general simplifier under its
 * conjunctive environment, or substitute constants taken from equations in that environment. A
 * rule that does not apply throws fail.
 */
package kiv.tl

import kiv.expr._
import kiv.expr.FormulaFct.mk_conjunction
import kiv.mvmatch._
import kiv.parser.Parse.parse_patexpr
import kiv.proof.Seq
import kiv.rewrite.Simpllist.null_acilist
import kiv.signature.GlobalSig.{bigphimv, bigpsimv, bigphi0mv, bigphi1mv, bigpsi1mv}
import kiv.simplifier.Csimprule
import kiv.tl.Param._
import kiv.tl.OperatorFct._
import kiv.tl.StrategyFct._
import kiv.tl.PropBasic._
import kiv.tl.Ax._
import kiv.tl.Genrule._
import kiv.proof.TreeConstrs._
import kiv.kivstate.Systeminfo
import kiv.util.Hashval
import kiv.printer.Prettyprint._
import kiv.util.Basicfuns._
import kiv.util.Primitive._

object PropSimp {


  /**************simplify-funktionen fuer propositionale Formeln**************/
  def simp_node[A,B](descend_strat : Strategy[A,B], simp_f : () => Tlrule[A,A],
                     node_rule : Tlrule[B,B]) =
    // Runs descend_strat with the simplifier fetched from simp_f, then tries node_rule via r_try2;
    // taking a thunk rather than a rule lets mutually recursive rule values name each other before
    // they are initialised.
    r_try2(s_apply_lazy(descend_strat, simp_f), node_rule)
  def simp_node_fun[A,B](descend_stratfun : A => B => B, simp_fun : () => A,
                     node_rulef : B => B) =
    // Function-level twin of simp_node: the same descend-then-node composition, built from the
    // rfun and sfun combinators over plain state functions.
    rfun_try2(sfun_apply_lazy(descend_stratfun, simp_fun), node_rulef)

  def simp_post[A,B](rule : Tlrule[A,B], simp_f : () => Tlrule[B,B]) =
    // Applies rule, then the rule obtained from simp_f; the thunk is forced only on application,
    // so simp_f may name a val declared further down the object.
    r_post_lazy(rule, simp_f)
  def simp_post_fun[A,B](ruf : A => B, simp_fun : () => B => B) =
    rfun_post_lazy(ruf, simp_fun)

  def simp_desc[A,B,C](rule : Tlrule[A,B], post_strat : Strategy[C,B], simp_f : () => Tlrule[C,C]) =
    // Applies rule, then runs post_strat with the lazily fetched simplifier over the result, so
    // parts produced by the rewrite are simplified again.
    r_post2(rule, s_apply_lazy(post_strat, simp_f))
  def simp_desc_fun[A,B,C](ruf : A => B, post_stratf : C => B => B, simp_fun : () => C) =
    rfun_post2(ruf, sfun_apply_lazy(post_stratf, simp_fun))

  def simp_descp[A,B](rule : Tlrule[A,B], post_strat : Strategy[B,B],
                          simp_f : () => Tlrule[B,B]) =
    simp_desc(rule, s_try_post(post_strat), simp_f)

  def simp_descp_fun[A,B](ruf : A => B, post_stratf : (B => B) => (B => B),
                          simp_fun : () => B => B) =
    simp_desc_fun(ruf, sfun_try_post(post_stratf), simp_fun)

  /**
   * Negation rules, tried only when negp holds: not true, not false, double negation, and
   * not-connot, whose result goes on to the implication rules. The () => simpn_imp thunk matters
   * because simpn_imp is a later val, and a direct reference here would read null during object
   * initialisation.
   */
  val simpn_not : Tlrule[Tlseq,Tlseq] =
    r_or_testexpr(_.negp, List(prop_not_true, prop_not_false, prop_not_not,
      simp_post(prop_not_connot, () => simpn_imp)))
  /**
   * Conjunction rules; after each connot variant the result is descended with prop_con_lem_1 and
   * the conjunction simplifier, then given to simpn_con again, so conjunctions created by the
   * rewrite are simplified too.
   */
  val simpn_con : Tlrule[Tlseq,Tlseq] =
    r_or_testexpr(_.conp, List(prop_con_true, prop_con_false,
      simp_post(prop_con_not_1, () => simpn_con),
      simp_post(simp_desc(prop_con_connot_2, prop_con_lem_1, () => simpn_con),
        () => simpn_con),
      simp_post(simp_desc(prop_con_connot_1, prop_con_lem_1, () => simpn_con),
        () => simpn_con)))
  /**
   * Disjunction rules; the not and imp variants rewrite the node into an implication, so their
   * results continue with simpn_imp.
   */
  val simpn_dis : Tlrule[Tlseq,Tlseq] =
    r_or_testexpr(_.disp, List(prop_dis_true, prop_dis_false,
      simp_post(prop_dis_not_1, () => simpn_imp),
      simp_post(prop_dis_not_2, () => simpn_imp),
      simp_post(simp_desc(prop_dis_imp_1, prop_imp_lem_2, () => simpn_dis),
        () => simpn_imp),
      simp_post(simp_desc(prop_dis_imp_2, prop_imp_lem_2, () => simpn_dis),
        () => simpn_imp)))
  /**
   * Implication rules; prop_imp_not_2 turns the node into a negation, descended with the
   * conjunction rules and finished by simpn_not, while the other rewrites hand on to the
   * disjunction or implication rules.
   */
  val simpn_imp : Tlrule[Tlseq,Tlseq] =
    r_or_testexpr(_.impp, List(prop_imp_true, prop_imp_false,
      simp_post(prop_imp_not_1, () => simpn_dis),
      simp_post(simp_desc(prop_imp_not_2, prop_not_lem, () => simpn_con),
        () => simpn_not),
      simp_post(simp_desc(prop_imp_connot_1, prop_imp_lem_2, () => simpn_dis),
        () => simpn_imp),
      simp_post(simp_desc(prop_imp_imp_2, prop_imp_lem_1, () => simpn_con),
        () => simpn_imp)))

  /**
   * This and the next three defs mirror simpn_not, simpn_con, simpn_dis and simpn_imp rule for
   * rule over state functions; the trailing _ eta-expands a def into a function value for the
   * thunks.
   */
  def simpn_not_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_or_testexpr(_.negp,
      List(prop_not_true_fun, prop_not_false_fun, prop_not_not_fun,
        simp_post_fun(prop_not_connot_fun, () => simpn_imp_fun)))(x0)
  def simpn_con_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_or_testexpr(_.conp,
      List(prop_con_true_fun, prop_con_false_fun,
        simp_post_fun(prop_con_not_1_fun, () => simpn_con_fun),
        simp_post_fun(simp_desc_fun(prop_con_connot_2_fun, prop_con_lem_1_fun,
          () => simpn_con_fun _), () => simpn_con_fun _),
        simp_post_fun(simp_desc_fun(prop_con_connot_1_fun, prop_con_lem_1_fun,
          () => simpn_con_fun _), () => simpn_con_fun _)))(x0)
  def simpn_dis_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_or_testexpr(_.disp,
      List(prop_dis_true_fun, prop_dis_false_fun,
        simp_post_fun(prop_dis_not_1_fun, () => simpn_imp_fun),
        simp_post_fun(prop_dis_not_2_fun, () => simpn_imp_fun),
        simp_post_fun(simp_desc_fun(prop_dis_imp_1_fun, prop_imp_lem_2_fun,
          () => simpn_dis_fun _), () => simpn_imp_fun),
        simp_post_fun(simp_desc_fun(prop_dis_imp_2_fun, prop_imp_lem_2_fun,
          () => simpn_dis_fun _), () => simpn_imp_fun)))(x0)
  def simpn_imp_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_or_testexpr(_.impp,
      List(prop_imp_true_fun, prop_imp_false_fun,
        simp_post_fun(prop_imp_not_1_fun, () => simpn_dis_fun),
        simp_post_fun(simp_desc_fun(prop_imp_not_2_fun, prop_not_lem_fun,
          () => simpn_con_fun _), () => simpn_not_fun),
        simp_post_fun(simp_desc_fun(prop_imp_connot_1_fun, prop_imp_lem_2_fun,
          () => simpn_dis_fun _), () => simpn_imp_fun),
        simp_post_fun(simp_desc_fun(prop_imp_imp_2_fun, prop_imp_lem_1_fun,
          () => simpn_con_fun _), () => simpn_imp_fun)))(x0)

  /*simplify_not tries to apply the rules
   -- prop-not-lem
   -- prop-not-true
   -- prop-not-false
   -- prop-not-not
   -- prop-not-connot
   to a formula of the form not ...
   */
  def simp_not(simp_f : () => Tlrule[Tlseq,Tlseq]) = simp_node(prop_not_lem, simp_f, simpn_not)
  /*simp_con tries to apply the rules
   -- prop-con-lem
   -- prop-con-true
   -- prop-con-false
   -- prop-con-not-1
   -- prop-con-connot-2
   -- prop-con-connot-1
   to a formula of the form ... con ....
   */
  def simp_con(simp_f : () => Tlrule[Tlseq,Tlseq]) = simp_node(prop_con_lem, simp_f, simpn_con)
  /*simp_dis tries to apply the rules
   -- prop-dis-lem
   -- prop-dis-true
   -- prop-dis-false
   -- prop-dis-not-1
   -- prop-dis-not-2
   -- prop-dis-imp-1
   -- prop-dis-imp-2
   to a formula of the form ... dis ....
   */
  def simp_dis(simp_f : () => Tlrule[Tlseq,Tlseq]) = simp_node(prop_dis_lem, simp_f, simpn_dis)
  /* simp_imp tries to apply the rules
   -- prop-imp-lem
   -- prop-imp-true
   -- prop-imp-false
   -- prop-imp-not-1
   -- prop-imp-not-2
   -- prop-imp-connot-1
   -- prop-imp-imp-2
   to a formula of the form ... -> ....
   */
  def simp_imp(simp_f : () => Tlrule[Tlseq,Tlseq]) = simp_node(prop_imp_lem, simp_f, simpn_imp)

  /**
   * Function-level counterparts of simp_not to simp_imp, pairing each connective's lem descent
   * with its simpn_*_fun node rules.
   */
  def simp_not_fun(simp_fun : () => Tlstate[Tlseq] => Tlstate[Tlseq]) = simp_node_fun(prop_not_lem_fun, simp_fun, simpn_not_fun)
  def simp_con_fun(simp_fun : () => Tlstate[Tlseq] => Tlstate[Tlseq]) = simp_node_fun(prop_con_lem_fun, simp_fun, simpn_con_fun)
  def simp_dis_fun(simp_fun : () => Tlstate[Tlseq] => Tlstate[Tlseq]) = simp_node_fun(prop_dis_lem_fun, simp_fun, simpn_dis_fun)
  def simp_imp_fun(simp_fun : () => Tlstate[Tlseq] => Tlstate[Tlseq]) = simp_node_fun(prop_imp_lem_fun, simp_fun, simpn_imp_fun)

  /* simplifying a propostitional formula is either
   -- testing for axiom: prop-ax
   -- applying noral forms for not, con, dis, imp on it
   prop-simp will try all of these possibilities in the order not, con, dis, imp
   */
  def simp_prop(simp_f : () => Tlrule[Tlseq,Tlseq]) =
    // The axiom test prop_ax runs first; only if it does not apply are the four connective
    // simplifiers tried, in the order not, con, dis, imp.
    r_or2(prop_ax, r_or(List(simp_not(simp_f), simp_con(simp_f), simp_dis(simp_f), simp_imp(simp_f))))
  def simp_prop_fun(simp_fun : () => Tlstate[Tlseq] => Tlstate[Tlseq]) =
    // Each connective simplifier is tagged with its connective's hash value, which hrfun_or
    // receives along with the function.
    rfun_or2(prop_ax_fun, hrfun_or(List((Hashval.hashval_not, simp_not_fun(simp_fun)),
      (Hashval.hashval_con, simp_con_fun(simp_fun)),
      (Hashval.hashval_dis, simp_dis_fun(simp_fun)),
      (Hashval.hashval_imp, simp_imp_fun(simp_fun)))))
  def prop_simplify_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // Ties the recursion: the simplifier handed down for subformulas is prop_simplify_fun itself,
    // so subformulas at every depth are simplified before their parent's node rules run.
    simp_prop_fun(() => prop_simplify_fun _)(x0)
  /**
   * Rule-object wrapper of prop_simplify_fun, named "prop simplify", with no connective hash.
   */
  val prop_simplify = rulefun_to_rule(Hashval.hashval_none, "prop simplify", prop_simplify_fun)

  /**
   * The four conjunction normalisations with true or false on either side; prop_con_norm_funs
   * lists their function forms in the same order.
   */
  val prop_con_norms = List(prop_con_true_1, prop_con_true_2, prop_con_false_1, prop_con_false_2)
  val prop_con_norm_funs = List(prop_con_true_1_fun _, prop_con_true_2_fun _,
    prop_con_false_1_fun _, prop_con_false_2_fun _)

  private val parsedvalue_prop_dis_ass = parse_patexpr("($Phi1 or $Phi2) or $Psi <-> $Phi1 or $Phi2 or $Psi")
  /**
   * Pattern lemma that reassociates a left-nested disjunction, e.g. (a or b) or c becomes a or b
   * or c.
   */
  val prop_dis_ass0 = primr_mlem("dis ass", parsedvalue_prop_dis_ass)
  /**
   * Same wrapping as every lemma rule in this object: the test function runs as soon as the rule
   * is applied, so a failed match throws before any alternative is listed, while the application
   * waits in a thunk until that alternative is chosen.
   */
  val prop_dis_ass = new Tlrule(prop_dis_ass0.primr_hash,
    prop_dis_ass0.primr_name, {(state: Tlstate[Tlseq]) =>
      val rulearg = prop_dis_ass0.primr_testfunc(state)
      List((prop_dis_ass0.primr_name, () => prop_dis_ass0.primr_appfunc(state, rulearg)))})
  /**
   * Function form: runs the test, then applies at once.
   */
  def prop_dis_ass_fun(state : Tlstate[Tlseq]) =
  { val rulearg = prop_dis_ass0.primr_testfunc(state)
  prop_dis_ass0.primr_appfunc(state, rulearg) }

  /**
   * Disjunction normalisations for prop_dis_norm_fun; the last entry reassociates rather than
   * removing a constant.
   */
  val prop_dis_norms = List(prop_dis_false_1, prop_dis_false_2,
    prop_dis_true_1, prop_dis_true_2, prop_dis_ass)
  val prop_dis_norm_funs = List(prop_dis_false_1_fun _, prop_dis_false_2_fun _,
    prop_dis_true_1_fun _, prop_dis_true_2_fun _, prop_dis_ass_fun _)

  def prop_dis_norm_fun(x0 : Tlstate[Tlseq]) =
    // Applies only to disjunctions, trying the entries of prop_dis_norm_funs.
    rfun_or_testexpr(_.disp, prop_dis_norm_funs)(x0)
  val prop_dis_norm = rulefun_to_rule(Hashval.hashval_dis, "prop dis norm", prop_dis_norm_fun)

  private val parsedvalue_prop_eqv_true_1 = parse_patexpr("(true <-> $psi)  <-> $psi")
  /**
   * Drops true as the left operand of an equivalence, e.g. (true <-> p) becomes p; the next three
   * lemmas handle true on the right and false on either side, where false yields the negation of
   * the other operand.
   */
  val prop_eqv_true_10 = primr_mlem("eqv true 1", parsedvalue_prop_eqv_true_1)
  val prop_eqv_true_1 = new Tlrule(prop_eqv_true_10.primr_hash,
    prop_eqv_true_10.primr_name, {(state: Tlstate[Tlseq]) =>
      val rulearg = prop_eqv_true_10.primr_testfunc(state)
      List((prop_eqv_true_10.primr_name, () => prop_eqv_true_10.primr_appfunc(state, rulearg)))})
  def prop_eqv_true_1_fun(state : Tlstate[Tlseq]) =
  { val rulearg = prop_eqv_true_10.primr_testfunc(state)
  prop_eqv_true_10.primr_appfunc(state, rulearg) }

  private val parsedvalue_prop_eqv_true_2 = parse_patexpr("($phi <-> true)  <-> $phi")
  val prop_eqv_true_20 = primr_mlem("eqv true 2", parsedvalue_prop_eqv_true_2)
  val prop_eqv_true_2 = new Tlrule(prop_eqv_true_20.primr_hash,
    prop_eqv_true_20.primr_name, {(state: Tlstate[Tlseq]) =>
      val rulearg = prop_eqv_true_20.primr_testfunc(state)
      List((prop_eqv_true_20.primr_name, () => prop_eqv_true_20.primr_appfunc(state, rulearg)))})
  def prop_eqv_true_2_fun(state : Tlstate[Tlseq]) =
  { val rulearg = prop_eqv_true_20.primr_testfunc(state)
  prop_eqv_true_20.primr_appfunc(state, rulearg) }

  private val parsedvalue_prop_eqv_false_1 = parse_patexpr("(false <-> $psi) <-> not $psi")
  val prop_eqv_false_10 = primr_mlem("eqv false 1", parsedvalue_prop_eqv_false_1)
  val prop_eqv_false_1 = new Tlrule(prop_eqv_false_10.primr_hash,
    prop_eqv_false_10.primr_name, {(state: Tlstate[Tlseq]) =>
      val rulearg = prop_eqv_false_10.primr_testfunc(state)
      List((prop_eqv_false_10.primr_name, () => prop_eqv_false_10.primr_appfunc(state, rulearg)))})
  def prop_eqv_false_1_fun(state : Tlstate[Tlseq]) =
  { val rulearg = prop_eqv_false_10.primr_testfunc(state)
  prop_eqv_false_10.primr_appfunc(state, rulearg) }

  private val parsedvalue_prop_eqv_false_2 = parse_patexpr("($phi <-> false) <-> not $phi")
  val prop_eqv_false_20 = primr_mlem("eqv false 2", parsedvalue_prop_eqv_false_2)
  val prop_eqv_false_2 = new Tlrule(prop_eqv_false_20.primr_hash,
    prop_eqv_false_20.primr_name, {(state: Tlstate[Tlseq]) =>
      val rulearg = prop_eqv_false_20.primr_testfunc(state)
      List((prop_eqv_false_20.primr_name, () => prop_eqv_false_20.primr_appfunc(state, rulearg)))})
  def prop_eqv_false_2_fun(state : Tlstate[Tlseq]) =
  { val rulearg = prop_eqv_false_20.primr_testfunc(state)
  prop_eqv_false_20.primr_appfunc(state, rulearg) }

  private val parsedvalue_prop_contract_dis_con = parse_patexpr("$Phi and $Psi1 or $Phi and $Psi2 <-> $Phi and ($Psi1 or $Psi2)")
  /**
   * Factors a common left conjunct out of a disjunction, e.g. (a and b) or (a and c) becomes a and
   * (b or c); the lemma is wrapped by primr_weakenp.
   */
  val prop_contract_dis_con0 = primr_weakenp(primr_mlem("contract dis con",
    parsedvalue_prop_contract_dis_con))
  val prop_contract_dis_con = new Tlrule(prop_contract_dis_con0.primr_hash,
    prop_contract_dis_con0.primr_name, {(state: Tlstate[Tlseq]) =>
      val rulearg = prop_contract_dis_con0.primr_testfunc(state)
      List((prop_contract_dis_con0.primr_name, () => prop_contract_dis_con0.primr_appfunc(state, rulearg)))})
  def prop_contract_dis_con_fun(state : Tlstate[Tlseq]) =
  { val rulearg = prop_contract_dis_con0.primr_testfunc(state)
  prop_contract_dis_con0.primr_appfunc(state, rulearg) }

  /* Splits the conjuncts shared by both sides (phi0s) off the remaining
     conjuncts of each side (phi1s, psi1s). */
  def prop_appf_contract_dis_con(phis : List[Expr], psis : List[Expr],
                                 phi0s : List[Expr]) =
  { val phi1s = detdifference(phis, phi0s)
    // Example: phis [a, b], psis [a, c] and phi0s [a] give phi1s [b], psi1s [c] and the result (a,
    // (b, c)), which fills $Phi0, $Phi1 and $Psi1 of the general lemma.
    val psi1s = detdifference(psis, phi0s)
    val phi0 = mk_conjunction(phi0s)
    val phi1 = mk_conjunction(phi1s)
    val psi1 = mk_conjunction(psi1s)
    (phi0, (phi1, psi1))
  }
  def prop_tstf_contract_dis_con(in : Tlseq) =
  { val phi = in.tlseq_env
    val psi = in.tlseq_expr
    val phis = phi.split_conjunction
    val psis = psi.split_conjunction
    val phi0s = detintersection(phis, psis)
    if (phi0s.isEmpty) throw fail
    () => prop_appf_contract_dis_con(phis, psis, phi0s)
  }

  private val parsedvalue_prop_contract_dis_con_gen = parse_patexpr("$Phi or $Psi <-> $Phi0 and ($Phi1 or $Psi1)")
  /**
   * General form: mksparam matches $Phi and $Psi, runs prop_tstf_contract_dis_con, and binds its
   * result to $Phi0 and the pair $Phi1, $Psi1, so every shared conjunct is factored out at once,
   * wherever it sits in either conjunction.
   */
  val prop_contract_dis_con_gen0 = primr_weakenp(primr_pmlem("contract dis con gen",
    parsedvalue_prop_contract_dis_con_gen,
    mksparam(PatTlseq(bigphimv, bigpsimv),
      (bigphi0mv, PatPair(bigphi1mv, bigpsi1mv)),
      prop_tstf_contract_dis_con)))
  val prop_contract_dis_con_gen = new Tlrule(prop_contract_dis_con_gen0.primr_hash,
    prop_contract_dis_con_gen0.primr_name, {(state: Tlstate[Tlseq]) =>
      val rulearg = prop_contract_dis_con_gen0.primr_testfunc(state)
      List((prop_contract_dis_con_gen0.primr_name, () => prop_contract_dis_con_gen0.primr_appfunc(state, rulearg)))})
  def prop_contract_dis_con_gen_fun(state : Tlstate[Tlseq]) =
  { val rulearg = prop_contract_dis_con_gen0.primr_testfunc(state)
  prop_contract_dis_con_gen0.primr_appfunc(state, rulearg) }

  def remove_if_not_con(fct : Expr => Boolean, phi : Expr) : List[Expr] =
    // Flattens nested conjunctions and keeps only the leaves accepted by fct; a conjunction node
    // itself is never tested. E.g. a and (b and c), with fct accepting b and c, gives [b, c].
    if (phi.conp) remove_if_not_con(fct, phi.fma1) ::: remove_if_not_con(fct, phi.fma2)
    else if (fct(phi)) List(phi) else Nil

  def assoc_eqs_add[A](asseqs : List[List[A]], taus : List[A]) : List[List[A]] =
    // An empty class list gets taus as its only class. Classes disjoint from taus are kept and the
    // search goes on. The first class sharing a term absorbs taus, and later classes are kept
    // without further merging. E.g. [[x, 3]] plus [y, x] gives one class holding x, 3 and y.
    if(asseqs.isEmpty) List(taus)
    else if(disjoint(taus, asseqs.head)) asseqs.head :: assoc_eqs_add(asseqs.tail, taus)
    else detunion(taus, asseqs.head) :: asseqs.tail //asseqs.head is removed!

  def prop_insert_constant_eqs(tau : Expr, env : Expr) = {
    // tau itself must satisfy plfmap, else the insertion fails.
    val plfmap = tau.plfmap
    if(!plfmap) throw fail
    // Collects env conjuncts that are equations and satisfy plfmap; each contributes its two sides
    // as one group, and the groups are merged into classes of terms known to be equal.
    val eqs = remove_if_not_con((phi : Expr) => phi.eqp && phi.plfmap, env)
    val asseqs = eqs.foldLeft(List[List[Expr]]())((asseqs, eq) => assoc_eqs_add(asseqs, List(eq.term1, eq.term2)))
    // Within a class, terms without free variables are constants; the rest split into terms that
    // are not statxovp and have no flexiblep free variable, and all others. A class without a
    // constant yields nothing; otherwise each non-constant is paired with the first constant, e.g.
    // class x, 3, y gives (x, 3) and (y, 3).
    val eqs1 = FlatMap((taus : List[Expr]) => {
      val tausandvs = taus.map(t => (t, t.free))
      val res0 = tausandvs.partition((tauandvs) => tauandvs._2.isEmpty)
      val consts = fsts(res0._1)
      val res1 = res0._2.partition((tauandvs) => !tauandvs._1.statxovp && !tauandvs._2.exists(_.flexiblep))
      val stats = fsts(res1._1)
      val dyns = fsts(res1._2)
      if(consts.isEmpty) List()
      else (stats:::dyns).map((t) => (t,consts.head))
    }, asseqs)
    if(eqs1.isEmpty)
      throw fail
    else {
      // Substitutes the pairs in turn with subst_term_not_in_prog, so each step sees the earlier
      // substitutions, and gathers the simplifier rules each step reports.
      val res2 = eqs1.foldLeft((tau, List[Csimprule]()))((res2, eq) => {
        val res3 = res2._1.subst_term_not_in_prog(eq._1, eq._2, null_acilist)
        (res3._1, detunion(res3._2, res2._2))})
      // Fails when no substitution changed tau, so a caller looping on this step stops at a fixed
      // point.
      if(tau == res2._1) throw fail
      else (res2._1, res2._2)
    }
  }

  def prop_simplify_with_simplifier(xpr : Expr, envseq : Seq, devinfo : Systeminfo) = {
    // Simplifies xpr against the given sequent; an unchanged result counts as failure.
    val res = envseq.simplify_expr_simple(xpr, devinfo)
    if(xpr == res.sffma) throw fail else (res.sffma, res.sfusedrules)
  }

  def prop_simplify_with_insert_constant_eqs_h(xpr : Expr, env : Expr, envseq : Seq, devinfo : Systeminfo) : (Expr,List[Csimprule]) = {
    // The simplifier step must change the formula, or this throws. After it, constant insertion
    // and a further recursive round are each optional. The result of the last successful step is
    // returned with the union of all rules used, and recursion ends once a simplifier or insertion
    // step leaves the formula unchanged.
    val (xpr0, used) = prop_simplify_with_simplifier(xpr, envseq, devinfo)
    orl({
      val (xpr1, insUsed) = prop_insert_constant_eqs(xpr0, env)
      val used1 = detunion(used, insUsed)
      orl({
        val (xpr2, recUsed) = prop_simplify_with_insert_constant_eqs_h(xpr1, env, envseq, devinfo)
        (xpr2, detunion(used1, recUsed))
      }, (xpr1, used1))}, (xpr0, used))
  }

  def prop_ins_eq_tst(state : Tlstate[Tlseq]) : () => Tlstate[Tlseq] = {
    // The substitution is computed here, so the rule fails at test time when no constant applies;
    // the returned thunk only installs the new expression and records the used rules.
    val in = state.st_obj
    val env = in.tlseq_env
    val tau = in.tlseq_expr
    val (tau0, used) = prop_insert_constant_eqs(tau, env)
    () => (st_add_useds(used, state.setSt_obj(Tlseq(env, tau0))))
  }
  def prop_ins_eq_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    // Same as prop_ins_eq_tst, but applies immediately.
    val in = state.st_obj
    val env = in.tlseq_env
    val tau = in.tlseq_expr
    val (tau0, used) = prop_insert_constant_eqs(tau, env)
    (st_add_useds(used, state.setSt_obj(Tlseq(env, tau0))))
  }
  val prop_ins_eq = r_mk_state("ins eq", prop_ins_eq_tst _)

  def prop_simplifier_tst(state : Tlstate[Tlseq]) : () => Tlstate[Tlseq] = {
    // The environment's conjuncts become the antecedent of a sequent with an empty succedent, and
    // tau is simplified under it with the current system info; an unchanged tau throws fail.
    val in = state.st_obj
    val env = in.tlseq_env
    val tau = in.tlseq_expr
    val envseq = mkseq(env.split_conjunction, Nil)
    val res = envseq.simplify_expr_simple(tau, state.st_devinfo.devinfosysinfo)
    val tau0 = res.sffma
    val used = res.sfusedrules
    if(tau == tau0) throw fail else () => st_add_useds(used, state.setSt_obj(Tlseq(env, tau0)))
  }
  def prop_simplifier_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    // Immediate-application twin of prop_simplifier_tst.
    val in = state.st_obj
    val env = in.tlseq_env
    val tau = in.tlseq_expr
    val envseq = mkseq(env.split_conjunction, Nil)
    val res = envseq.simplify_expr_simple(tau, state.st_devinfo.devinfosysinfo)
    val tau0 = res.sffma
    val used = res.sfusedrules
    if(tau == tau0) throw fail else st_add_useds(used, state.setSt_obj(Tlseq(env, tau0)))
  }
  val prop_simplifier = r_mk_state("simplifier", prop_simplifier_tst _)

  def prop_simplifier_ext_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    // alternates simplifier and insertion of constant equations as long as they apply
    def ruf : Tlstate[Tlseq] => Tlstate[Tlseq] = rfun_post2(prop_simplifier_fun,
      rfun_post_lazy(prop_ins_eq_fun, () => ruf))

    // Tries constant insertion first, then ruf. ruf runs the simplifier, then another insertion
    // followed by ruf again; the () => ruf thunk defers the recursive reference until the
    // preceding steps have run.
    rfun_try2(prop_ins_eq_fun, ruf)(x0)
  }
  val prop_simplifier_ext = rulefun_to_rule(Hashval.hashval_none, "prop simplifier ext", prop_simplifier_ext_fun)


  def prop_show_environment_app(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    // Reports the goal formula, the weaken and dnf flags, the current argument and the local
    // environment, in that order, through print_info_anyfail; the format string uses ~A for each
    // value and ~% for line breaks.
    val in = state.st_obj
    val env = in.tlseq_env
    val phi = in.tlseq_expr
    print_info_anyfail("Environment formulas",
      lformat("Current goal: ~2%~A~2%~\n"+
        "                    Current 'weaken?' flag: ~A~%~\n"+
        "                                Current 'dnf?' flag: ~A~3%~\n"+
        "                                Current argument: ~2%~A~3%~\n"+
        "                                Current local environment:~2%~A", phi, state.st_weakenp, state.st_dnfp,
        state.st_thearg, env))
  }
  val prop_show_environment = r_mk_state_app("show environment", prop_show_environment_app)

  /************************Normalformen fuer Aussagenlogik*******************************/

  private val parsedvalue_prop_norm_not_dis = parse_patexpr("not ($Phi1 or $Phi2) <-> not $Phi1 and not $Phi2")
  /**
   * Pushes negation into a disjunction: not (a or b) becomes not a and not b; likewise
   * prop_norm_not_imp0 turns not (a -> b) into a and not b.
   */
  val prop_norm_not_dis0 = primr_mlem("not dis", parsedvalue_prop_norm_not_dis)
  private val parsedvalue_prop_norm_not_imp = parse_patexpr("not ($Psi1 -> $Psi2) <-> $Psi1 and not $Psi2")
  val prop_norm_not_imp0 = primr_mlem("not imp", parsedvalue_prop_norm_not_imp)

  val prop_norm_not_dis = new Tlrule(prop_norm_not_dis0.primr_hash,
    prop_norm_not_dis0.primr_name, {(state: Tlstate[Tlseq]) =>
      val rulearg = prop_norm_not_dis0.primr_testfunc(state)
      List((prop_norm_not_dis0.primr_name, () => prop_norm_not_dis0.primr_appfunc(state, rulearg)))})
  def prop_norm_not_dis_fun(state : Tlstate[Tlseq]) =
  { val rulearg = prop_norm_not_dis0.primr_testfunc(state)
  prop_norm_not_dis0.primr_appfunc(state, rulearg) }

  val prop_norm_not_imp = new Tlrule(prop_norm_not_imp0.primr_hash,
    prop_norm_not_imp0.primr_name, {(state: Tlstate[Tlseq]) =>
      val rulearg = prop_norm_not_imp0.primr_testfunc(state)
      List((prop_norm_not_imp0.primr_name, () => prop_norm_not_imp0.primr_appfunc(state, rulearg)))})
  def prop_norm_not_imp_fun(state : Tlstate[Tlseq]) =
  { val rulearg = prop_norm_not_imp0.primr_testfunc(state)
  prop_norm_not_imp0.primr_appfunc(state, rulearg) }

  def prop_norm_cnf_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    // Applies only to negations: removes a double negation, or pushes the negation into a
    // disjunction or an implication, which yields a conjunction in both cases.
    rfun_or_testexpr(_.negp,
      List(prop_not_not_fun, prop_norm_not_dis_fun, prop_norm_not_imp_fun))(x0)
  val prop_norm_cnf =
    r_or_testexpr(_.negp, List(prop_not_not, prop_norm_not_dis, prop_norm_not_imp))

  def prop_normalize_cnf_fun(x0 : Tlstate[Tlseq]) =
    // Traverses the formula pre-order with prop_con_traverse_fun, applying the negation
    // normalisations along the way.
    sfun_traverse_pre(prop_con_traverse_fun, prop_norm_cnf_fun)(x0)
  val prop_normalize_cnf =
    // Builds its own traversal rather than calling prop_normalize_cnf_fun; both use the same
    // composition.
    rulefun_to_rule(Hashval.hashval_none, "normalize cnf",
     sfun_traverse_pre(prop_con_traverse_fun, prop_norm_cnf_fun))

  /***********************Vereinfacherungen**********************************************************/

  val prop_simps = List(prop_not_true, prop_not_false, prop_not_not,
    prop_con_true_1, prop_con_true_2, prop_con_false_1, prop_con_false_2,
    prop_dis_true_1, prop_dis_true_2, prop_dis_false_1, prop_dis_false_2, prop_dis_ass,
    prop_imp_true_1, prop_imp_true_2, prop_imp_false_1, prop_imp_false_2,
    prop_eqv_true_1, prop_eqv_true_2, prop_eqv_false_1, prop_eqv_false_2,
    prop_ax)

  /**
   * The same 21 rules as prop_simps, in the same order, each tagged with its connective's hash for
   * hrfun_or; prop_ax gets hashval_none.
   */
  val prop_simp_funs = List[(Hashval, Tlstate[Tlseq] => Tlstate[Tlseq])](
    (Hashval.hashval_not, prop_not_true_fun), (Hashval.hashval_not, prop_not_false_fun), (Hashval.hashval_not, prop_not_not_fun),
    (Hashval.hashval_con, prop_con_true_1_fun),(Hashval.hashval_con, prop_con_true_2_fun), (Hashval.hashval_con, prop_con_false_1_fun), (Hashval.hashval_con, prop_con_false_2_fun),
    (Hashval.hashval_dis, prop_dis_true_1_fun), (Hashval.hashval_dis, prop_dis_true_2_fun), (Hashval.hashval_dis, prop_dis_false_1_fun), (Hashval.hashval_dis, prop_dis_false_2_fun), (Hashval.hashval_dis, prop_dis_ass_fun),
    (Hashval.hashval_imp, prop_imp_true_1_fun), (Hashval.hashval_imp, prop_imp_true_2_fun), (Hashval.hashval_imp, prop_imp_false_1_fun), (Hashval.hashval_imp, prop_imp_false_2_fun),
    (Hashval.hashval_equiv, prop_eqv_true_1_fun), (Hashval.hashval_equiv, prop_eqv_true_2_fun), (Hashval.hashval_equiv, prop_eqv_false_1_fun), (Hashval.hashval_equiv, prop_eqv_false_2_fun),
    (Hashval.hashval_none, prop_ax_fun))
  /**
   * Tries the tagged rules of prop_simp_funs through hrfun_or.
   */
  def prop_simp_fun(x0 : Tlstate[Tlseq]) = hrfun_or(prop_simp_funs)(x0)
  val prop_simp = rulefun_to_rule(Hashval.hashval_none, "prop simp", prop_simp_fun)

  def prop_primmlem_pre(name : String, lem : PatExpr) =
    // Builds a lemma rule with primr_mlem_pre, passing prop_simplifier_fun wrapped in rfun_opt as
    // the extra step; primr_set_name then gives the rule the supplied name.
    primr_set_name(name, primr_mlem_pre(name, lem, rfun_opt(prop_simplifier_fun)))
  def prop_primpmlem_pre[A, B](name : String, lem : PatExpr, param : Paramfun) =
    // Parameterised counterpart built with primr_pmlem_pre and the given Paramfun, with the same
    // rfun_opt simplifier step and naming.
    primr_set_name(name, primr_pmlem_pre(name, lem, param, rfun_opt(prop_simplifier_fun)))
}
