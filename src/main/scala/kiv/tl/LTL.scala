/*
 * Defines the LTL rewrite and lemma rules of the temporal logic prover. Each law is parsed from a
 * pattern string and turned into a primitive by OperatorFct, PropSimp, StrategyFct or Genrule. The
 * primitive is then wrapped in a Tlrule or Strategy whose function returns named options with a
 * deferred application. Lemma strategies step below a temporal operator with prims_downfun, run a
 * given rule there and lift the result back with prims_upfun, either at the top or at a path
 * prefix of an operand. The rules are gathered into exported lists (simplifiers, preprocessing,
 * unwinding, execution, lemmas, live and safe extraction), and most lists have a twin list of
 * plain state functions in the same order under the same hash keys. Vals initialise from top to
 * bottom, so each val must follow every val it reads directly, while the lambdas reach the
 * primitives only when called.
 */
package kiv.tl

import kiv.util._
import kiv.parser._
import kiv.expr._
import kiv.mvmatch.PatPair
import kiv.signature.GlobalSig
import kiv.signature.MVentry
import scala.collection.mutable.HashMap
import kiv.util.{Basicfuns, Hashval}
import kiv.tl.Genrule.r_make
import kiv.util.Basicfuns.fail
import kiv.util.Primitive
import kiv.tl.Genrule.{r_set_name, rfun_cnfp, rfun_dnfp}
import kiv.tl.OperatorFct.{r_or, r_or1, rfun_seq2}
import kiv.tl.Prop.prop_ite_posneg_fun

object LTL {

  //-----------------------------------------------------------------------------------
  // Rules and lemma strategies for the temporal operators of LTL
  //-----------------------------------------------------------------------------------
val parsedvalue_ltl_wnx_lem = Parse.parse_patexpr("\\W ($Phi1 -> $Phi2) -> (\\W $Phi1 -> \\W $Phi2)")
/**
 * StrategyFct.prims_lem turns the implication into the primitive whose prims_downfun and
 * prims_upfun are used by anonfunLtlWnxLem1 and by anonfunLtlLemFuns1.
 */
val ltl_wnx_lem0 = StrategyFct.prims_lem("wnx lem", parsedvalue_ltl_wnx_lem)
/**
 * The strategy is keyed by Hashval.hashval_wnx. Given any rule, anonfunLtlWnxLem1 returns that
 * rule lifted under the weak next.
 */
val ltl_wnx_lem : Strategy[Tlseq,Tlseq]  = new Strategy(Hashval.hashval_wnx, rule => anonfunLtlWnxLem1(rule))
/**
 * The same lemma applied at path List(0), the first operand, through StrategyFct.s_path_prefix. It
 * is the wnx entry of ltl_ctxtlems.
 */
val ltl_wnx_ctxtlem = StrategyFct.s_path_prefix(List(0), ltl_wnx_lem)
/**
 * Primitive form of the path-prefixed lemma. anonfunLtlCtxtlemFuns1 hands it to
 * StrategyFct.prims_apply.
 */
val ltl_wnx_ctxtprimlem = StrategyFct.prims_path_prefix(List(0), ltl_wnx_lem0)
/**
 * Unwinding shape for the weak next: \W $Phi becomes a four-way disjunction whose first three
 * members are false and whose last is \W $Phi itself. The formula is restated in a fixed shape
 * rather than changed.
 */
val parsedvalue_ltl_wnx = Parse.parse_patexpr("\\W $Phi <-> false or false or false or \\W $Phi")
/**
 * primr_mlem builds a primitive from an equivalence pattern. Its primr_hash and primr_name feed
 * the Tlrule below, and its primr_testfunc and primr_appfunc are called by anonfunLtlWnx1.
 */
val ltl_wnx0 = OperatorFct.primr_mlem("wnx", parsedvalue_ltl_wnx)
/**
 * Every Tlrule in this object is built the same way: hash and name come from the primitive, and
 * the function is a one-option list maker defined further down.
 */
val ltl_wnx : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_wnx0.primr_hash, ltl_wnx0.primr_name, st => anonfunLtlWnx1(st))
/**
 * The wnx safe pattern is an implication, not an equivalence. From the guarded \W formula over $vl
 * and $tau it concludes \W of the quantified guarded formula.
 */
val parsedvalue_ltl_wnx_safe = Parse.parse_patexpr("(all $vl. \\F $tau -> $tau or \\W $phi) -> \\W all $vl. \\F $tau -> $phi")
/**
 * Unlike the other marker rules, the parameter comes from Param.sparam_markerp and names only $vl
 * and $tau, not a formula position.
 */
val ltl_wnx_safe0 = OperatorFct.primr_pmlem("wnx safe", parsedvalue_ltl_wnx_safe, Param.sparam_markerp(GlobalSig.vlmv,GlobalSig.taumv))
val ltl_wnx_safe : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_wnx_safe0.primr_hash, ltl_wnx_safe0.primr_name, st => anonfunLtlWnxSafe1(st))
/**
 * \W true folds to true. This rule and the next two are registered in ltl_simps under hashval_wnx.
 */
val parsedvalue_ltl_wnx_true = Parse.parse_patexpr("\\W true  <-> true")
val ltl_wnx_true0 = OperatorFct.primr_mlem("wnx true", parsedvalue_ltl_wnx_true)
val ltl_wnx_true : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_wnx_true0.primr_hash, ltl_wnx_true0.primr_name, st => anonfunLtlWnxTrue1(st))
/**
 * \W false is rewritten to last, the dual of snx true, which turns \X true into not last.
 */
val parsedvalue_ltl_wnx_false = Parse.parse_patexpr("\\W false <-> last")
val ltl_wnx_false0 = OperatorFct.primr_mlem("wnx false", parsedvalue_ltl_wnx_false)
val ltl_wnx_false : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_wnx_false0.primr_hash, ltl_wnx_false0.primr_name, st => anonfunLtlWnxFalse1(st))
/**
 * Conditional simplification: under the premise last, \W $phi becomes true. The premise is
 * everything before the outer ->.
 */
val parsedvalue_ltl_lst_wnx = Parse.parse_patexpr("last -> (\\W $phi <-> true)")
/**
 * PropSimp.prop_primmlem_pre takes the form premise -> (left <-> right). The same constructor is
 * used for every rule in this object whose pattern starts with a premise.
 */
val ltl_lst_wnx0 = PropSimp.prop_primmlem_pre("last wnx", parsedvalue_ltl_lst_wnx)
val ltl_lst_wnx : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_lst_wnx0.primr_hash, ltl_lst_wnx0.primr_name, st => anonfunLtlLstWnx1(st))
/**
 * The right side wraps \W $Phi in tl-dnf(true, true, ...), and Genrule.r_dnfp lifts the rule two
 * lines down. The cnf twin uses tl-cnf(false, false, ...).
 */
val parsedvalue_ltl_wnx_dnf_new = Parse.parse_patexpr("\\W $Phi <-> tl-dnf(true, true, \\W $Phi)")
val ltl_wnx_dnf_new0 = OperatorFct.primr_mlem("weak next dnf", parsedvalue_ltl_wnx_dnf_new)
val ltl_wnx_dnf_new : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_wnx_dnf_new0.primr_hash, ltl_wnx_dnf_new0.primr_name, st => anonfunLtlWnxDnfNew1(st))
/**
 * The dnf form is what ltl_pres registers as weak next dnf. anonfunLtlPreFuns1 rebuilds it as a
 * function with rfun_dnfp over the bare primitive.
 */
val ltl_wnx_dnf = Genrule.r_dnfp(ltl_wnx_dnf_new)
val parsedvalue_ltl_wnx_cnf_new = Parse.parse_patexpr("\\W $Phi <-> tl-cnf(false, false, \\W $Phi)")
val ltl_wnx_cnf_new0 = OperatorFct.primr_mlem("weak next cnf", parsedvalue_ltl_wnx_cnf_new)
val ltl_wnx_cnf_new : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_wnx_cnf_new0.primr_hash, ltl_wnx_cnf_new0.primr_name, st => anonfunLtlWnxCnfNew1(st))
/**
 * Paired in ltl_pres with anonfunLtlPreFuns2, which applies rfun_cnfp to ltl_wnx_cnf_new0.
 */
val ltl_wnx_cnf = Genrule.r_cnfp(ltl_wnx_cnf_new)
/**
 * The strong next lemma still takes its premise under \W, not \X: \W ($Phi1 -> $Phi2) is what
 * carries \X $Phi1 to \X $Phi2.
 */
val parsedvalue_ltl_snx_lem = Parse.parse_patexpr("\\W ($Phi1 -> $Phi2) -> (\\X $Phi1 -> \\X $Phi2)")
val ltl_snx_lem0 = StrategyFct.prims_lem("snx lem", parsedvalue_ltl_snx_lem)
/**
 * Keyed by hashval_snx. anonfunLtlSnxLem1 lifts the given rule below the strong next.
 */
val ltl_snx_lem : Strategy[Tlseq,Tlseq]  = new Strategy(Hashval.hashval_snx, rule => anonfunLtlSnxLem1(rule))
/**
 * Path List(0) selects the operand of the strong next, as for wnx.
 */
val ltl_snx_ctxtlem = StrategyFct.s_path_prefix(List(0), ltl_snx_lem)
val ltl_snx_ctxtprimlem = StrategyFct.prims_path_prefix(List(0), ltl_snx_lem0)
/**
 * Dual of the wnx shape: \X $Phi becomes a conjunction of three true members and \X $Phi itself.
 */
val parsedvalue_ltl_snx = Parse.parse_patexpr("\\X $Phi <-> true and true and true and \\X $Phi")
val ltl_snx0 = OperatorFct.primr_mlem("snx", parsedvalue_ltl_snx)
val ltl_snx : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_snx0.primr_hash, ltl_snx0.primr_name, st => anonfunLtlSnx1(st))
/**
 * \X true is not last and \X false is false. Both are simplifiers under hashval_snx.
 */
val parsedvalue_ltl_snx_true = Parse.parse_patexpr("\\X true  <-> not last")
val ltl_snx_true0 = OperatorFct.primr_mlem("snx true", parsedvalue_ltl_snx_true)
val ltl_snx_true : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_snx_true0.primr_hash, ltl_snx_true0.primr_name, st => anonfunLtlSnxTrue1(st))
val parsedvalue_ltl_snx_false = Parse.parse_patexpr("\\X false <-> false")
val ltl_snx_false0 = OperatorFct.primr_mlem("snx false", parsedvalue_ltl_snx_false)
val ltl_snx_false : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_snx_false0.primr_hash, ltl_snx_false0.primr_name, st => anonfunLtlSnxFalse1(st))
/**
 * Under premise last, \X $phi becomes false, consistent with \X true <-> not last.
 */
val parsedvalue_ltl_lst_snx = Parse.parse_patexpr("last -> (\\X $phi <-> false)")
val ltl_lst_snx0 = PropSimp.prop_primmlem_pre("last snx", parsedvalue_ltl_lst_snx)
val ltl_lst_snx : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_lst_snx0.primr_hash, ltl_lst_snx0.primr_name, st => anonfunLtlLstSnx1(st))
/**
 * Strong next dnf and cnf mirror the wnx pair, with \X inside tl-dnf and tl-cnf and the same
 * constant arguments.
 */
val parsedvalue_ltl_snx_dnf_new = Parse.parse_patexpr("\\X $Phi <-> tl-dnf(true, true, \\X $Phi)")
val ltl_snx_dnf_new0 = OperatorFct.primr_mlem("strong next dnf", parsedvalue_ltl_snx_dnf_new)
val ltl_snx_dnf_new : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_snx_dnf_new0.primr_hash, ltl_snx_dnf_new0.primr_name, st => anonfunLtlSnxDnfNew1(st))
/**
 * Registered in ltl_pres as strong next dnf. anonfunLtlPreFuns3 is its function twin.
 */
val ltl_snx_dnf = Genrule.r_dnfp(ltl_snx_dnf_new)
val parsedvalue_ltl_snx_cnf_new = Parse.parse_patexpr("\\X $Phi <-> tl-cnf(false, false, \\X $Phi)")
val ltl_snx_cnf_new0 = OperatorFct.primr_mlem("strong next cnf", parsedvalue_ltl_snx_cnf_new)
val ltl_snx_cnf_new : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_snx_cnf_new0.primr_hash, ltl_snx_cnf_new0.primr_name, st => anonfunLtlSnxCnfNew1(st))
/**
 * Registered in ltl_pres as strong next cnf. anonfunLtlPreFuns4 is its function twin.
 */
val ltl_snx_cnf = Genrule.r_cnfp(ltl_snx_cnf_new)
/**
 * \G ($phi -> $psi) is restated in the :: form with $phi first. The first branch holds $psi and a
 * \W \G step, the second only the \W \G step.
 */
val parsedvalue_ltl_lt_ite_1 = Parse.parse_patexpr("""    \G ($phi -> $psi)
             <-> ($phi :: $psi and \W \G ($phi -> $psi); \W \G ($phi -> $psi))""")
/**
 * Param.sparam_cnd(phimv) supplies the parameter for $phi, the same construction ltl_untl_cnd uses
 * for $psi.
 */
val ltl_lt_ite_10 = OperatorFct.primr_pmlem("lt ite 1", parsedvalue_ltl_lt_ite_1, Param.sparam_cnd(GlobalSig.phimv))
val ltl_lt_ite_1 : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_lt_ite_10.primr_hash, ltl_lt_ite_10.primr_name, st => anonfunLtlLtIte11(st))
/**
 * OperatorFct.r_seq2 runs lt ite 1 and then Prop.prop_ite_posneg on its result, under the one name
 * lt posneg. The other posneg rules are built the same way.
 */
val ltl_lt_posneg = Genrule.r_set_name("lt posneg", OperatorFct.r_seq2(ltl_lt_ite_1,Prop.prop_ite_posneg))
/**
 * \G \F $phi unwinds into two cases: $phi at the last step, or \X \G \F $phi. When last is false
 * the first disjunct is false, which leaves the case ltl_alwev_not_last states directly.
 */
val parsedvalue_ltl_alwev = Parse.parse_patexpr("\\G \\F $phi <-> $phi and last or \\X \\G \\F $phi")
val ltl_alwev0 = OperatorFct.primr_mlem("alw ev", parsedvalue_ltl_alwev)
val ltl_alwev : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_alwev0.primr_hash, ltl_alwev0.primr_name, st => anonfunLtlAlwev1(st))
/**
 * The :: form of the same law: on $phi the step is \W \G \F $phi, otherwise \X \G \F $phi.
 */
val parsedvalue_ltl_alwev_ite = Parse.parse_patexpr("""\G \F $phi <-> ($phi :: \W \G \F $phi; \X \G \F $phi)""")
val ltl_alwev_ite0 = OperatorFct.primr_mlem("alw ev ite", parsedvalue_ltl_alwev_ite)
val ltl_alwev_ite : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_alwev_ite0.primr_hash, ltl_alwev_ite0.primr_name, st => anonfunLtlAlwevIte1(st))
/**
 * r_seq2 applies alw ev ite and then prop_ite_posneg, under the name alw ev posneg.
 */
val ltl_alwev_posneg = Genrule.r_set_name("alw ev posneg",OperatorFct.r_seq2(ltl_alwev_ite,Prop.prop_ite_posneg))
/**
 * Premise not last lets \G \F $phi step directly to \X \G \F $phi.
 */
val parsedvalue_ltl_alwev_not_last = Parse.parse_patexpr("not last -> (\\G \\F $phi <-> \\X \\G \\F $phi)")
val ltl_alwev_not_last0 = PropSimp.prop_primmlem_pre("alw ev not last", parsedvalue_ltl_alwev_not_last)
val ltl_alwev_not_last : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_alwev_not_last0.primr_hash, ltl_alwev_not_last0.primr_name, st => anonfunLtlAlwevNotLast1(st))
/**
 * Monotonicity of \G, keyed by hashval_alw. Premise and conclusion both use \G.
 */
val parsedvalue_ltl_alw_lem = Parse.parse_patexpr("\\G ($Phi1 -> $Phi2) -> (\\G $Phi1 -> \\G $Phi2)")
val ltl_alw_lem0 = StrategyFct.prims_lem("alw lem", parsedvalue_ltl_alw_lem)
val ltl_alw_lem : Strategy[Tlseq,Tlseq]  = new Strategy(Hashval.hashval_alw, rule => anonfunLtlAlwLem1(rule))
val ltl_alw_ctxtlem = StrategyFct.s_path_prefix(List(0), ltl_alw_lem)
val ltl_alw_ctxtprimlem = StrategyFct.prims_path_prefix(List(0), ltl_alw_lem0)
/**
 * Standard unwinding of \G into the current step and \W \G $Phi. This primitive also backs
 * ltl_alw_dnf, ltl_alw_cnf and anonfunLtlPreFuns5.
 */
val parsedvalue_ltl_alw = Parse.parse_patexpr("\\G $Phi <-> $Phi and \\W \\G $Phi")
val ltl_alw0 = OperatorFct.primr_mlem("alw", parsedvalue_ltl_alw)
val ltl_alw : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_alw0.primr_hash, ltl_alw0.primr_name, st => anonfunLtlAlw1(st))
/**
 * \G $phi is restated with a quantified $vl and a marker $tau: for every $vl with \F $tau, $phi
 * holds unless ($phi and $tau). $vl and $tau occur only on the right, so the parameter below has
 * to supply them.
 */
val parsedvalue_ltl_alw_safe = Parse.parse_patexpr("\\G $phi <-> all $vl. \\F $tau -> $phi unless ($phi and $tau)")
/**
 * Param.sparam_marker receives the formula position $phi and the metavariables for the quantified
 * variables and the marker.
 */
val ltl_alw_safe0 = OperatorFct.primr_pmlem("alw safe", parsedvalue_ltl_alw_safe, Param.sparam_marker(GlobalSig.phimv,GlobalSig.vlmv,GlobalSig.taumv))
val ltl_alw_safe : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_alw_safe0.primr_hash, ltl_alw_safe0.primr_name, st => anonfunLtlAlwSafe1(st))
/**
 * \G true folds to true and \G false to false. Both are simplifiers under hashval_alw.
 */
val parsedvalue_ltl_alw_true = Parse.parse_patexpr("""\G true     <-> true""")
val ltl_alw_true0 = OperatorFct.primr_mlem("alw true", parsedvalue_ltl_alw_true)
val ltl_alw_true : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_alw_true0.primr_hash, ltl_alw_true0.primr_name, st => anonfunLtlAlwTrue1(st))
val parsedvalue_ltl_alw_false = Parse.parse_patexpr("""\G false    <-> false""")
val ltl_alw_false0 = OperatorFct.primr_mlem("alw false", parsedvalue_ltl_alw_false)
val ltl_alw_false : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_alw_false0.primr_hash, ltl_alw_false0.primr_name, st => anonfunLtlAlwFalse1(st))
/**
 * \G last folds to last.
 */
val parsedvalue_ltl_alw_last = Parse.parse_patexpr("""\G last <-> last""")
val ltl_alw_last0 = OperatorFct.primr_mlem("alw last", parsedvalue_ltl_alw_last)
val ltl_alw_last : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_alw_last0.primr_hash, ltl_alw_last0.primr_name, st => anonfunLtlAlwLast1(st))
/**
 * Idempotence: \G \G $phi folds to \G $phi. ev ev and alw ev alw fold nested operators the same
 * way.
 */
val parsedvalue_ltl_alw_alw = Parse.parse_patexpr("""\G \G $phi            <-> \G $phi""")
val ltl_alw_alw0 = OperatorFct.primr_mlem("alw alw", parsedvalue_ltl_alw_alw)
val ltl_alw_alw : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_alw_alw0.primr_hash, ltl_alw_alw0.primr_name, st => anonfunLtlAlwAlw1(st))
/**
 * \G \F \G $phi loses its outer \G and becomes \F \G $phi.
 */
val parsedvalue_ltl_alw_ev_alw = Parse.parse_patexpr("""\G \F \G $phi         <-> \F \G $phi""")
val ltl_alw_ev_alw0 = OperatorFct.primr_mlem("alw ev alw", parsedvalue_ltl_alw_ev_alw)
val ltl_alw_ev_alw : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_alw_ev_alw0.primr_hash, ltl_alw_ev_alw0.primr_name, st => anonfunLtlAlwEvAlw1(st))
/**
 * \G of an unless is \G of the disjunction of its two arguments, so the binary operator disappears
 * under \G.
 */
val parsedvalue_ltl_alw_unls = Parse.parse_patexpr("""\G ($phi unless $psi) <-> \G ($phi or $psi)""")
val ltl_alw_unls0 = OperatorFct.primr_mlem("alw unless", parsedvalue_ltl_alw_unls)
val ltl_alw_unls : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_alw_unls0.primr_hash, ltl_alw_unls0.primr_name, st => anonfunLtlAlwUnls1(st))
/**
 * \G of a sustains keeps only its second argument: \G ($phi -+-> $psi) becomes \G $psi.
 */
val parsedvalue_ltl_alw_sus = Parse.parse_patexpr("""\G ($phi -+-> $psi) <-> \G $psi""")
val ltl_alw_sus0 = OperatorFct.primr_mlem("alw sustains", parsedvalue_ltl_alw_sus)
val ltl_alw_sus : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_alw_sus0.primr_hash, ltl_alw_sus0.primr_name, st => anonfunLtlAlwSus1(st))
/**
 * \G and \W commute in this rule: \G \W $phi becomes \W \G $phi.
 */
val parsedvalue_ltl_alw_wnx = Parse.parse_patexpr("""\G \W $phi            <-> \W \G $phi""")
val ltl_alw_wnx0 = OperatorFct.primr_mlem("alw wnx", parsedvalue_ltl_alw_wnx)
val ltl_alw_wnx : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_alw_wnx0.primr_hash, ltl_alw_wnx0.primr_name, st => anonfunLtlAlwWnx1(st))
/**
 * Premise not $phi makes \G $phi false, since ltl_alw shows \G $phi includes $phi at the current
 * step.
 */
val parsedvalue_ltl_alw_neg = Parse.parse_patexpr("""not $phi -> (\G $phi <-> false)""")
val ltl_alw_neg0 = PropSimp.prop_primmlem_pre("alw neg", parsedvalue_ltl_alw_neg)
val ltl_alw_neg : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_alw_neg0.primr_hash, ltl_alw_neg0.primr_name, st => anonfunLtlAlwNeg1(st))
/**
 * At the last step \G $phi reduces to $phi.
 */
val parsedvalue_ltl_lst_alw = Parse.parse_patexpr("""last -> (\G $phi <-> $phi)""")
val ltl_lst_alw0 = PropSimp.prop_primmlem_pre("last alw", parsedvalue_ltl_lst_alw)
val ltl_lst_alw : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_lst_alw0.primr_hash, ltl_lst_alw0.primr_name, st => anonfunLtlLstAlw1(st))
/**
 * Negation moves through \G as \F not $phi. Because the matched formula is a negation, the
 * simplifier is registered under hashval_not, not hashval_alw.
 */
val parsedvalue_ltl_not_alw = Parse.parse_patexpr("""not \G $phi <-> \F not $phi""")
/**
 * Param.sparam_tau(phimv) is the parameter form shared by not alw and not alw ev.
 */
val ltl_not_alw0 = OperatorFct.primr_pmlem("not alw", parsedvalue_ltl_not_alw, Param.sparam_tau(GlobalSig.phimv))
val ltl_not_alw : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_not_alw0.primr_hash, ltl_not_alw0.primr_name, st => anonfunLtlNotAlw1(st))
/**
 * not \G \F $phi becomes \F \G not $phi, also under hashval_not.
 */
val parsedvalue_ltl_not_alw_ev = Parse.parse_patexpr("""not \G \F $phi <-> \F \G not $phi""")
val ltl_not_alw_ev0 = OperatorFct.primr_pmlem("not alw ev", parsedvalue_ltl_not_alw_ev, Param.sparam_tau(GlobalSig.phimv))
val ltl_not_alw_ev : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_not_alw_ev0.primr_hash, ltl_not_alw_ev0.primr_name, st => anonfunLtlNotAlwEv1(st))
/**
 * Both unwinding variants reuse ltl_alw and carry the same name unwind always. ltl_pres uses the
 * dnf one; ltl_complex_case and ltl_unws use the cnf one.
 */
val ltl_alw_dnf = Genrule.r_set_name("unwind always", Genrule.r_dnfp(ltl_alw))
val ltl_alw_cnf = Genrule.r_set_name("unwind always", Genrule.r_cnfp(ltl_alw))
/**
 * Premise $phi lets \G $phi skip the current step, so only \W \G $phi remains. ltl_execs uses it
 * through Genrule.r_cnfp.
 */
val parsedvalue_ltl_alw_pos = Parse.parse_patexpr("$phi -> (\\G $phi <-> \\W \\G $phi)")
val ltl_alw_pos0 = PropSimp.prop_primmlem_pre("always pos", parsedvalue_ltl_alw_pos)
val ltl_alw_pos : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_alw_pos0.primr_hash, ltl_alw_pos0.primr_name, st => anonfunLtlAlwPos1(st))
/**
 * Monotonicity of \F under a \G implication, keyed by hashval_ev. ltl_ev_lem_fun and
 * ltl_ev_ctxtlem_fun are its plain function forms.
 */
val parsedvalue_ltl_ev_lem = Parse.parse_patexpr("\\G ($Phi1 -> $Phi2) -> (\\F $Phi1 -> \\F $Phi2)")
val ltl_ev_lem0 = StrategyFct.prims_lem("ev lem", parsedvalue_ltl_ev_lem)
val ltl_ev_lem : Strategy[Tlseq,Tlseq]  = new Strategy(Hashval.hashval_ev, rule => anonfunLtlEvLem1(rule))
val ltl_ev_ctxtlem = StrategyFct.s_path_prefix(List(0), ltl_ev_lem)
val ltl_ev_ctxtprimlem = StrategyFct.prims_path_prefix(List(0), ltl_ev_lem0)
/**
 * \F unwinds into now or \X \F. It is the dual of ltl_alw, with or and strong next in place of and
 * and weak next.
 */
val parsedvalue_ltl_ev = Parse.parse_patexpr("\\F $Phi <-> $Phi or \\X \\F $Phi")
val ltl_ev0 = OperatorFct.primr_mlem("ev", parsedvalue_ltl_ev)
val ltl_ev : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_ev0.primr_hash, ltl_ev0.primr_name, st => anonfunLtlEv1(st))
/**
 * Liveness form: \F $phi becomes an existential over $vl with \F $tau and (not $tau) until $phi.
 * $vl and $tau are supplied by sparam_marker, as in alw safe.
 */
val parsedvalue_ltl_ev_live = Parse.parse_patexpr("\\F $phi <-> ex $vl. \\F $tau and (not $tau) until $phi")
val ltl_ev_live0 = OperatorFct.primr_pmlem("ev live", parsedvalue_ltl_ev_live, Param.sparam_marker(GlobalSig.phimv,GlobalSig.vlmv,GlobalSig.taumv))
val ltl_ev_live : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_ev_live0.primr_hash, ltl_ev_live0.primr_name, st => anonfunLtlEvLive1(st))
/**
 * \F true folds to true and \F false to false.
 */
val parsedvalue_ltl_ev_true = Parse.parse_patexpr("\\F true  <-> true")
val ltl_ev_true0 = OperatorFct.primr_mlem("ev true", parsedvalue_ltl_ev_true)
val ltl_ev_true : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_ev_true0.primr_hash, ltl_ev_true0.primr_name, st => anonfunLtlEvTrue1(st))
val parsedvalue_ltl_ev_false = Parse.parse_patexpr("\\F false <-> false")
val ltl_ev_false0 = OperatorFct.primr_mlem("ev false", parsedvalue_ltl_ev_false)
val ltl_ev_false : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_ev_false0.primr_hash, ltl_ev_false0.primr_name, st => anonfunLtlEvFalse1(st))
/**
 * \F \F $phi folds to \F $phi.
 */
val parsedvalue_ltl_ev_ev = Parse.parse_patexpr("\\F \\F $phi <-> \\F $phi")
val ltl_ev_ev0 = OperatorFct.primr_mlem("ev ev", parsedvalue_ltl_ev_ev)
val ltl_ev_ev : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_ev_ev0.primr_hash, ltl_ev_ev0.primr_name, st => anonfunLtlEvEv1(st))
/**
 * \F and \X commute: \F \X $phi becomes \X \F $phi.
 */
val parsedvalue_ltl_ev_snx = Parse.parse_patexpr("\\F \\X $phi <-> \\X \\F $phi")
val ltl_ev_snx0 = OperatorFct.primr_mlem("ev snx", parsedvalue_ltl_ev_snx)
val ltl_ev_snx : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_ev_snx0.primr_hash, ltl_ev_snx0.primr_name, st => anonfunLtlEvSnx1(st))
/**
 * Premise $phi makes \F $phi true at once.
 */
val parsedvalue_ltl_ev_pos = Parse.parse_patexpr("""    $phi -> (\F $phi <-> true)""")
val ltl_ev_pos0 = PropSimp.prop_primmlem_pre("ev pos", parsedvalue_ltl_ev_pos)
val ltl_ev_pos : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_ev_pos0.primr_hash, ltl_ev_pos0.primr_name, st => anonfunLtlEvPos1(st))
/**
 * At the last step \F $phi is just $phi.
 */
val parsedvalue_ltl_lst_ev = Parse.parse_patexpr("""last -> (\F $phi <-> $phi)""")
val ltl_lst_ev0 = PropSimp.prop_primmlem_pre("last ev", parsedvalue_ltl_lst_ev)
val ltl_lst_ev : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_lst_ev0.primr_hash, ltl_lst_ev0.primr_name, st => anonfunLtlLstEv1(st))
/**
 * Both variants reuse ltl_ev under the name unwind eventually. The dnf one is in ltl_complex_case
 * and ltl_unws; the cnf one is in ltl_pres.
 */
val ltl_ev_dnf = Genrule.r_set_name("unwind eventually", Genrule.r_dnfp(ltl_ev))
val ltl_ev_cnf = Genrule.r_set_name("unwind eventually", Genrule.r_cnfp(ltl_ev))
/**
 * Premise not $phi removes the current step, leaving \X \F $phi. ltl_execs uses it through
 * Genrule.r_dnfp.
 */
val parsedvalue_ltl_ev_neg = Parse.parse_patexpr("not $phi -> (\\F $phi <-> \\X \\F $phi)")
val ltl_ev_neg0 = PropSimp.prop_primmlem_pre("eventually neg", parsedvalue_ltl_ev_neg)
val ltl_ev_neg : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_ev_neg0.primr_hash, ltl_ev_neg0.primr_name, st => anonfunLtlEvNeg1(st))
/**
 * Both weak rules unwind with ltl_ev and post-process the disjunction $Phi or \X \F $Phi with a
 * Prop weakening step, then wrap the result with r_strengthenp. The term rule uses
 * prop_weaken_dis_false_2 and the step rule prop_weaken_dis_false_1.
 */
val ltl_ev_weak_term = Genrule.r_set_name("weak ev term", Genrule.r_strengthenp(OperatorFct.r_post2(ltl_ev, Prop.prop_weaken_dis_false_2)))
val ltl_ev_weak_step = Genrule.r_set_name("weak ev step", Genrule.r_strengthenp(OperatorFct.r_post2(ltl_ev, Prop.prop_weaken_dis_false_1)))
/**
 * until lem 1 works on the left argument at path List(0), until lem 2 on the right argument at
 * List(1). Both are keyed by hashval_until, so the lemma lists hold two until entries.
 */
val parsedvalue_ltl_untl_lem_1 = Parse.parse_patexpr("\\G ($Phi1 -> $Phi2) -> $Phi1 until $Psi -> $Phi2 until $Psi")
val ltl_untl_lem_10 = StrategyFct.prims_lem("until lem 1", parsedvalue_ltl_untl_lem_1)
val ltl_untl_lem_1 : Strategy[Tlseq,Tlseq]  = new Strategy(Hashval.hashval_until, rule => anonfunLtlUntlLem11(rule))
val ltl_untl_ctxtlem_1 = StrategyFct.s_path_prefix(List(0), ltl_untl_lem_1)
val ltl_untl_ctxtprimlem_1 = StrategyFct.prims_path_prefix(List(0), ltl_untl_lem_10)
val parsedvalue_ltl_untl_lem_2 = Parse.parse_patexpr("\\G ($Phi1 -> $Phi2) -> $Psi until $Phi1 -> $Psi until $Phi2")
val ltl_untl_lem_20 = StrategyFct.prims_lem("until lem 2", parsedvalue_ltl_untl_lem_2)
val ltl_untl_lem_2 : Strategy[Tlseq,Tlseq]  = new Strategy(Hashval.hashval_until, rule => anonfunLtlUntlLem21(rule))
/**
 * List(1) selects the second operand, where $Phi1 sits in the until lem 2 pattern.
 */
val ltl_untl_ctxtlem_2 = StrategyFct.s_path_prefix(List(1), ltl_untl_lem_2)
val ltl_untl_ctxtprimlem_2 = StrategyFct.prims_path_prefix(List(1), ltl_untl_lem_20)
/**
 * Until unwinds with strong next: $psi now, or $phi now and \X of the same until.
 */
val parsedvalue_ltl_untl = Parse.parse_patexpr("""$phi until $psi <->    $psi
                                       or $phi and \X ($phi until $psi)""")
val ltl_untl0 = OperatorFct.primr_mlem("until", parsedvalue_ltl_untl)
val ltl_untl : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_untl0.primr_hash, ltl_untl0.primr_name, st => anonfunLtlUntl1(st))
val parsedvalue_ltl_untl_live_phi = Parse.parse_patexpr("$phi until $psi")
/**
 * The right side adds an existential $vl with \F $tau and strengthens the left argument to not
 * $tau and $phi.
 */
val parsedvalue_ltl_untl_live = Parse.parse_patexpr("$phi until $psi <-> ex $vl. \\F $tau and (not $tau and $phi) until $psi")
/**
 * Here the marker's first argument is the parsed pattern $phi until $psi from the previous line
 * rather than a single metavariable.
 */
val ltl_untl_live0 = OperatorFct.primr_pmlem("until live", parsedvalue_ltl_untl_live, Param.sparam_marker(parsedvalue_ltl_untl_live_phi,GlobalSig.vlmv,GlobalSig.taumv))
val ltl_untl_live : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_untl_live0.primr_hash, ltl_untl_live0.primr_name, st => anonfunLtlUntlLive1(st))
/**
 * true until $phi is \F $phi. false until $phi is $phi: by the unwinding in ltl_untl, a false left
 * argument leaves only the $psi disjunct.
 */
val parsedvalue_ltl_untl_true_1 = Parse.parse_patexpr("true until $phi  <-> \\F $phi")
val ltl_untl_true_10 = OperatorFct.primr_mlem("until true 1", parsedvalue_ltl_untl_true_1)
val ltl_untl_true_1 : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_untl_true_10.primr_hash, ltl_untl_true_10.primr_name, st => anonfunLtlUntlTrue11(st))
val parsedvalue_ltl_untl_false_1 = Parse.parse_patexpr("false until $phi <-> $phi")
val ltl_untl_false_10 = OperatorFct.primr_mlem("until false 1", parsedvalue_ltl_untl_false_1)
val ltl_untl_false_1 : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_untl_false_10.primr_hash, ltl_untl_false_10.primr_name, st => anonfunLtlUntlFalse11(st))
/**
 * $phi until true is true; $phi until false is false.
 */
val parsedvalue_ltl_untl_true_2 = Parse.parse_patexpr("$phi until true  <-> true")
val ltl_untl_true_20 = OperatorFct.primr_mlem("until true 2", parsedvalue_ltl_untl_true_2)
val ltl_untl_true_2 : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_untl_true_20.primr_hash, ltl_untl_true_20.primr_name, st => anonfunLtlUntlTrue21(st))
val parsedvalue_ltl_untl_false_2 = Parse.parse_patexpr("$phi until false <-> false")
val ltl_untl_false_20 = OperatorFct.primr_mlem("until false 2", parsedvalue_ltl_untl_false_2)
val ltl_untl_false_2 : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_untl_false_20.primr_hash, ltl_untl_false_20.primr_name, st => anonfunLtlUntlFalse21(st))
/**
 * At the last step an until reduces to its right argument.
 */
val parsedvalue_ltl_lst_untl = Parse.parse_patexpr("last -> ($phi until $psi <-> $psi)")
val ltl_lst_untl0 = PropSimp.prop_primmlem_pre("last until", parsedvalue_ltl_lst_untl)
val ltl_lst_untl : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_lst_untl0.primr_hash, ltl_lst_untl0.primr_name, st => anonfunLtlLstUntl1(st))
/**
 * not $phi leaves $phi until $psi equal to $psi. until pos 2 covers the case where $psi holds.
 */
val parsedvalue_ltl_untl_neg_1 = Parse.parse_patexpr("not $phi -> ($phi until $psi <-> $psi)")
val ltl_untl_neg_10 = PropSimp.prop_primmlem_pre("until neg 1", parsedvalue_ltl_untl_neg_1)
val ltl_untl_neg_1 : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_untl_neg_10.primr_hash, ltl_untl_neg_10.primr_name, st => anonfunLtlUntlNeg11(st))
val parsedvalue_ltl_untl_pos_2 = Parse.parse_patexpr("$psi -> ($phi until $psi <-> true)")
val ltl_untl_pos_20 = PropSimp.prop_primmlem_pre("until pos 2", parsedvalue_ltl_untl_pos_2)
val ltl_untl_pos_2 : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_untl_pos_20.primr_hash, ltl_untl_pos_20.primr_name, st => anonfunLtlUntlPos21(st))
/**
 * Like ltl_untl, but the second disjunct also carries not $psi, so the two disjuncts cannot both
 * hold. Param.sparam_cnd supplies the parameter for $psi.
 */
val parsedvalue_ltl_untl_cnd = Parse.parse_patexpr("""$phi until $psi <->    $psi
                                 or not $psi and $phi and \X ($phi until $psi)""")
val ltl_untl_cnd0 = OperatorFct.primr_pmlem("until cnd", parsedvalue_ltl_untl_cnd, Param.sparam_cnd(GlobalSig.psimv))
val ltl_untl_cnd : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_untl_cnd0.primr_hash, ltl_untl_cnd0.primr_name, st => anonfunLtlUntlCnd1(st))
/**
 * OperatorFct.r_or2 combines ltl_untl_cnd and ltl_untl, cnd first, under the name unwind until.
 * Genrule.r_dnfp on the next line gives ltl_untl_dnf.
 */
val ltl_untl_dnf_new = Genrule.r_set_name("unwind until", OperatorFct.r_or2(ltl_untl_cnd,ltl_untl))
val ltl_untl_dnf = Genrule.r_dnfp(ltl_untl_dnf_new)
/**
 * CNF shape of the until unwinding: ($psi or $phi) and ($psi or \X ($phi until $psi)), which is
 * ltl_untl distributed over or.
 */
val parsedvalue_ltl_untl_cnf_new = Parse.parse_patexpr("""$phi until $psi <->     ($psi or $phi)
                                               and ($psi or \X ($phi until $psi))""")
val ltl_untl_cnf_new0 = OperatorFct.primr_mlem("unwind until", parsedvalue_ltl_untl_cnf_new)
val ltl_untl_cnf_new : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_untl_cnf_new0.primr_hash, ltl_untl_cnf_new0.primr_name, st => anonfunLtlUntlCnfNew1(st))
val ltl_untl_cnf = Genrule.r_cnfp(ltl_untl_cnf_new)
/**
 * Ite form branching on $psi: true when $psi holds, otherwise $phi and \X of the until.
 * ltl_until_posneg and ltl_until_posneg_fun apply prop_ite_posneg after it.
 */
val parsedvalue_ltl_untl_ite_2 = Parse.parse_patexpr("""    $phi until $psi
            <-> ($psi ::  true; $phi and \X ($phi until $psi))""")
val ltl_untl_ite_20 = OperatorFct.primr_mlem("until ite 2", parsedvalue_ltl_untl_ite_2)
val ltl_untl_ite_2 : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_untl_ite_20.primr_hash, ltl_untl_ite_20.primr_name, st => anonfunLtlUntlIte21(st))
val ltl_until_posneg = Genrule.r_set_name("until posneg", OperatorFct.r_seq2(ltl_untl_ite_2, Prop.prop_ite_posneg))
/**
 * $phi unless $psi is unwound with the side bindings $vl0, $psi1 and $psi0. Example: with $phi = a
 * and $psi = a and b, ltl_lgth_dnf_tst splits them into [a] and [a, b], and ltl_lgth_dnf_app works
 * on the remaining conjunct b.
 */
val parsedvalue_ltl_lgth_dnf = Parse.parse_patexpr("""    $phi unless $psi
              <-> $phi and ex $vl0. $psi1 and \W (not $psi0 -> $phi unless $psi)""")
/**
 * $vl0, $psi1 and $psi0 do not occur on the left side. Mksparam_state binds them from the matched
 * $psi and $phi through anonfunLtlLgthDnf01, and the rule is then wrapped by primr_dnfp.
 */
val ltl_lgth_dnf0 = Genrule.primr_dnfp(OperatorFct.primr_pmlem("lgth dnf", parsedvalue_ltl_lgth_dnf, Param.sparam_and(Param.sparam_and(Param.sparam_tau(GlobalSig.phimv),Param.sparam_tau(GlobalSig.psimv)),Param.mksparam_state(PatPair.toPatPair((GlobalSig.psimv,GlobalSig.phimv)),PatPair.toPatPair((new PatPair(GlobalSig.vl0mv,GlobalSig.psi1mv),GlobalSig.psi0mv)),(st:Tlstate[(Expr,Expr)]) => anonfunLtlLgthDnf01(st)))))
/**
 * The Tlrule uses the primitive already wrapped by Genrule.primr_dnfp, so its one option is the
 * dnf variant.
 */
val ltl_lgth_dnf : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_lgth_dnf0.primr_hash, ltl_lgth_dnf0.primr_name, st => anonfunLtlLgthDnf1(st))
/**
 * The same unwinding with last added as a disjunct both inside the unless argument and at the top
 * of the right side.
 */
val parsedvalue_ltl_lgth_last_dnf = Parse.parse_patexpr("""    $phi unless (last or $psi)
              <-> last or     $phi
                              and ex $vl0. $psi1 and \W (not $psi0 -> $phi unless (last or $psi))""")
/**
 * Built exactly like ltl_lgth_dnf0 and using the same test ltl_lgth_dnf_tst through
 * anonfunLtlLgthLastDnf01, but with the last pattern and name.
 */
val ltl_lgth_last_dnf0 = Genrule.primr_dnfp(OperatorFct.primr_pmlem("lgth last dnf", parsedvalue_ltl_lgth_last_dnf, Param.sparam_and(Param.sparam_and(Param.sparam_tau(GlobalSig.phimv),Param.sparam_tau(GlobalSig.psimv)),Param.mksparam_state(PatPair.toPatPair((GlobalSig.psimv,GlobalSig.phimv)),PatPair.toPatPair((new PatPair(GlobalSig.vl0mv,GlobalSig.psi1mv),GlobalSig.psi0mv)),(st:Tlstate[(Expr,Expr)]) => anonfunLtlLgthLastDnf01(st)))))
val ltl_lgth_last_dnf : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_lgth_last_dnf0.primr_hash, ltl_lgth_last_dnf0.primr_name, st => anonfunLtlLgthLastDnf1(st))
/**
 * CNF shape: (last or $phi) and ($psi1 -> \W of the same unless).
 */
val parsedvalue_ltl_lgth_last_cnf = Parse.parse_patexpr("""    $phi unless (last or $psi)
              <->     (last or $phi)
                  and ($psi1 -> \W ($phi unless (last or $psi))) """)
/**
 * Here only $psi1 is derived, from the pair ($psi, $phi) through anonfunLtlLgthLastCnf01. It
 * serves as the antecedent of the \W step. The last-free lgth rule exists only in dnf form in this
 * file.
 */
val ltl_lgth_last_cnf0 = Genrule.primr_cnfp(OperatorFct.primr_pmlem("lgth last cnf", parsedvalue_ltl_lgth_last_cnf, Param.sparam_and(Param.sparam_and(Param.sparam_tau(GlobalSig.phimv),Param.sparam_tau(GlobalSig.psimv)),Param.mksparam(new PatPair(GlobalSig.psimv,GlobalSig.phimv),GlobalSig.psi1mv,(pair:(Expr,Expr)) => anonfunLtlLgthLastCnf01(pair)))))
/**
 * Paired in ltl_complex_case with the dnf rule above; neither lgth last rule is in ltl_unws.
 */
val ltl_lgth_last_cnf : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_lgth_last_cnf0.primr_hash, ltl_lgth_last_cnf0.primr_name, st => anonfunLtlLgthLastCnf1(st))
/**
 * unless lem 1 at path List(0) and unless lem 2 at List(1) mirror the until lemmas, keyed by
 * hashval_unless.
 */
val parsedvalue_ltl_unls_lem_1 = Parse.parse_patexpr("\\G ($Phi1 -> $Phi2) -> ($Phi1 unless $Psi -> $Phi2 unless $Psi)")
val ltl_unls_lem_10 = StrategyFct.prims_lem("unless lem 1", parsedvalue_ltl_unls_lem_1)
val ltl_unls_lem_1 : Strategy[Tlseq,Tlseq]  = new Strategy(Hashval.hashval_unless, rule => anonfunLtlUnlsLem11(rule))
val ltl_unls_ctxtlem_1 = StrategyFct.s_path_prefix(List(0), ltl_unls_lem_1)
val ltl_unls_ctxtprimlem_1 = StrategyFct.prims_path_prefix(List(0), ltl_unls_lem_10)
val parsedvalue_ltl_unls_lem_2 = Parse.parse_patexpr("\\G ($Phi1 -> $Phi2) -> ($Psi unless $Phi1 -> $Psi unless $Phi2)")
val ltl_unls_lem_20 = StrategyFct.prims_lem("unless lem 2", parsedvalue_ltl_unls_lem_2)
val ltl_unls_lem_2 : Strategy[Tlseq,Tlseq]  = new Strategy(Hashval.hashval_unless, rule => anonfunLtlUnlsLem21(rule))
val ltl_unls_ctxtlem_2 = StrategyFct.s_path_prefix(List(1), ltl_unls_lem_2)
val ltl_unls_ctxtprimlem_2 = StrategyFct.prims_path_prefix(List(1), ltl_unls_lem_20)
/**
 * Unless unwinds like until but with weak next. By last wnx, the step \W ($phi unless $psi) is
 * true at the last step.
 */
val parsedvalue_ltl_unls = Parse.parse_patexpr("""$phi unless $psi <->    $psi
                                        or $phi and \W ($phi unless $psi)""")
val ltl_unls0 = OperatorFct.primr_mlem("unless", parsedvalue_ltl_unls)
val ltl_unls : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_unls0.primr_hash, ltl_unls0.primr_name, st => anonfunLtlUnls1(st))
/**
 * relyguar matches an unless whose right argument repeats $phi, and the result puts $phi in front
 * as a separate conjunct.
 */
val parsedvalue_ltl_relyguar = Parse.parse_patexpr("""      $phi unless ($phi and $psi)
             <->  $phi and ($psi or \W ($phi unless ($phi and $psi)))""")
val ltl_relyguar0 = OperatorFct.primr_mlem("relyguar", parsedvalue_ltl_relyguar)
val ltl_relyguar : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_relyguar0.primr_hash, ltl_relyguar0.primr_name, st => anonfunLtlRelyguar1(st))
/**
 * relyguar2 is the same law for a left argument that is the conjunction $phi1 and $phi2.
 */
val parsedvalue_ltl_relyguar2 = Parse.parse_patexpr("""      ($phi1 and $phi2) unless ($phi1 and $phi2 and $psi)
             <->  ($phi1 and $phi2) and ($psi or \W (($phi1 and $phi2) unless ($phi1 and $phi2 and $psi)))""")
val ltl_relyguar20 = OperatorFct.primr_mlem("relyguar2", parsedvalue_ltl_relyguar2)
val ltl_relyguar2 : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_relyguar20.primr_hash, ltl_relyguar20.primr_name, st => anonfunLtlRelyguar21(st))
val parsedvalue_ltl_unls_safe_phi = Parse.parse_patexpr("$phi unless $psi")
/**
 * Safety form: for every $vl with \F $tau, $phi unless ($psi or $phi and $tau).
 */
val parsedvalue_ltl_unls_safe = Parse.parse_patexpr("$phi unless $psi <-> all $vl. \\F $tau -> $phi unless ($psi or $phi and $tau)")
val ltl_unls_safe0 = OperatorFct.primr_pmlem("unless safe", parsedvalue_ltl_unls_safe, Param.sparam_marker(parsedvalue_ltl_unls_safe_phi,GlobalSig.vlmv,GlobalSig.taumv))
val ltl_unls_safe : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_unls_safe0.primr_hash, ltl_unls_safe0.primr_name, st => anonfunLtlUnlsSafe1(st))
val parsedvalue_ltl_relyguar_safe_phi = Parse.parse_patexpr("$phi unless $psi")
/**
 * The relyguar safe form adds the marker inside the conjunction: $phi unless ($phi and ($psi or
 * $tau)).
 */
val parsedvalue_ltl_relyguar_safe = Parse.parse_patexpr("$phi unless ($phi and $psi) <-> all $vl. \\F $tau -> $phi unless ($phi and ($psi or $tau))")
val ltl_relyguar_safe0 = OperatorFct.primr_pmlem("relyguar safe", parsedvalue_ltl_relyguar_safe, Param.sparam_marker(parsedvalue_ltl_relyguar_safe_phi,GlobalSig.vlmv,GlobalSig.taumv))
val ltl_relyguar_safe : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_relyguar_safe0.primr_hash, ltl_relyguar_safe0.primr_name, st => anonfunLtlRelyguarSafe1(st))
val parsedvalue_ltl_relyguar2_safe_phi = Parse.parse_patexpr("$phi1 unless $phi2")
/**
 * relyguar2 safe does the same for the two-conjunct left argument.
 */
val parsedvalue_ltl_relyguar2_safe = Parse.parse_patexpr("($phi1 and $phi2) unless ($phi1 and $phi2 and $psi) <-> all $vl. \\F $tau -> ($phi1 and $phi2) unless ($phi1 and $phi2 and ($psi or $tau))")
val ltl_relyguar2_safe0 = OperatorFct.primr_pmlem("relyguar2 safe", parsedvalue_ltl_relyguar2_safe, Param.sparam_marker(parsedvalue_ltl_relyguar2_safe_phi,GlobalSig.vlmv,GlobalSig.taumv))
val ltl_relyguar2_safe : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_relyguar2_safe0.primr_hash, ltl_relyguar2_safe0.primr_name, st => anonfunLtlRelyguar2Safe1(st))
/**
 * true unless anything is true; false unless $phi is $phi.
 */
val parsedvalue_ltl_unls_true_1 = Parse.parse_patexpr("true unless $phi  <-> true")
val ltl_unls_true_10 = OperatorFct.primr_mlem("unless true 1", parsedvalue_ltl_unls_true_1)
val ltl_unls_true_1 : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_unls_true_10.primr_hash, ltl_unls_true_10.primr_name, st => anonfunLtlUnlsTrue11(st))
val parsedvalue_ltl_unls_false_1 = Parse.parse_patexpr("false unless $phi <-> $phi")
val ltl_unls_false_10 = OperatorFct.primr_mlem("unless false 1", parsedvalue_ltl_unls_false_1)
val ltl_unls_false_1 : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_unls_false_10.primr_hash, ltl_unls_false_10.primr_name, st => anonfunLtlUnlsFalse11(st))
/**
 * $phi unless true is true. $phi unless false is \G $phi: with no way out, the left argument must
 * hold at every step.
 */
val parsedvalue_ltl_unls_true_2 = Parse.parse_patexpr("$phi unless true  <-> true")
val ltl_unls_true_20 = OperatorFct.primr_mlem("unless true 2", parsedvalue_ltl_unls_true_2)
val ltl_unls_true_2 : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_unls_true_20.primr_hash, ltl_unls_true_20.primr_name, st => anonfunLtlUnlsTrue21(st))
val parsedvalue_ltl_unls_false_2 = Parse.parse_patexpr("$phi unless false <-> \\G $phi")
val ltl_unls_false_20 = OperatorFct.primr_mlem("unless false 2", parsedvalue_ltl_unls_false_2)
val ltl_unls_false_2 : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_unls_false_20.primr_hash, ltl_unls_false_20.primr_name, st => anonfunLtlUnlsFalse21(st))
/**
 * not $phi leaves the unless equal to $psi; unless pos 2 makes it true when $psi holds.
 */
val parsedvalue_ltl_unls_neg_1 = Parse.parse_patexpr("not $phi -> ($phi unless $psi <-> $psi)")
val ltl_unls_neg_10 = PropSimp.prop_primmlem_pre("unless neg 1", parsedvalue_ltl_unls_neg_1)
val ltl_unls_neg_1 : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_unls_neg_10.primr_hash, ltl_unls_neg_10.primr_name, st => anonfunLtlUnlsNeg11(st))
val parsedvalue_ltl_unls_pos_2 = Parse.parse_patexpr("$psi -> ($phi unless $psi <-> true)")
val ltl_unls_pos_20 = PropSimp.prop_primmlem_pre("unless pos 2", parsedvalue_ltl_unls_pos_2)
val ltl_unls_pos_2 : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_unls_pos_20.primr_hash, ltl_unls_pos_20.primr_name, st => anonfunLtlUnlsPos21(st))
/**
 * At the last step the unless becomes $phi or $psi. last until, by contrast, keeps only $psi,
 * because the unless step is weak.
 */
val parsedvalue_ltl_lst_unls = Parse.parse_patexpr("last -> ($phi unless $psi <-> $phi or $psi)")
val ltl_lst_unls0 = PropSimp.prop_primmlem_pre("last unless", parsedvalue_ltl_lst_unls)
val ltl_lst_unls : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_lst_unls0.primr_hash, ltl_lst_unls0.primr_name, st => anonfunLtlLstUnls1(st))
/**
 * The dnf form reuses ltl_unls directly, while the cnf form needs its own pattern on the next
 * lines.
 */
val ltl_unls_dnf = Genrule.r_set_name("unless dnf", Genrule.r_dnfp(ltl_unls))
/**
 * ($psi or $phi) and ($psi or \W ...), which is ltl_unls distributed over or.
 */
val parsedvalue_ltl_unls_cnf_new = Parse.parse_patexpr("""$phi unless $psi <->     ($psi or $phi)
                                              and ($psi or \W ($phi unless $psi))""")
val ltl_unls_cnf_new0 = OperatorFct.primr_mlem("unless cnf", parsedvalue_ltl_unls_cnf_new)
val ltl_unls_cnf_new : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_unls_cnf_new0.primr_hash, ltl_unls_cnf_new0.primr_name, st => anonfunLtlUnlsCnfNew1(st))
val ltl_unls_cnf = Genrule.r_cnfp(ltl_unls_cnf_new)
/**
 * Ite on $phi: if $phi holds, $psi or the \W step; otherwise $psi.
 */
val parsedvalue_ltl_unls_ite_1 = Parse.parse_patexpr("""    $phi unless $psi
            <-> ($phi :: $psi or \W ($phi unless $psi); $psi)""")
val ltl_unls_ite_10 = OperatorFct.primr_mlem("unless ite 1", parsedvalue_ltl_unls_ite_1)
val ltl_unls_ite_1 : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_unls_ite_10.primr_hash, ltl_unls_ite_10.primr_name, st => anonfunLtlUnlsIte11(st))
/**
 * Ite on $psi, as in until ite 2 but with \W.
 */
val parsedvalue_ltl_unls_ite_2 = Parse.parse_patexpr("""    ($phi unless $psi)
            <-> ($psi :: true; $phi and \W ($phi unless $psi))""")
val ltl_unls_ite_20 = OperatorFct.primr_mlem("unless ite 2", parsedvalue_ltl_unls_ite_2)
val ltl_unls_ite_2 : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_unls_ite_20.primr_hash, ltl_unls_ite_20.primr_name, st => anonfunLtlUnlsIte21(st))
/**
 * Both unless posneg rules run prop_ite_posneg after their ite rule. ltl_unless_posneg_1_fun and
 * ltl_unless_posneg_2_fun are the function forms.
 */
val ltl_unless_posneg_1 = Genrule.r_set_name("unless posneg 1", OperatorFct.r_seq2(ltl_unls_ite_1,Prop.prop_ite_posneg))
val ltl_unless_posneg_2 = Genrule.r_set_name("unless posneg 2", OperatorFct.r_seq2(ltl_unls_ite_2,Prop.prop_ite_posneg))
/**
 * In sustains lem 1 the premise runs from $Phi2 to $Phi1, the reverse of the other lemmas: the
 * pattern carries $Phi1 -+-> $Psi to the stronger left argument $Phi2.
 */
val parsedvalue_ltl_sus_lem_1 = Parse.parse_patexpr("\\G ($Phi2 -> $Phi1) -> ($Phi1 -+-> $Psi -> $Phi2 -+-> $Psi)")
val ltl_sus_lem_10 = StrategyFct.prims_lem("sustains lem 1", parsedvalue_ltl_sus_lem_1)
val ltl_sus_lem_1 : Strategy[Tlseq,Tlseq]  = new Strategy(Hashval.hashval_sustains, rule => anonfunLtlSusLem11(rule))
val ltl_sus_ctxtlem_1 = StrategyFct.s_path_prefix(List(0), ltl_sus_lem_1)
val ltl_sus_ctxtprimlem_1 = StrategyFct.prims_path_prefix(List(0), ltl_sus_lem_10)
/**
 * sustains lem 2 keeps the usual direction for the right argument and works at path List(1).
 */
val parsedvalue_ltl_sus_lem_2 = Parse.parse_patexpr("\\G ($Phi1 -> $Phi2) -> ($Psi -+-> $Phi1 -> $Psi -+-> $Phi2)")
val ltl_sus_lem_20 = StrategyFct.prims_lem("sustains lem 2", parsedvalue_ltl_sus_lem_2)
val ltl_sus_lem_2 : Strategy[Tlseq,Tlseq]  = new Strategy(Hashval.hashval_sustains, rule => anonfunLtlSusLem21(rule))
val ltl_sus_ctxtlem_2 = StrategyFct.s_path_prefix(List(1), ltl_sus_lem_2)
val ltl_sus_ctxtprimlem_2 = StrategyFct.prims_path_prefix(List(1), ltl_sus_lem_20)
/**
 * $phi -+-> $psi needs $psi now and, when $phi holds, the same formula at the weak next step.
 */
val parsedvalue_ltl_sus = Parse.parse_patexpr("$phi -+-> $psi <-> $psi and ($phi -> \\W ($phi -+-> $psi))")
val ltl_sus0 = OperatorFct.primr_mlem("sustains", parsedvalue_ltl_sus)
val ltl_sus : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_sus0.primr_hash, ltl_sus0.primr_name, st => anonfunLtlSus1(st))
/**
 * At the last step only $psi is left.
 */
val parsedvalue_ltl_lst_sus = Parse.parse_patexpr("""last -> ($phi -+-> $psi <-> $psi)""")
val ltl_lst_sus0 = PropSimp.prop_primmlem_pre("last sustains", parsedvalue_ltl_lst_sus)
val ltl_lst_sus : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_lst_sus0.primr_hash, ltl_lst_sus0.primr_name, st => anonfunLtlLstSus1(st))
/**
 * true -+-> $phi is \G $phi; false -+-> $phi is $phi.
 */
val parsedvalue_ltl_sus_true_1 = Parse.parse_patexpr("true -+-> $phi  <-> \\G $phi")
val ltl_sus_true_10 = OperatorFct.primr_mlem("sustains true 1", parsedvalue_ltl_sus_true_1)
val ltl_sus_true_1 : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_sus_true_10.primr_hash, ltl_sus_true_10.primr_name, st => anonfunLtlSusTrue11(st))
val parsedvalue_ltl_sus_false_1 = Parse.parse_patexpr("false -+-> $phi <-> $phi")
val ltl_sus_false_10 = OperatorFct.primr_mlem("sustains false 1", parsedvalue_ltl_sus_false_1)
val ltl_sus_false_1 : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_sus_false_10.primr_hash, ltl_sus_false_10.primr_name, st => anonfunLtlSusFalse11(st))
/**
 * $phi -+-> true is true; $phi -+-> false is false, since $psi must hold now.
 */
val parsedvalue_ltl_sus_true_2 = Parse.parse_patexpr("$phi -+-> true  <-> true")
val ltl_sus_true_20 = OperatorFct.primr_mlem("sustains true 2", parsedvalue_ltl_sus_true_2)
val ltl_sus_true_2 : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_sus_true_20.primr_hash, ltl_sus_true_20.primr_name, st => anonfunLtlSusTrue21(st))
val parsedvalue_ltl_sus_false_2 = Parse.parse_patexpr("$phi -+-> false <-> false")
val ltl_sus_false_20 = OperatorFct.primr_mlem("sustains false 2", parsedvalue_ltl_sus_false_2)
val ltl_sus_false_2 : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_sus_false_20.primr_hash, ltl_sus_false_20.primr_name, st => anonfunLtlSusFalse21(st))
/**
 * not $phi drops the \W step, leaving $psi.
 */
val parsedvalue_ltl_sus_neg_1 = Parse.parse_patexpr("""not $phi -> ($phi -+-> $psi <-> $psi)""")
val ltl_sus_neg_10 = PropSimp.prop_primmlem_pre("sustains neg 1", parsedvalue_ltl_sus_neg_1)
val ltl_sus_neg_1 : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_sus_neg_10.primr_hash, ltl_sus_neg_10.primr_name, st => anonfunLtlSusNeg11(st))
/**
 * The dnf form reuses ltl_sus. The cnf pattern writes the inner implication as not $phi or ...
 */
val ltl_sus_dnf = Genrule.r_set_name("sustains dnf", Genrule.r_dnfp(ltl_sus))
val parsedvalue_ltl_sus_cnf_new = Parse.parse_patexpr("""$phi -+-> $psi <-> $psi and (not $phi or \W ($phi -+-> $psi))""")
val ltl_sus_cnf_new0 = OperatorFct.primr_mlem("sustains cnf", parsedvalue_ltl_sus_cnf_new)
val ltl_sus_cnf_new : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_sus_cnf_new0.primr_hash, ltl_sus_cnf_new0.primr_name, st => anonfunLtlSusCnfNew1(st))
val ltl_sus_cnf = Genrule.r_cnfp(ltl_sus_cnf_new)
val parsedvalue_ltl_sus_safe_phi = Parse.parse_patexpr("$phi -+-> $psi")
/**
 * Safety form: the left argument is strengthened to $phi and not $tau for every $vl with \F $tau.
 */
val parsedvalue_ltl_sus_safe = Parse.parse_patexpr("$phi -+-> $psi <-> all $vl. \\F $tau -> ($phi and not $tau) -+-> $psi")
val ltl_sus_safe0 = OperatorFct.primr_pmlem("sustains safe", parsedvalue_ltl_sus_safe, Param.sparam_marker(parsedvalue_ltl_sus_safe_phi,GlobalSig.vlmv,GlobalSig.taumv))
val ltl_sus_safe : Tlrule[Tlseq, Tlseq]  = new Tlrule(ltl_sus_safe0.primr_hash, ltl_sus_safe0.primr_name, st => anonfunLtlSusSafe1(st))
/**
 * Ten lemma strategies. ltl_lem_funs holds one function per strategy, in the same order and under
 * matching hash keys.
 */
val ltl_lems = List(ltl_wnx_lem,ltl_snx_lem,ltl_alw_lem,ltl_ev_lem,ltl_untl_lem_1,ltl_untl_lem_2,ltl_unls_lem_1,ltl_unls_lem_2,ltl_sus_lem_1,ltl_sus_lem_2)
val ltl_first_lems = Nil
/**
 * Each pair is a hash key and a function from a state function to a state function. until, unless
 * and sustains each appear twice.
 */
val ltl_lem_funs = List((Hashval.hashval_wnx, anonfunLtlLemFuns1 _), (Hashval.hashval_snx, anonfunLtlLemFuns2 _), (Hashval.hashval_alw, anonfunLtlLemFuns3 _), (Hashval.hashval_ev, anonfunLtlLemFuns4 _), (Hashval.hashval_until, anonfunLtlLemFuns5 _), (Hashval.hashval_until, anonfunLtlLemFuns6 _), (Hashval.hashval_unless, anonfunLtlLemFuns7 _), (Hashval.hashval_unless, anonfunLtlLemFuns8 _), (Hashval.hashval_sustains, anonfunLtlLemFuns9 _), (Hashval.hashval_sustains, anonfunLtlLemFuns10 _))
val ltl_first_lem_funs = Nil
/**
 * The path-prefixed lemmas, in the same order as ltl_lems, with ltl_ctxtlem_funs as their function
 * twins.
 */
val ltl_ctxtlems = List(ltl_wnx_ctxtlem,ltl_snx_ctxtlem,ltl_alw_ctxtlem,ltl_ev_ctxtlem,ltl_untl_ctxtlem_1,ltl_untl_ctxtlem_2,ltl_unls_ctxtlem_1,ltl_unls_ctxtlem_2,ltl_sus_ctxtlem_1,ltl_sus_ctxtlem_2)
val ltl_ctxtlem_funs = List((Hashval.hashval_wnx, anonfunLtlCtxtlemFuns1 _), (Hashval.hashval_snx, anonfunLtlCtxtlemFuns2 _), (Hashval.hashval_alw, anonfunLtlCtxtlemFuns3 _), (Hashval.hashval_ev, anonfunLtlCtxtlemFuns4 _), (Hashval.hashval_until, anonfunLtlCtxtlemFuns5 _), (Hashval.hashval_until, anonfunLtlCtxtlemFuns6 _), (Hashval.hashval_unless, anonfunLtlCtxtlemFuns7 _), (Hashval.hashval_unless, anonfunLtlCtxtlemFuns8 _), (Hashval.hashval_sustains, anonfunLtlCtxtlemFuns9 _), (Hashval.hashval_sustains, anonfunLtlCtxtlemFuns10 _))
/**
 * Unwinding rules offered for complex case splits: ltl_unws plus the two lgth last rules.
 */
val ltl_complex_case = List(ltl_alw_cnf, ltl_ev_dnf, ltl_untl_dnf, ltl_untl_cnf,  ltl_lgth_last_dnf, ltl_lgth_last_cnf, ltl_unls_dnf, ltl_unls_cnf, ltl_sus_dnf, ltl_sus_cnf)
/**
 * The two weak eventually rules, weak ev term first.
 */
val ltl_weak_execution = List(ltl_ev_weak_term, ltl_ev_weak_step)
/**
 * Each simplifier is registered again with r_to_nhr under the hash of its top operator and its
 * display name. There are 43 entries, and ltl_simp_funs lists the matching state functions in the
 * same order.
 */
val ltl_simps = List(Genrule.r_to_nhr(Hashval.hashval_wnx, "wnx true", ltl_wnx_true), Genrule.r_to_nhr(Hashval.hashval_wnx, "wnx false", ltl_wnx_false),  Genrule.r_to_nhr(Hashval.hashval_wnx, "last wnx", ltl_lst_wnx),
Genrule.r_to_nhr(Hashval.hashval_snx, "snx true", ltl_snx_true), Genrule.r_to_nhr(Hashval.hashval_snx, "snx false", ltl_snx_false),  Genrule.r_to_nhr(Hashval.hashval_snx, "last snx", ltl_lst_snx),
Genrule.r_to_nhr(Hashval.hashval_alw, "alw true", ltl_alw_true), Genrule.r_to_nhr(Hashval.hashval_alw, "alw false", ltl_alw_false),  Genrule.r_to_nhr(Hashval.hashval_alw, "alw last", ltl_alw_last),  Genrule.r_to_nhr(Hashval.hashval_alw, "alw alw", ltl_alw_alw), Genrule.r_to_nhr(Hashval.hashval_alw, "alw ev alw", ltl_alw_ev_alw), Genrule.r_to_nhr(Hashval.hashval_alw, "alw unless", ltl_alw_unls), Genrule.r_to_nhr(Hashval.hashval_alw, "alw sustains", ltl_alw_sus),  Genrule.r_to_nhr(Hashval.hashval_alw, "alw neg", ltl_alw_neg), Genrule.r_to_nhr(Hashval.hashval_alw, "last alw", ltl_lst_alw), Genrule.r_to_nhr(Hashval.hashval_not, "not alw", ltl_not_alw), Genrule.r_to_nhr(Hashval.hashval_not, "not alw ev", ltl_not_alw_ev),
Genrule.r_to_nhr(Hashval.hashval_ev, "ev true", ltl_ev_true), Genrule.r_to_nhr(Hashval.hashval_ev, "ev false", ltl_ev_false), Genrule.r_to_nhr(Hashval.hashval_ev, "ev ev", ltl_ev_ev), Genrule.r_to_nhr(Hashval.hashval_ev, "ev snx", ltl_ev_snx), Genrule.r_to_nhr(Hashval.hashval_ev, "ev pos", ltl_ev_pos), Genrule.r_to_nhr(Hashval.hashval_ev, "last ev", ltl_lst_ev),
Genrule.r_to_nhr(Hashval.hashval_until, "until true 1", ltl_untl_true_1), Genrule.r_to_nhr(Hashval.hashval_until, "until false 1", ltl_untl_false_1),  Genrule.r_to_nhr(Hashval.hashval_until, "until true 2", ltl_untl_true_2), Genrule.r_to_nhr(Hashval.hashval_until, "until false 2", ltl_untl_false_2), Genrule.r_to_nhr(Hashval.hashval_until, "until neg 1", ltl_untl_neg_1), Genrule.r_to_nhr(Hashval.hashval_until, "until pos 2", ltl_untl_pos_2), Genrule.r_to_nhr(Hashval.hashval_until, "last until", ltl_lst_untl),
Genrule.r_to_nhr(Hashval.hashval_unless, "unless true 1", ltl_unls_true_1), Genrule.r_to_nhr(Hashval.hashval_unless, "unless false 1", ltl_unls_false_1), Genrule.r_to_nhr(Hashval.hashval_unless, "unless true 2", ltl_unls_true_2), Genrule.r_to_nhr(Hashval.hashval_unless, "unless false 2", ltl_unls_false_2), Genrule.r_to_nhr(Hashval.hashval_unless, "unless neg 1", ltl_unls_neg_1), Genrule.r_to_nhr(Hashval.hashval_unless, "unless pos 2", ltl_unls_pos_2), Genrule.r_to_nhr(Hashval.hashval_unless, "last unless", ltl_lst_unls),
Genrule.r_to_nhr(Hashval.hashval_sustains, "sustains true 1", ltl_sus_true_1), Genrule.r_to_nhr(Hashval.hashval_sustains, "sustains false 1", ltl_sus_false_1), Genrule.r_to_nhr(Hashval.hashval_sustains, "sustains true 2", ltl_sus_true_2), Genrule.r_to_nhr(Hashval.hashval_sustains, "sustains false 2", ltl_sus_false_2), Genrule.r_to_nhr(Hashval.hashval_sustains, "sustains neg 1", ltl_sus_neg_1), Genrule.r_to_nhr(Hashval.hashval_sustains, "last sustains", ltl_lst_sus))
/**
 * Function twin of ltl_simps: entry n applies the primitive of entry n through
 * Genrule.primrule_to_rulefun. Entries 16 and 17 sit under hashval_not.
 */
val ltl_simp_funs = List((Hashval.hashval_wnx, (st:Tlstate[Tlseq]) => anonfunLtlSimpFuns1(st)), (Hashval.hashval_wnx, (st:Tlstate[Tlseq]) => anonfunLtlSimpFuns2(st)), (Hashval.hashval_wnx, (st:Tlstate[Tlseq]) => anonfunLtlSimpFuns3(st)), (Hashval.hashval_snx, (st:Tlstate[Tlseq]) => anonfunLtlSimpFuns4(st)), (Hashval.hashval_snx, (st:Tlstate[Tlseq]) => anonfunLtlSimpFuns5(st)), (Hashval.hashval_snx, (st:Tlstate[Tlseq]) => anonfunLtlSimpFuns6(st)), (Hashval.hashval_alw, (st:Tlstate[Tlseq]) => anonfunLtlSimpFuns7(st)), (Hashval.hashval_alw, (st:Tlstate[Tlseq]) => anonfunLtlSimpFuns8(st)), (Hashval.hashval_alw, (st:Tlstate[Tlseq]) => anonfunLtlSimpFuns9(st)), (Hashval.hashval_alw, (st:Tlstate[Tlseq]) => anonfunLtlSimpFuns10(st)), (Hashval.hashval_alw, (st:Tlstate[Tlseq]) => anonfunLtlSimpFuns11(st)), (Hashval.hashval_alw, (st:Tlstate[Tlseq]) => anonfunLtlSimpFuns12(st)), (Hashval.hashval_alw, (st:Tlstate[Tlseq]) => anonfunLtlSimpFuns13(st)), (Hashval.hashval_alw, (st:Tlstate[Tlseq]) => anonfunLtlSimpFuns14(st)), (Hashval.hashval_alw, (st:Tlstate[Tlseq]) => anonfunLtlSimpFuns15(st)), (Hashval.hashval_not, (st:Tlstate[Tlseq]) => anonfunLtlSimpFuns16(st)),(Hashval.hashval_not, (st:Tlstate[Tlseq]) => anonfunLtlSimpFuns17(st)),
(Hashval.hashval_ev, (st:Tlstate[Tlseq]) => anonfunLtlSimpFuns18(st)), (Hashval.hashval_ev, (st:Tlstate[Tlseq]) => anonfunLtlSimpFuns19(st)), (Hashval.hashval_ev, (st:Tlstate[Tlseq]) => anonfunLtlSimpFuns20(st)), (Hashval.hashval_ev, (st:Tlstate[Tlseq]) => anonfunLtlSimpFuns21(st)), (Hashval.hashval_ev, (st:Tlstate[Tlseq]) => anonfunLtlSimpFuns22(st)), (Hashval.hashval_ev, (st:Tlstate[Tlseq]) => anonfunLtlSimpFuns23(st)), (Hashval.hashval_until, (st:Tlstate[Tlseq]) => anonfunLtlSimpFuns24(st)), (Hashval.hashval_until, (st:Tlstate[Tlseq]) => anonfunLtlSimpFuns25(st)), (Hashval.hashval_until, (st:Tlstate[Tlseq]) => anonfunLtlSimpFuns26(st)), (Hashval.hashval_until, (st:Tlstate[Tlseq]) => anonfunLtlSimpFuns27(st)), (Hashval.hashval_until, (st:Tlstate[Tlseq]) => anonfunLtlSimpFuns28(st)), (Hashval.hashval_until, (st:Tlstate[Tlseq]) => anonfunLtlSimpFuns29(st)), (Hashval.hashval_until, (st:Tlstate[Tlseq]) => anonfunLtlSimpFuns30(st)), (Hashval.hashval_unless, (st:Tlstate[Tlseq]) => anonfunLtlSimpFuns31(st)), (Hashval.hashval_unless, (st:Tlstate[Tlseq]) => anonfunLtlSimpFuns32(st)), (Hashval.hashval_unless, (st:Tlstate[Tlseq]) => anonfunLtlSimpFuns33(st)), (Hashval.hashval_unless, (st:Tlstate[Tlseq]) => anonfunLtlSimpFuns34(st)), (Hashval.hashval_unless, (st:Tlstate[Tlseq]) => anonfunLtlSimpFuns35(st)), (Hashval.hashval_unless, (st:Tlstate[Tlseq]) => anonfunLtlSimpFuns36(st)), (Hashval.hashval_unless, (st:Tlstate[Tlseq]) => anonfunLtlSimpFuns37(st)), (Hashval.hashval_sustains, (st:Tlstate[Tlseq]) => anonfunLtlSimpFuns38(st)), (Hashval.hashval_sustains, (st:Tlstate[Tlseq]) => anonfunLtlSimpFuns39(st)), (Hashval.hashval_sustains, (st:Tlstate[Tlseq]) => anonfunLtlSimpFuns40(st)), (Hashval.hashval_sustains, (st:Tlstate[Tlseq]) => anonfunLtlSimpFuns41(st)), (Hashval.hashval_sustains, (st:Tlstate[Tlseq]) => anonfunLtlSimpFuns42(st)), (Hashval.hashval_sustains, (st:Tlstate[Tlseq]) => anonfunLtlSimpFuns43(st)))
/**
 * All 43 simplifiers combined into one rule with OperatorFct.r_or.
 */
val ltl_simp = OperatorFct.r_or(ltl_simps)
/**
 * Six preprocessing rules: dnf and cnf for both nexts, the dnf unwinding of \G and the cnf
 * unwinding of \F.
 */
val ltl_pres = List(Genrule.r_to_nhr(Hashval.hashval_wnx,"weak next dnf",ltl_wnx_dnf),Genrule.r_to_nhr(Hashval.hashval_wnx,"weak next cnf",ltl_wnx_cnf),
Genrule.r_to_nhr(Hashval.hashval_snx,"strong next dnf",ltl_snx_dnf), Genrule.r_to_nhr(Hashval.hashval_snx,"strong next cnf",ltl_snx_cnf), Genrule.r_to_nhr(Hashval.hashval_alw,"unwind always", ltl_alw_dnf), Genrule.r_to_nhr(Hashval.hashval_ev,"unwind eventually", ltl_ev_cnf))
/**
 * Function twins of ltl_pres, in the same order and under the same keys.
 */
val ltl_pre_funs = List((Hashval.hashval_wnx,(st:Tlstate[Tlseq]) => anonfunLtlPreFuns1(st)),(Hashval.hashval_wnx, (st:Tlstate[Tlseq]) => anonfunLtlPreFuns2(st)), (Hashval.hashval_snx, (st:Tlstate[Tlseq]) => anonfunLtlPreFuns3(st)), (Hashval.hashval_snx, (st:Tlstate[Tlseq]) => anonfunLtlPreFuns4(st)), (Hashval.hashval_alw, (st:Tlstate[Tlseq]) => anonfunLtlPreFuns5(st)), (Hashval.hashval_ev, (st:Tlstate[Tlseq]) => anonfunLtlPreFuns6(st)))
val ltl_posts = Nil
val ltl_post_funs = Nil
/**
 * Execution rules: the conditional \G step wrapped for cnf, the conditional \F step wrapped for
 * dnf, and the three posneg rules.
 */
val ltl_execs = List(Genrule.r_cnfp(ltl_alw_pos), Genrule.r_dnfp(ltl_ev_neg),ltl_until_posneg,ltl_unless_posneg_1,ltl_unless_posneg_2)
val ltl_cases = Nil
/**
 * Unwinding rules for the five recursive operators: \G only in cnf, \F only in dnf, and the other
 * three in both forms.
 */
val ltl_unws = List(ltl_alw_cnf,ltl_ev_dnf,ltl_untl_dnf,ltl_untl_cnf, ltl_unls_dnf, ltl_unls_cnf, ltl_sus_dnf, ltl_sus_cnf)
/**
 * Live extraction: the first entry yields the \F liveness rule, the second the until one.
 */
val ltl_extract_lives = List((r1:Tlrule[Tlseq,Tlseq],r2:Tlrule[Tlseq,Tlseq]) => anonfunLtlExtractLives1(r1, r2), (r1:Tlrule[Tlseq,Tlseq],r2:Tlrule[Tlseq,Tlseq]) => anonfunLtlExtractLives2(r1, r2))
/**
 * Context variants of the same two rules, each wrapped by Genrule.r_path_empty.
 */
val ltl_extract_lives_ctxt = List((r1:Tlrule[Tlseq,Tlseq],r2:Tlrule[Tlseq,Tlseq]) => anonfunLtlExtractLivesCtxt1(r1, r2), (r1:Tlrule[Tlseq,Tlseq],r2:Tlrule[Tlseq,Tlseq]) => anonfunLtlExtractLivesCtxt2(r1, r2))
/**
 * Safe extraction for \W, \G, unless and sustains, in that order.
 */
val ltl_extract_safes = List((r1:Tlrule[Tlseq,Tlseq],r2:Tlrule[Tlseq,Tlseq]) => anonfunLtlExtractSafes1(r1, r2), (r1:Tlrule[Tlseq,Tlseq],r2:Tlrule[Tlseq,Tlseq]) => anonfunLtlExtractSafes2(r1, r2),
                               (r1:Tlrule[Tlseq,Tlseq],r2:Tlrule[Tlseq,Tlseq]) => anonfunLtlExtractSafes3(r1, r2), (r1:Tlrule[Tlseq,Tlseq],r2:Tlrule[Tlseq,Tlseq]) => anonfunLtlExtractSafes4(r1, r2))
/**
 * Context variants of the four safe extractions, in the same order.
 */
val ltl_extract_safes_ctxt = List((r1:Tlrule[Tlseq,Tlseq],r2:Tlrule[Tlseq,Tlseq]) => anonfunLtlExtractSafesCtxt1(r1, r2), (r1:Tlrule[Tlseq,Tlseq],r2:Tlrule[Tlseq,Tlseq]) => anonfunLtlExtractSafesCtxt2(r1, r2),
                                     (r1:Tlrule[Tlseq,Tlseq],r2:Tlrule[Tlseq,Tlseq]) => anonfunLtlExtractSafesCtxt3(r1, r2), (r1:Tlrule[Tlseq,Tlseq],r2:Tlrule[Tlseq,Tlseq]) => anonfunLtlExtractSafesCtxt4(r1, r2))
val ltl_splits = Nil;

  /**
   * Each single-rule function below calls its primitive's test at once and defers only the
   * application to a thunk. A test that throws therefore rejects the rule while the option list is
   * being built, and the application runs only when a caller forces the entry. Every one of them
   * returns exactly one option.
   */
  // Applies rule to the state below the next operator and lifts each result back up
  def anonfunLtlWnxLem1(rule : Tlrule[Tlseq, Tlseq]) : Tlrule[Tlseq, Tlseq] = 
          // r_make builds the lifted rule with an empty name and the wnx hash.
          Genrule.r_make("", 
		   (state : Tlstate[Tlseq]) => {val (downstate,mt) = ltl_wnx_lem0.prims_downfun(state)
					    // downstate is the state below the weak next; mt is kept so that
					    // prims_upfun can rebuild the outer state.
					    val opts = rule.r_func(downstate)
					    // An empty option list becomes Basicfuns.fail, so the lifted rule never
					    // returns an empty list.
					    if (opts.isEmpty) 
					      throw Basicfuns.fail
					    else
					      // Each option keeps its name; only its thunk is replaced.
					      opts.map((opt) =>
					    	       (opt._1,
					    		() => {val rulestate = opt._2.apply()
					    		      // Forcing the option runs the inner application first and
					    		      // then lifts its result with the original state and mt.
					    		      ltl_wnx_lem0.prims_upfun(state,mt,rulestate)}))
					  },
		   Hashval.hashval_wnx)

  // One option for ltl_wnx, the four-way disjunction unwinding.
  def anonfunLtlWnx1(state : Tlstate[Tlseq]) = {val rulearg = ltl_wnx0.primr_testfunc(state)
  				  List((ltl_wnx0.primr_name,() => ltl_wnx0.primr_appfunc(state,rulearg)))}
  
  // One option for wnx safe; the test fails unless the implication pattern and its marker
  // parameter fit.
  def anonfunLtlWnxSafe1(state : Tlstate[Tlseq]) = {val rulearg = ltl_wnx_safe0.primr_testfunc(state)
  			       List((ltl_wnx_safe0.primr_name,() => ltl_wnx_safe0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlWnxTrue1(state : Tlstate[Tlseq]) = {val rulearg = ltl_wnx_true0.primr_testfunc(state)
  			       List((ltl_wnx_true0.primr_name,() => ltl_wnx_true0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlWnxFalse1(state : Tlstate[Tlseq]) = {val rulearg = ltl_wnx_false0.primr_testfunc(state)
  			        List((ltl_wnx_false0.primr_name,() => ltl_wnx_false0.primr_appfunc(state,rulearg)))}
  
  // One option for the premise rule last wnx. The premise check belongs to the primitive built by
  // prop_primmlem_pre.
  def anonfunLtlLstWnx1(state : Tlstate[Tlseq]) = {val rulearg = ltl_lst_wnx0.primr_testfunc(state)
  			      List((ltl_lst_wnx0.primr_name,() => ltl_lst_wnx0.primr_appfunc(state,rulearg)))}
  
  // One option for the undecorated dnf primitive; ltl_wnx_dnf adds the r_dnfp wrapping around the
  // Tlrule.
  def anonfunLtlWnxDnfNew1(state : Tlstate[Tlseq]) = {val rulearg = ltl_wnx_dnf_new0.primr_testfunc(state)
  				List((ltl_wnx_dnf_new0.primr_name,() => ltl_wnx_dnf_new0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlWnxCnfNew1(state : Tlstate[Tlseq]) = {val rulearg = ltl_wnx_cnf_new0.primr_testfunc(state)
  				List((ltl_wnx_cnf_new0.primr_name,() => ltl_wnx_cnf_new0.primr_appfunc(state,rulearg)))}
  
  // Applies rule to the state below the strong next and lifts each result back up
  def anonfunLtlSnxLem1(rule : Tlrule[Tlseq, Tlseq]) : Tlrule[Tlseq, Tlseq] = 
          // Same lifting as for wnx, keyed by hashval_snx.
          Genrule.r_make("", 
		   (state: Tlstate[Tlseq]) => 
		     {val (downstate,mt) = ltl_snx_lem0.prims_downfun(state)
			    // The wrapped rule sees only the state below the strong next.
			    val opts = rule.r_func(downstate)
			    if (opts.isEmpty) 
			      throw Basicfuns.fail
			    else
			      opts.map((opt) => (opt._1,
						 () => {val rulestate = opt._2.apply()
							// prims_upfun receives the original state, so the lifted state is
							// rebuilt around it.
							ltl_snx_lem0.prims_upfun(state,mt,rulestate)}))
			  },
			  Hashval.hashval_snx)

  def anonfunLtlSnx1(state: Tlstate[Tlseq]) = {val rulearg = ltl_snx0.primr_testfunc(state)
  				 List((ltl_snx0.primr_name,() => ltl_snx0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlSnxTrue1(state: Tlstate[Tlseq]) = {val rulearg = ltl_snx_true0.primr_testfunc(state)
  			       List((ltl_snx_true0.primr_name,() => ltl_snx_true0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlSnxFalse1(state: Tlstate[Tlseq]) = {val rulearg = ltl_snx_false0.primr_testfunc(state)
  			        List((ltl_snx_false0.primr_name,() => ltl_snx_false0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlLstSnx1(state: Tlstate[Tlseq]) = {val rulearg = ltl_lst_snx0.primr_testfunc(state)
  			      List((ltl_lst_snx0.primr_name,() => ltl_lst_snx0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlSnxDnfNew1(state: Tlstate[Tlseq]) = {val rulearg = ltl_snx_dnf_new0.primr_testfunc(state)
  				 List((ltl_snx_dnf_new0.primr_name,() => ltl_snx_dnf_new0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlSnxCnfNew1(state: Tlstate[Tlseq]) = {val rulearg = ltl_snx_cnf_new0.primr_testfunc(state)
  				 List((ltl_snx_cnf_new0.primr_name,() => ltl_snx_cnf_new0.primr_appfunc(state,rulearg)))}
  
  // One option for lt ite 1; ltl_lt_posneg then runs prop_ite_posneg on the result.
  def anonfunLtlLtIte11(state: Tlstate[Tlseq]) = {val rulearg = ltl_lt_ite_10.primr_testfunc(state)
  			       List((ltl_lt_ite_10.primr_name,() => ltl_lt_ite_10.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlAlwev1(state: Tlstate[Tlseq]) = {val rulearg = ltl_alwev0.primr_testfunc(state)
  			   List((ltl_alwev0.primr_name,() => ltl_alwev0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlAlwevIte1(state: Tlstate[Tlseq]) = {val rulearg = ltl_alwev_ite0.primr_testfunc(state)
  				List((ltl_alwev_ite0.primr_name,() => ltl_alwev_ite0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlAlwevNotLast1(state: Tlstate[Tlseq]) = {val rulearg = ltl_alwev_not_last0.primr_testfunc(state)
  				    List((ltl_alwev_not_last0.primr_name,() => ltl_alwev_not_last0.primr_appfunc(state,rulearg)))}
  
  // Applies rule to the state below the always and lifts each result back up
  def anonfunLtlAlwLem1(rule: Tlrule[Tlseq, Tlseq]) : Tlrule[Tlseq, Tlseq] = 
       // Same lifting as for wnx, keyed by hashval_alw.
       r_make("", 
	      (state : Tlstate[Tlseq]) => 
		{val(downstate,mt) = ltl_alw_lem0.prims_downfun(state)
		     val opts = rule.r_func(downstate)
		     if (opts.isEmpty)
		       throw Basicfuns.fail
		     else 
		       opts.map((opt) => (opt._1,
					  () => {val rulestate = opt._2.apply()
						 ltl_alw_lem0.prims_upfun(state,mt,rulestate)}))
		   },
              Hashval.hashval_alw)
  
  // One option for ltl_alw; the same primitive backs both unwind always variants.
  def anonfunLtlAlw1(state: Tlstate[Tlseq]) = {val rulearg = ltl_alw0.primr_testfunc(state)
  				 List((ltl_alw0.primr_name,() => ltl_alw0.primr_appfunc(state,rulearg)))}
  
  // One option for alw safe; the marker parameter is resolved inside the primitive's test.
  def anonfunLtlAlwSafe1(state: Tlstate[Tlseq]) = {val rulearg = ltl_alw_safe0.primr_testfunc(state)
  			       List((ltl_alw_safe0.primr_name,() => ltl_alw_safe0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlAlwTrue1(state: Tlstate[Tlseq]) = {val rulearg = ltl_alw_true0.primr_testfunc(state)
  			       List((ltl_alw_true0.primr_name,() => ltl_alw_true0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlAlwFalse1(state: Tlstate[Tlseq]) = {val rulearg = ltl_alw_false0.primr_testfunc(state)
  			        List((ltl_alw_false0.primr_name,() => ltl_alw_false0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlAlwLast1(state: Tlstate[Tlseq]) = {val rulearg = ltl_alw_last0.primr_testfunc(state)
  			      List((ltl_alw_last0.primr_name,() => ltl_alw_last0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlAlwAlw1(state: Tlstate[Tlseq]) = {val rulearg = ltl_alw_alw0.primr_testfunc(state)
  			     List((ltl_alw_alw0.primr_name,() => ltl_alw_alw0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlAlwEvAlw1(state: Tlstate[Tlseq]) = {val rulearg = ltl_alw_ev_alw0.primr_testfunc(state)
  				List((ltl_alw_ev_alw0.primr_name,() => ltl_alw_ev_alw0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlAlwUnls1(state: Tlstate[Tlseq]) = {val rulearg = ltl_alw_unls0.primr_testfunc(state)
  			      List((ltl_alw_unls0.primr_name,() => ltl_alw_unls0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlAlwSus1(state: Tlstate[Tlseq]) = {val rulearg = ltl_alw_sus0.primr_testfunc(state)
  			     List((ltl_alw_sus0.primr_name,() => ltl_alw_sus0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlAlwWnx1(state: Tlstate[Tlseq]) = {val rulearg = ltl_alw_wnx0.primr_testfunc(state)
  			     List((ltl_alw_wnx0.primr_name,() => ltl_alw_wnx0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlAlwNeg1(state: Tlstate[Tlseq]) = {val rulearg = ltl_alw_neg0.primr_testfunc(state)
  			     List((ltl_alw_neg0.primr_name,() => ltl_alw_neg0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlLstAlw1(state: Tlstate[Tlseq]) = {val rulearg = ltl_lst_alw0.primr_testfunc(state)
  			     List((ltl_lst_alw0.primr_name,() => ltl_lst_alw0.primr_appfunc(state,rulearg)))}
  
  // One option for not alw; it applies to a negated \G.
  def anonfunLtlNotAlw1(state: Tlstate[Tlseq]) = {val rulearg = ltl_not_alw0.primr_testfunc(state)
  			     List((ltl_not_alw0.primr_name,() => ltl_not_alw0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlNotAlwEv1(state: Tlstate[Tlseq]) = {val rulearg = ltl_not_alw_ev0.primr_testfunc(state)
  				List((ltl_not_alw_ev0.primr_name,() => ltl_not_alw_ev0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlAlwPos1(state: Tlstate[Tlseq]) = {val rulearg = ltl_alw_pos0.primr_testfunc(state)
  				List((ltl_alw_pos0.primr_name,() => ltl_alw_pos0.primr_appfunc(state,rulearg)))}
  
  // Applies rule to the state below the eventually and lifts each result back up
  def anonfunLtlEvLem1(rule : Tlrule[Tlseq, Tlseq]): Tlrule[Tlseq, Tlseq] = 
          // Same lifting as for wnx, keyed by hashval_ev.
          Genrule.r_make("", 
		   (state: Tlstate[Tlseq]) => 
 	             {val(downstate,mt) = ltl_ev_lem0.prims_downfun(state)
			  val opts = rule.r_func(downstate)
			  if (opts.isEmpty)
			    throw Basicfuns.fail
			  else 
			    opts.map((opt) => (opt._1,
					       () => {val rulestate = opt._2.apply()
						      ltl_ev_lem0.prims_upfun(state,mt,rulestate)}))
			},
			  Hashval.hashval_ev)
  
  // One option for ltl_ev, the now-or-\X unwinding.
  def anonfunLtlEv1(state: Tlstate[Tlseq]) = {val rulearg = ltl_ev0.primr_testfunc(state)
  			 List((ltl_ev0.primr_name,() => ltl_ev0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlEvLive1(state: Tlstate[Tlseq]) = {val rulearg = ltl_ev_live0.primr_testfunc(state)
  			       List((ltl_ev_live0.primr_name,() => ltl_ev_live0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlEvTrue1(state: Tlstate[Tlseq]) = {val rulearg = ltl_ev_true0.primr_testfunc(state)
  			       List((ltl_ev_true0.primr_name,() => ltl_ev_true0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlEvFalse1(state: Tlstate[Tlseq]) = {val rulearg = ltl_ev_false0.primr_testfunc(state)
  			        List((ltl_ev_false0.primr_name,() => ltl_ev_false0.primr_appfunc(state,rulearg)))} 

  def anonfunLtlEvEv1(state: Tlstate[Tlseq]) = {val rulearg = ltl_ev_ev0.primr_testfunc(state)
			   List((ltl_ev_ev0.primr_name,() => ltl_ev_ev0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlEvSnx1(state: Tlstate[Tlseq]) = {val rulearg = ltl_ev_snx0.primr_testfunc(state)
  			    List((ltl_ev_snx0.primr_name,() => ltl_ev_snx0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlEvPos1(state: Tlstate[Tlseq]) = {val rulearg = ltl_ev_pos0.primr_testfunc(state)
  			    List((ltl_ev_pos0.primr_name,() => ltl_ev_pos0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlLstEv1(state: Tlstate[Tlseq]) = {val rulearg = ltl_lst_ev0.primr_testfunc(state)
  			     List((ltl_lst_ev0.primr_name,() => ltl_lst_ev0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlEvNeg1(state: Tlstate[Tlseq]) = {val rulearg = ltl_ev_neg0.primr_testfunc(state)
  				    List((ltl_ev_neg0.primr_name,() => ltl_ev_neg0.primr_appfunc(state,rulearg)))}
  
  // Applies rule to the state below the until and lifts each result back up
  def anonfunLtlUntlLem11(rule: Tlrule[Tlseq, Tlseq]) : Tlrule[Tlseq, Tlseq] = Genrule.r_make("", 
	   (state: Tlstate[Tlseq]) => {val(downstate,mt) = ltl_untl_lem_10.prims_downfun(state)
				     val opts = rule.r_func(downstate)
				     if (opts.isEmpty)
				       throw Basicfuns.fail
				     else 
				       opts.map((opt) => (opt._1,
							  () => {val rulestate = opt._2.apply()
								 ltl_untl_lem_10.prims_upfun(state,mt,rulestate)}))},
				       Hashval.hashval_until)
  
  // Applies rule to the state below the until and lifts each result back up
  def anonfunLtlUntlLem21(rule: Tlrule[Tlseq, Tlseq]) : Tlrule[Tlseq, Tlseq] =  Genrule.r_make("", 
	   (state: Tlstate[Tlseq]) => {val (downstate,mt) = ltl_untl_lem_20.prims_downfun(state)
				    val opts = rule.r_func(downstate)
				    if (opts.isEmpty)
				      throw Basicfuns.fail
				    else 
				      opts.map((opt) => (opt._1,
							 () => {val rulestate = opt._2.apply()
								ltl_untl_lem_20.prims_upfun(state,mt,rulestate)}))
       				      },
				      Hashval.hashval_until)

  def anonfunLtlUntl1(state: Tlstate[Tlseq]) = {val rulearg = ltl_untl0.primr_testfunc(state)
  				  List((ltl_untl0.primr_name,() => ltl_untl0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlUntlLive1(state: Tlstate[Tlseq]) = {val rulearg = ltl_untl_live0.primr_testfunc(state)
  				 List((ltl_untl_live0.primr_name,() => ltl_untl_live0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlUntlTrue11(state: Tlstate[Tlseq]) = {val rulearg = ltl_untl_true_10.primr_testfunc(state)
  				 List((ltl_untl_true_10.primr_name,() => ltl_untl_true_10.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlUntlFalse11(state: Tlstate[Tlseq]) = {val rulearg = ltl_untl_false_10.primr_testfunc(state)
  				  List((ltl_untl_false_10.primr_name,() => ltl_untl_false_10.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlUntlTrue21(state: Tlstate[Tlseq]) = {val rulearg = ltl_untl_true_20.primr_testfunc(state)
  				 List((ltl_untl_true_20.primr_name,() => ltl_untl_true_20.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlUntlFalse21(state: Tlstate[Tlseq]) = {val rulearg = ltl_untl_false_20.primr_testfunc(state)
  				  List((ltl_untl_false_20.primr_name,() => ltl_untl_false_20.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlLstUntl1(state: Tlstate[Tlseq]) = {val rulearg = ltl_lst_untl0.primr_testfunc(state)
  			      List((ltl_lst_untl0.primr_name,() => ltl_lst_untl0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlUntlNeg11(state: Tlstate[Tlseq]) = {val rulearg = ltl_untl_neg_10.primr_testfunc(state)
  				List((ltl_untl_neg_10.primr_name,() => ltl_untl_neg_10.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlUntlPos21(state: Tlstate[Tlseq]) = {val rulearg = ltl_untl_pos_20.primr_testfunc(state)
   				List((ltl_untl_pos_20.primr_name,() => ltl_untl_pos_20.primr_appfunc(state,rulearg)))}
  
  // One option for until cnd, the first alternative in ltl_untl_dnf_new.
  def anonfunLtlUntlCnd1(state: Tlstate[Tlseq]) = {val rulearg = ltl_untl_cnd0.primr_testfunc(state)
  			      List((ltl_untl_cnd0.primr_name,() => ltl_untl_cnd0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlUntlCnfNew1(state: Tlstate[Tlseq]) = {val rulearg = ltl_untl_cnf_new0.primr_testfunc(state)
  				List((ltl_untl_cnf_new0.primr_name,() => ltl_untl_cnf_new0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlUntlIte21(state: Tlstate[Tlseq]) = {val rulearg = ltl_untl_ite_20.primr_testfunc(state)
  				List((ltl_untl_ite_20.primr_name,() => ltl_untl_ite_20.primr_appfunc(state,rulearg)))}
  
  
  // Bridges the state parameter of the lgth dnf rule to ltl_lgth_dnf_tst, which returns the
  // deferred side bindings.
  def anonfunLtlLgthDnf01(state: Tlstate[(Expr,Expr)]) = ltl_lgth_dnf_tst(state)
  // One option for the lgth dnf primitive, already wrapped by primr_dnfp.
  def anonfunLtlLgthDnf1(state: Tlstate[Tlseq]) = {val rulearg = ltl_lgth_dnf0.primr_testfunc(state)
   				List((ltl_lgth_dnf0.primr_name,() => ltl_lgth_dnf0.primr_appfunc(state,rulearg)))}
  
   // Same test as the plain lgth dnf rule: both rules bind the pair ($psi, $phi) in the same way.
   def anonfunLtlLgthLastDnf01(state: Tlstate[(Expr,Expr)]) = ltl_lgth_dnf_tst(state)
   def anonfunLtlLgthLastDnf1(state: Tlstate[Tlseq]) = {val rulearg = ltl_lgth_last_dnf0.primr_testfunc(state)
   				    List((ltl_lgth_last_dnf0.primr_name,() => ltl_lgth_last_dnf0.primr_appfunc(state,rulearg)))}

   // Bridges the pair parameter of the lgth last cnf rule to ltl_lgth_cnf_tst.
   def anonfunLtlLgthLastCnf01(obj : (Expr,Expr)) = ltl_lgth_cnf_tst(obj)
   def anonfunLtlLgthLastCnf1(state: Tlstate[Tlseq]) = {val rulearg = ltl_lgth_last_cnf0.primr_testfunc(state)
   				    List((ltl_lgth_last_cnf0.primr_name,() => ltl_lgth_last_cnf0.primr_appfunc(state,rulearg)))}
  
   // Applies rule to the state below the unless and lifts each result back up
   def anonfunLtlUnlsLem11(rule: Tlrule[Tlseq, Tlseq]): Tlrule[Tlseq, Tlseq] = 
           // Lifting for unless lem 1, keyed by hashval_unless.
           Genrule.r_make("", 
		   (state: Tlstate[Tlseq]) => {val(downstate,mt) = ltl_unls_lem_10.prims_downfun(state)
					    val opts = rule.r_func(downstate)
					    if (opts.isEmpty)
					      throw Basicfuns.fail
					    else 
					      opts.map((opt) => (opt._1,
								 () => {val rulestate = opt._2.apply()
									ltl_unls_lem_10.prims_upfun(state,mt,rulestate)}))},
				       Hashval.hashval_unless)
  
   // Applies rule to the state below the unless and lifts each result back up
   def anonfunLtlUnlsLem21(rule: Tlrule[Tlseq, Tlseq]): Tlrule[Tlseq, Tlseq] = 
           // Lifting for unless lem 2; it differs from unless lem 1 only in the primitive used.
           Genrule.r_make("", 
		   (state: Tlstate[Tlseq]) => {val(downstate,mt) = ltl_unls_lem_20.prims_downfun(state)
					    val opts = rule.r_func(downstate)
					    if (opts.isEmpty)
					      throw Basicfuns.fail
					    else 
					      opts.map((opt) => (opt._1,
								 () =>{val rulestate = opt._2.apply()
								       ltl_unls_lem_20.prims_upfun(state,mt,rulestate)}))},
				       Hashval.hashval_unless)
       
   // One option for ltl_unls, which also backs ltl_unls_dnf.
   def anonfunLtlUnls1(state: Tlstate[Tlseq]) = {val rulearg = ltl_unls0.primr_testfunc(state)
  				   List((ltl_unls0.primr_name,() => ltl_unls0.primr_appfunc(state,rulearg)))}
  
   // One option for relyguar; it matches only unless formulas whose right argument repeats the
   // left as a conjunct.
   def anonfunLtlRelyguar1(state: Tlstate[Tlseq]) = {val rulearg = ltl_relyguar0.primr_testfunc(state)
  				       List((ltl_relyguar0.primr_name,() => ltl_relyguar0.primr_appfunc(state,rulearg)))}
  
   def anonfunLtlRelyguar21(state: Tlstate[Tlseq]) = {val rulearg = ltl_relyguar20.primr_testfunc(state)
  				        List((ltl_relyguar20.primr_name,() => ltl_relyguar20.primr_appfunc(state,rulearg)))}
  
   def anonfunLtlUnlsSafe1(state: Tlstate[Tlseq]) = {val rulearg = ltl_unls_safe0.primr_testfunc(state)
   				       List((ltl_unls_safe0.primr_name,() => ltl_unls_safe0.primr_appfunc(state,rulearg)))}
  
   def anonfunLtlRelyguarSafe1(state: Tlstate[Tlseq]) = {val rulearg = ltl_relyguar_safe0.primr_testfunc(state)
  					    List((ltl_relyguar_safe0.primr_name,() => ltl_relyguar_safe0.primr_appfunc(state,rulearg)))}
  
   def anonfunLtlRelyguar2Safe1(state: Tlstate[Tlseq]) = {val rulearg = ltl_relyguar2_safe0.primr_testfunc(state)
  					     List((ltl_relyguar2_safe0.primr_name,() => ltl_relyguar2_safe0.primr_appfunc(state,rulearg)))}
  
   def anonfunLtlUnlsTrue11(state: Tlstate[Tlseq]) = {val rulearg = ltl_unls_true_10.primr_testfunc(state)
  				  List((ltl_unls_true_10.primr_name,() => ltl_unls_true_10.primr_appfunc(state,rulearg)))}
  
   def anonfunLtlUnlsFalse11(state: Tlstate[Tlseq]) = {val rulearg = ltl_unls_false_10.primr_testfunc(state)
  				   List((ltl_unls_false_10.primr_name,() => ltl_unls_false_10.primr_appfunc(state,rulearg)))}
  
   def anonfunLtlUnlsTrue21(state: Tlstate[Tlseq]) = {val rulearg = ltl_unls_true_20.primr_testfunc(state)
  				  List((ltl_unls_true_20.primr_name,() => ltl_unls_true_20.primr_appfunc(state,rulearg)))}
  
   def anonfunLtlUnlsFalse21(state: Tlstate[Tlseq]) = {val rulearg = ltl_unls_false_20.primr_testfunc(state)
  				   List((ltl_unls_false_20.primr_name,() => ltl_unls_false_20.primr_appfunc(state,rulearg)))}
  
   def anonfunLtlUnlsNeg11(state: Tlstate[Tlseq]) = {val rulearg = ltl_unls_neg_10.primr_testfunc(state)
  				List((ltl_unls_neg_10.primr_name,() => ltl_unls_neg_10.primr_appfunc(state,rulearg)))}
  
   def anonfunLtlUnlsPos21(state: Tlstate[Tlseq]) = {val rulearg = ltl_unls_pos_20.primr_testfunc(state)
  				    List((ltl_unls_pos_20.primr_name,() => ltl_unls_pos_20.primr_appfunc(state,rulearg)))}
  
   def anonfunLtlLstUnls1(state: Tlstate[Tlseq]) = {val rulearg = ltl_lst_unls0.primr_testfunc(state)
  			      List((ltl_lst_unls0.primr_name,() => ltl_lst_unls0.primr_appfunc(state,rulearg)))}
  
   // One option for the unless cnf primitive, before r_cnfp wraps it.
   def anonfunLtlUnlsCnfNew1(state: Tlstate[Tlseq]) = {val rulearg = ltl_unls_cnf_new0.primr_testfunc(state)
  				  List((ltl_unls_cnf_new0.primr_name,() => ltl_unls_cnf_new0.primr_appfunc(state,rulearg)))}

  /*********************************************************************
  * LTL with General LEMMA                                             *
  *********************************************************************/

  def ltl_ev_lem_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state : Tlstate[Tlseq]) => {
      // Goes below the \F using the lemma primitive; mt carries what prims_upfun needs to rebuild
      // the outer state.
      val (downstate, mt) = ltl_ev_lem0.prims_downfun(state)
      // ruf returns a single state, so unlike the option-list strategies there is no empty case to
      // handle.
      val rulestate = ruf(downstate)
      ltl_ev_lem0.prims_upfun(state, mt, rulestate)
    }

  def ltl_ev_ctxtlem_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    // pstrat is built once per call of ltl_ev_ctxtlem_fun and shared by every state the returned
    // function handles. It is constructed like ltl_ev_ctxtprimlem.
    val pstrat = StrategyFct.prims_path_prefix(List(0), ltl_ev_lem0)
    (state : Tlstate[Tlseq]) => {
      // The prefix List(0) sends the lemma to the first operand before going below the \F.
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
    }
  }

  /*********************************************************************
  * LTL with EVENTUALLY                                                *
  *********************************************************************/

  def ltl_ev_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    // Test and application run back to back. A failing test propagates to the caller, since
    // nothing here catches it.
    val rulearg = ltl_ev0.primr_testfunc(state)
    ltl_ev0.primr_appfunc(state, rulearg)
  }

  // Applies ev live; the fresh $vl and $tau come from the marker parameter inside the primitive.
  def ltl_ev_live_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_ev_live0.primr_testfunc(state)
    ltl_ev_live0.primr_appfunc(state, rulearg)
  }

  def ltl_ev_true_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_ev_true0.primr_testfunc(state)
    ltl_ev_true0.primr_appfunc(state, rulearg)
  }

  def ltl_ev_false_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_ev_false0.primr_testfunc(state)
    ltl_ev_false0.primr_appfunc(state, rulearg)
  }

  def ltl_ev_ev_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_ev_ev0.primr_testfunc(state)
    ltl_ev_ev0.primr_appfunc(state, rulearg)
  }

  def ltl_ev_snx_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_ev_snx0.primr_testfunc(state)
    ltl_ev_snx0.primr_appfunc(state, rulearg)
  }

  def ltl_ev_pos_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_ev_pos0.primr_testfunc(state)
    ltl_ev_pos0.primr_appfunc(state, rulearg)
  }

  def ltl_lst_ev_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_lst_ev0.primr_testfunc(state)
    ltl_lst_ev0.primr_appfunc(state, rulearg)
  }

  // rfun_dnfp applied to the plain ev function, the function analog of ltl_ev_dnf.
  def ltl_ev_dnf_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_dnfp(ltl_ev_fun)(state)

  // Function analog of ltl_ev_cnf, and the same shape anonfunLtlPreFuns6 builds from ltl_ev0.
  def ltl_ev_cnf_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_cnfp(ltl_ev_fun)(state)

  // Applies the conditional \F step; the premise not $phi is checked by the primitive's test.
  def ltl_ev_neg_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_ev_neg0.primr_testfunc(state)
    ltl_ev_neg0.primr_appfunc(state, rulearg)
  }

  //This is a generic function to extract the liveness condition
  def ltl_ev_extract_live[A,B](live_f:A, safe_f:B) : Tlrule[Tlseq,Tlseq] =
    // The returned rule is ltl_ev_live under the name ev extract live.
    r_set_name("ev extract live",ltl_ev_live)
  def ltl_ev_extract_live_ctxt[A,B](live_f:A, safe_f:B) : Tlrule[Tlseq,Tlseq] =
    // Context variant: ltl_ev_live wrapped by Genrule.r_path_empty and renamed.
    r_set_name("ev extract live ctxt",Genrule.r_path_empty(ltl_ev_live))

  /*********************************************************************
  * LTL with UNTIL                                                     *
  *********************************************************************/

  def ltl_untl_lem_1_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state : Tlstate[Tlseq]) => {
      // Uses the lemma on the left argument of the until.
      val (downstate, mt) = ltl_untl_lem_10.prims_downfun(state)
      val rulestate = ruf(downstate)
      ltl_untl_lem_10.prims_upfun(state, mt, rulestate)
    }

  def ltl_untl_ctxtlem_1_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    // The prefix List(0) selects the left argument of the until, as in ltl_untl_ctxtprimlem_1.
    val pstrat = StrategyFct.prims_path_prefix(List(0), ltl_untl_lem_10)
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
    }
  }

  def ltl_untl_lem_2_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state : Tlstate[Tlseq]) => {
      // Uses the lemma on the right argument of the until.
      val (downstate, mt) = ltl_untl_lem_20.prims_downfun(state)
      val rulestate = ruf(downstate)
      ltl_untl_lem_20.prims_upfun(state, mt, rulestate)
    }

  def ltl_untl_ctxtlem_2_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    // The prefix List(1) selects the right argument, as in ltl_untl_ctxtprimlem_2.
    val pstrat = StrategyFct.prims_path_prefix(List(1), ltl_untl_lem_20)
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
    }
  }

  def ltl_untl_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_untl0.primr_testfunc(state)
    ltl_untl0.primr_appfunc(state, rulearg)
  }

  def ltl_untl_live_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_untl_live0.primr_testfunc(state)
    ltl_untl_live0.primr_appfunc(state, rulearg)
  }

  def ltl_untl_true_1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_untl_true_10.primr_testfunc(state)
    ltl_untl_true_10.primr_appfunc(state, rulearg)
  }

  def ltl_untl_false_1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_untl_false_10.primr_testfunc(state)
    ltl_untl_false_10.primr_appfunc(state, rulearg)
  }

  def ltl_untl_true_2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_untl_true_20.primr_testfunc(state)
    ltl_untl_true_20.primr_appfunc(state, rulearg)
  }

  def ltl_untl_false_2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_untl_false_20.primr_testfunc(state)
    ltl_untl_false_20.primr_appfunc(state, rulearg)
  }

  def ltl_lst_untl_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_lst_untl0.primr_testfunc(state)
    ltl_lst_untl0.primr_appfunc(state, rulearg)
  }

  def ltl_untl_neg_1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_untl_neg_10.primr_testfunc(state)
    ltl_untl_neg_10.primr_appfunc(state, rulearg)
  }

  def ltl_untl_pos_2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_untl_pos_20.primr_testfunc(state)
    ltl_untl_pos_20.primr_appfunc(state, rulearg)
  }

  // Applies until cnd, whose second disjunct also carries not $psi.
  def ltl_untl_cnd_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_untl_cnd0.primr_testfunc(state)
    ltl_untl_cnd0.primr_appfunc(state, rulearg)
  }

  def ltl_untl_cnf_new_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_untl_cnf_new0.primr_testfunc(state)
    ltl_untl_cnf_new0.primr_appfunc(state, rulearg)
  }

  def ltl_untl_ite_2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_untl_ite_20.primr_testfunc(state)
    ltl_untl_ite_20.primr_appfunc(state, rulearg)
  }

  // Function form of ltl_until_posneg: until ite 2, then prop_ite_posneg on its result.
  def ltl_until_posneg_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(ltl_untl_ite_2_fun, prop_ite_posneg_fun)(state)

  def ltl_untl_extract_live[A,B](live_f:A, safe_f:B) : Tlrule[Tlseq,Tlseq] =
    // The returned rule is ltl_untl_live renamed until extract live.
    r_set_name("until extract live",ltl_untl_live)
  def ltl_untl_extract_live_ctxt[A,B](live_f:A, safe_f:B) : Tlrule[Tlseq,Tlseq] =
    // Context variant wrapped by Genrule.r_path_empty.
    r_set_name("until extract live ctxt",Genrule.r_path_empty(ltl_untl_live))

  /*********************************************************************
  * LTL with LENGTH                                                    *
  *********************************************************************/

  def ltl_lgth_dnf_app[A](state : Tlstate[A], phi:Expr, phis:List[Expr], psis:List[Expr]) : Tlstate[((List[Xov],Expr),Expr)] = {
    // devinfo is passed through to the variable generator.
    val devinfo = state.st_devinfo
    // psi is the conjunction of the conjuncts of $psi that are not conjuncts of $phi. Example:
    // $psi = a and b with $phi = a gives psi = b.
    val psi = FormulaFct.mk_conjunction(Primitive.detdifference(psis,phis))
    // ys are the unprimed variables of psi; each gets a static replacement in xs.
    val ys = psi.unprimedvars
    // forbs starts as every variable of $phi and psi, so the new names keep clear of them.
    var forbs = Primitive.detunion_eq(phi.allvars,psi.allvars)
    // pats starts from the variables of the state.
    var pats = state.st_vars
    // xs comes from Variables.get_new_static_vars_if_needed, given ys, pats, forbs and devinfo.
    val xs = Variables.get_new_static_vars_if_needed(ys,pats,forbs,devinfo)
    // theta pairs each unprimed variable with its replacement; zip stops at the shorter list.
    var theta : List[(Expr,Expr)] = ys zip xs
    // ys1 are the variables of psi that occur primed.
    val ys1 = psi.primedvars
    // forbs gains xs before the primed replacements are chosen, so xs1 cannot reuse a name from
    // xs.
    forbs = Primitive.detunion_eq(xs,forbs)
    // pats also absorbs the enlarged forbs.
    pats = Primitive.detunion_eq(pats,forbs)
    val xs1 = Variables.get_new_static_vars_if_needed(ys1,pats,forbs,devinfo)
    // Each primed variable y, as the expression y', is mapped to its own replacement.
    theta = theta:::(ys1.map(ExprConstrs.mkprime) zip xs1)
    val ys2 = psi.dprimedvars
    // Double-primed occurrences are mapped back to the plain variable: y'' becomes y.
    theta = theta:::(ys2.map(ExprConstrs.mkdprime) zip ys2)
    // vl0 lists the variables the existential binds: the unprimed replacements, then the primed
    // ones.
    val vl0 = xs:::xs1
    // psi1 equates each replacement with what it stands for: replacement = x for unprimed
    // variables, replacement = y' for primed ones.
    val _psi1 = FormulaFct.mk_conjunction(Primitive.Map2(Exprfuns.mkeq,xs,ys)
       ::: Primitive.Map2(Exprfuns.mkeq,xs1,ys1.map(ExprConstrs.mkprime)))
    // psi0 is psi with theta applied. Example: with psi = (x' = x + 1) and new names x0 for x and
    // x1 for x', psi1 is x0 = x and x1 = x', and psi0 is x1 = x0 + 1.
    val _psi0 = psi.mapping_apply_expr(theta)
    // The object ((vl0, psi1), psi0) is what the rule binds to $vl0, $psi1 and $psi0.
    state.setSt_obj(((vl0,_psi1),_psi0))
  }

  def ltl_lgth_dnf_tst(state : Tlstate[(Expr,Expr)]) : () => Tlstate[((List[Xov],Expr),Expr)] = {
    // obj is the pair bound by mksparam_state from PatPair(psimv, phimv), so $psi comes first and
    // $phi second.
    val obj = state.st_obj
    val psi = obj._1
    val phi = obj._2
    // Both sides are split into conjunct lists, the form ltl_lgth_dnf_app takes.
    val phis = phi.split_conjunction
    val psis = psi.split_conjunction
    if (!Primitive.subsetp(phis,psis)) fail
    () => ltl_lgth_dnf_app(state,phi,phis,psis)
  }

  def ltl_lgth_dnf_fun(state:Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_lgth_dnf0.primr_testfunc(state)
    ltl_lgth_dnf0.primr_appfunc(state, rulearg)
  }

  def ltl_lgth_last_dnf_fun(state:Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_lgth_last_dnf0.primr_testfunc(state)
    ltl_lgth_last_dnf0.primr_appfunc(state, rulearg)
  }

  // Joins the conjuncts of $psi that $phi lacks and passes the conjunction through
  // FormulaFct.mk_t_f_neg. The result is bound to $psi1, the antecedent of the \W step in the last
  // cnf rule. Example: $psi = a and b with $phi = a gives mk_t_f_neg applied to b.
  def ltl_lgth_cnf_app( phis:List[Expr], psis:List[Expr]) : Expr = {
    FormulaFct.mk_t_f_neg(FormulaFct.mk_conjunction(Primitive.detdifference(psis,phis)))
  }

  def ltl_lgth_cnf_tst(obj : (Expr,Expr)) : () => Expr = {
    // obj is the ($psi, $phi) pair from the PatPair given to Param.mksparam.
    val psi = obj._1
    val phi = obj._2
    val phis = phi.split_conjunction
    val psis = psi.split_conjunction
    if (!Primitive.subsetp(phis,psis)) fail
    () => ltl_lgth_cnf_app(phis,psis)
  }

  def ltl_lgth_last_cnf_fun(state:Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_lgth_last_cnf0.primr_testfunc(state)
    ltl_lgth_last_cnf0.primr_appfunc(state, rulearg)
  }

  /*********************************************************************
  * LTL with UNLESS                                                    *
  *********************************************************************/

  def ltl_unls_lem_1_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state : Tlstate[Tlseq]) => {
      // Uses the lemma on the left argument of the unless.
      val (downstate, mt) = ltl_unls_lem_10.prims_downfun(state)
      val rulestate = ruf(downstate)
      ltl_unls_lem_10.prims_upfun(state, mt, rulestate)
    }

  def ltl_unls_ctxtlem_1_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    // The prefix List(0) selects the left argument of the unless.
    val pstrat = StrategyFct.prims_path_prefix(List(0), ltl_unls_lem_10)
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
    }
  }

  def ltl_unls_lem_2_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = ltl_unls_lem_20.prims_downfun(state)
      val rulestate = ruf(downstate)
      ltl_unls_lem_20.prims_upfun(state, mt, rulestate)
    }

  def ltl_unls_ctxtlem_2_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    // The prefix List(1) selects the right argument of the unless.
    val pstrat = StrategyFct.prims_path_prefix(List(1), ltl_unls_lem_20)
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
    }
  }

  def ltl_unls_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_unls0.primr_testfunc(state)
    ltl_unls0.primr_appfunc(state, rulearg)
  }

  // Applies relyguar; the left argument must reappear as a conjunct of the right one.
  def ltl_relyguar_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_relyguar0.primr_testfunc(state)
    ltl_relyguar0.primr_appfunc(state, rulearg)
  }

  def ltl_relyguar2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_relyguar20.primr_testfunc(state)
    ltl_relyguar20.primr_appfunc(state, rulearg)
  }

  // Applies unless safe; $vl and $tau come from the marker parameter.
  def ltl_unls_safe_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_unls_safe0.primr_testfunc(state)
    ltl_unls_safe0.primr_appfunc(state, rulearg)
  }

  def ltl_relyguar_safe_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_relyguar_safe0.primr_testfunc(state)
    ltl_relyguar_safe0.primr_appfunc(state, rulearg)
  }

  def ltl_relyguar2_safe_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_relyguar2_safe0.primr_testfunc(state)
    ltl_relyguar2_safe0.primr_appfunc(state, rulearg)
  }

  def ltl_unls_true_1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_unls_true_10.primr_testfunc(state)
    ltl_unls_true_10.primr_appfunc(state, rulearg)
  }

  def ltl_unls_false_1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_unls_false_10.primr_testfunc(state)
    ltl_unls_false_10.primr_appfunc(state, rulearg)
  }

  def ltl_unls_true_2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_unls_true_20.primr_testfunc(state)
    ltl_unls_true_20.primr_appfunc(state, rulearg)
  }

  def ltl_unls_false_2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_unls_false_20.primr_testfunc(state)
    ltl_unls_false_20.primr_appfunc(state, rulearg)
  }

  def ltl_unls_neg_1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_unls_neg_10.primr_testfunc(state)
    ltl_unls_neg_10.primr_appfunc(state, rulearg)
  }

  def ltl_unls_pos_2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_unls_pos_20.primr_testfunc(state)
    ltl_unls_pos_20.primr_appfunc(state, rulearg)
  }

  def ltl_lst_unls_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_lst_unls0.primr_testfunc(state)
    ltl_lst_unls0.primr_appfunc(state, rulearg)
  }

  // Seven unless simplifiers combined with r_or1. The neg 1 and last unless rules get simp_f as a
  // post step through PropSimp.simp_post, passed as a thunk. The order differs from ltl_simps: pos
  // 2 comes before neg 1.
  def simpn_unls(simp_f:Tlrule[Tlseq,Tlseq]) : Tlrule[Tlseq,Tlseq] = r_or1(List(ltl_unls_true_1,ltl_unls_false_1,ltl_unls_true_2,
    ltl_unls_false_2,ltl_unls_pos_2, PropSimp.simp_post(ltl_unls_neg_1, () => simp_f),
    PropSimp.simp_post(ltl_lst_unls, () => simp_f)))

  def ltl_unls_cnf_new_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_unls_cnf_new0.primr_testfunc(state)
    ltl_unls_cnf_new0.primr_appfunc(state, rulearg)
  }

  def ltl_unls_ite_1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_unls_ite_10.primr_testfunc(state)
    ltl_unls_ite_10.primr_appfunc(state, rulearg)
  }

  def ltl_unls_ite_2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_unls_ite_20.primr_testfunc(state)
    ltl_unls_ite_20.primr_appfunc(state, rulearg)
  }

  // Function form of ltl_unless_posneg_1: ite on $phi, then prop_ite_posneg.
  def ltl_unless_posneg_1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(ltl_unls_ite_1_fun, prop_ite_posneg_fun)(state)

  // Function form of ltl_unless_posneg_2: ite on $psi, then prop_ite_posneg.
  def ltl_unless_posneg_2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_seq2(ltl_unls_ite_2_fun, prop_ite_posneg_fun)(state)

  def ltl_unls_extract_safe[A,B](live_f:A,safe_f:B) : Tlrule[Tlseq,Tlseq] =
    // The three unless safety rules are combined with r_or, most specific pattern first:
    // relyguar2, then relyguar, then the general unless safe rule.
    r_set_name("unless extract safe", r_or(List(ltl_relyguar2_safe,ltl_relyguar_safe,ltl_unls_safe)))
  def ltl_unls_extract_safe_ctxt[A,B](live_f:A,safe_f:B) : Tlrule[Tlseq,Tlseq] =
    // The context variant wraps the same combination with Genrule.r_path_empty.
    r_set_name("unless extract safe ctxt", Genrule.r_path_empty(r_or(List(ltl_relyguar2_safe,ltl_relyguar_safe,ltl_unls_safe))))

  /*********************************************************************
  * LTL with Sustain                                                   *
  *********************************************************************/

  def ltl_sus_lem_1_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state : Tlstate[Tlseq]) => {
      // Uses the lemma on the left argument of the sustains, where the premise direction is
      // reversed.
      val (downstate, mt) = ltl_sus_lem_10.prims_downfun(state)
      val rulestate = ruf(downstate)
      ltl_sus_lem_10.prims_upfun(state, mt, rulestate)
    }

  def ltl_sus_ctxtlem_1_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    // The prefix List(0) selects the left argument of the sustains.
    val pstrat = StrategyFct.prims_path_prefix(List(0), ltl_sus_lem_10)
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
    }
  }

  def ltl_sus_lem_2_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = ltl_sus_lem_20.prims_downfun(state)
      val rulestate = ruf(downstate)
      ltl_sus_lem_20.prims_upfun(state, mt, rulestate)
    }

  def ltl_sus_ctxtlem_2_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    // The prefix List(1) selects the right argument of the sustains.
    val pstrat = StrategyFct.prims_path_prefix(List(1), ltl_sus_lem_20)
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
    }
  }

  // Applies the sustains unwinding: $psi now, and the \W step when $phi holds.
  def ltl_sus_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_sus0.primr_testfunc(state)
    ltl_sus0.primr_appfunc(state, rulearg)
  }

  def ltl_lst_sus_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_lst_sus0.primr_testfunc(state)
    ltl_lst_sus0.primr_appfunc(state, rulearg)
  }

  def ltl_sus_true_1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_sus_true_10.primr_testfunc(state)
    ltl_sus_true_10.primr_appfunc(state, rulearg)
  }

  def ltl_sus_false_1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_sus_false_10.primr_testfunc(state)
    ltl_sus_false_10.primr_appfunc(state, rulearg)
  }

  def ltl_sus_true_2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_sus_true_20.primr_testfunc(state)
    ltl_sus_true_20.primr_appfunc(state, rulearg)
  }

  def ltl_sus_false_2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_sus_false_20.primr_testfunc(state)
    ltl_sus_false_20.primr_appfunc(state, rulearg)
  }

  def ltl_sus_neg_1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_sus_neg_10.primr_testfunc(state)
    ltl_sus_neg_10.primr_appfunc(state, rulearg)
  }

  // rfun_dnfp over the plain sustains function, the function analog of ltl_sus_dnf.
  def ltl_sus_dnf_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_dnfp(ltl_sus_fun)(state)

  def ltl_sus_cnf_new_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_sus_cnf_new0.primr_testfunc(state)
    ltl_sus_cnf_new0.primr_appfunc(state, rulearg)
  }

  // Applies sustains safe, strengthening the left argument with not $tau.
  def ltl_sus_safe_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = ltl_sus_safe0.primr_testfunc(state)
    ltl_sus_safe0.primr_appfunc(state, rulearg)
  }

  def ltl_sus_extract_safe[A,B](live_f:A,safe_f:B) : Tlrule[Tlseq,Tlseq] =
    // The returned rule is ltl_sus_safe renamed sustains extract safe.
    r_set_name("sustains extract safe", ltl_sus_safe)
  def ltl_sus_extract_safe_ctxt[A,B](live_f:A,safe_f:B) : Tlrule[Tlseq,Tlseq] =
    // Context variant wrapped by Genrule.r_path_empty.
    r_set_name("sustains extract safe ctxt", Genrule.r_path_empty(ltl_sus_safe))

  /* the option lists of the sustains rules and the function lists of the LTL laws */

  def anonfunLtlSus1(state: Tlstate[Tlseq]) = {val rulearg = ltl_sus0.primr_testfunc(state)
    List((ltl_sus0.primr_name, () => ltl_sus0.primr_appfunc(state, rulearg)))}
  def anonfunLtlLstSus1(state: Tlstate[Tlseq]) = {val rulearg = ltl_lst_sus0.primr_testfunc(state)
    List((ltl_lst_sus0.primr_name, () => ltl_lst_sus0.primr_appfunc(state, rulearg)))}
  def anonfunLtlSusTrue11(state: Tlstate[Tlseq]) = {val rulearg = ltl_sus_true_10.primr_testfunc(state)
    List((ltl_sus_true_10.primr_name, () => ltl_sus_true_10.primr_appfunc(state, rulearg)))}
  def anonfunLtlSusFalse11(state: Tlstate[Tlseq]) = {val rulearg = ltl_sus_false_10.primr_testfunc(state)
    List((ltl_sus_false_10.primr_name, () => ltl_sus_false_10.primr_appfunc(state, rulearg)))}
  def anonfunLtlSusTrue21(state: Tlstate[Tlseq]) = {val rulearg = ltl_sus_true_20.primr_testfunc(state)
    List((ltl_sus_true_20.primr_name, () => ltl_sus_true_20.primr_appfunc(state, rulearg)))}
  def anonfunLtlSusFalse21(state: Tlstate[Tlseq]) = {val rulearg = ltl_sus_false_20.primr_testfunc(state)
    List((ltl_sus_false_20.primr_name, () => ltl_sus_false_20.primr_appfunc(state, rulearg)))}
  def anonfunLtlSusNeg11(state: Tlstate[Tlseq]) = {val rulearg = ltl_sus_neg_10.primr_testfunc(state)
    List((ltl_sus_neg_10.primr_name, () => ltl_sus_neg_10.primr_appfunc(state, rulearg)))}
  def anonfunLtlSusCnfNew1(state: Tlstate[Tlseq]) = {val rulearg = ltl_sus_cnf_new0.primr_testfunc(state)
    List((ltl_sus_cnf_new0.primr_name, () => ltl_sus_cnf_new0.primr_appfunc(state, rulearg)))}
  // One option for sustains safe; the marker parameter is resolved in the test.
  def anonfunLtlSusSafe1(state: Tlstate[Tlseq]) = {val rulearg = ltl_sus_safe0.primr_testfunc(state)
    List((ltl_sus_safe0.primr_name, () => ltl_sus_safe0.primr_appfunc(state, rulearg)))}
  // One option for unless ite 1, the first step of ltl_unless_posneg_1.
  def anonfunLtlUnlsIte11(state: Tlstate[Tlseq]) = {val rulearg = ltl_unls_ite_10.primr_testfunc(state)
    List((ltl_unls_ite_10.primr_name, () => ltl_unls_ite_10.primr_appfunc(state, rulearg)))}
  def anonfunLtlUnlsIte21(state: Tlstate[Tlseq]) = {val rulearg = ltl_unls_ite_20.primr_testfunc(state)
    List((ltl_unls_ite_20.primr_name, () => ltl_unls_ite_20.primr_appfunc(state, rulearg)))}
  // Applies rule to the state below the sustains and lifts each result back up
  def anonfunLtlSusLem11(rule: Tlrule[Tlseq, Tlseq]): Tlrule[Tlseq, Tlseq] =
    // Same lifting as the other lemma wrappers in compact form: opt._2() is forced inside the
    // lifting thunk, so the inner application still runs only when the caller forces the option.
    Genrule.r_make("", (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = ltl_sus_lem_10.prims_downfun(state)
      val opts = rule.r_func(downstate)
      if (opts.isEmpty) throw Basicfuns.fail
      else opts.map(opt => (opt._1, () => ltl_sus_lem_10.prims_upfun(state, mt, opt._2())))
    }, Hashval.hashval_sustains)
  // Applies rule to the state below the sustains and lifts each result back up
  def anonfunLtlSusLem21(rule: Tlrule[Tlseq, Tlseq]): Tlrule[Tlseq, Tlseq] =
    // Lifting for sustains lem 2 through ltl_sus_lem_20, keyed by hashval_sustains.
    Genrule.r_make("", (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = ltl_sus_lem_20.prims_downfun(state)
      val opts = rule.r_func(downstate)
      if (opts.isEmpty) throw Basicfuns.fail
      else opts.map(opt => (opt._1, () => ltl_sus_lem_20.prims_upfun(state, mt, opt._2())))
    }, Hashval.hashval_sustains)
  // ltl_lem_funs: each lemma applies ruf below its operator and lifts the result back up
  def anonfunLtlLemFuns1(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    // StrategyFct.prims_apply pairs the lemma primitive with ruf. Each of the ten entries uses the
    // lemma primitive matching its hash in ltl_lem_funs.
    StrategyFct.prims_apply(ltl_wnx_lem0, ruf)
  def anonfunLtlLemFuns2(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    StrategyFct.prims_apply(ltl_snx_lem0, ruf)
  def anonfunLtlLemFuns3(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    StrategyFct.prims_apply(ltl_alw_lem0, ruf)
  def anonfunLtlLemFuns4(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    StrategyFct.prims_apply(ltl_ev_lem0, ruf)
  def anonfunLtlLemFuns5(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    StrategyFct.prims_apply(ltl_untl_lem_10, ruf)
  def anonfunLtlLemFuns6(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    StrategyFct.prims_apply(ltl_untl_lem_20, ruf)
  def anonfunLtlLemFuns7(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    StrategyFct.prims_apply(ltl_unls_lem_10, ruf)
  def anonfunLtlLemFuns8(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    StrategyFct.prims_apply(ltl_unls_lem_20, ruf)
  def anonfunLtlLemFuns9(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    StrategyFct.prims_apply(ltl_sus_lem_10, ruf)
  def anonfunLtlLemFuns10(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    StrategyFct.prims_apply(ltl_sus_lem_20, ruf)
  // ltl_ctxtlem_funs: the same with the path prefix of the operand
  def anonfunLtlCtxtlemFuns1(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    // Uses the path-prefixed primitive, so ruf is applied at the operand, not directly below the
    // operator.
    StrategyFct.prims_apply(ltl_wnx_ctxtprimlem, ruf)
  def anonfunLtlCtxtlemFuns2(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    StrategyFct.prims_apply(ltl_snx_ctxtprimlem, ruf)
  def anonfunLtlCtxtlemFuns3(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    StrategyFct.prims_apply(ltl_alw_ctxtprimlem, ruf)
  def anonfunLtlCtxtlemFuns4(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    StrategyFct.prims_apply(ltl_ev_ctxtprimlem, ruf)
  def anonfunLtlCtxtlemFuns5(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    // The until entries use List(0) for lemma 1 and List(1) for lemma 2, matching the two until
    // context strategies.
    StrategyFct.prims_apply(ltl_untl_ctxtprimlem_1, ruf)
  def anonfunLtlCtxtlemFuns6(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    StrategyFct.prims_apply(ltl_untl_ctxtprimlem_2, ruf)
  def anonfunLtlCtxtlemFuns7(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    StrategyFct.prims_apply(ltl_unls_ctxtprimlem_1, ruf)
  def anonfunLtlCtxtlemFuns8(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    StrategyFct.prims_apply(ltl_unls_ctxtprimlem_2, ruf)
  def anonfunLtlCtxtlemFuns9(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    StrategyFct.prims_apply(ltl_sus_ctxtprimlem_1, ruf)
  def anonfunLtlCtxtlemFuns10(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    StrategyFct.prims_apply(ltl_sus_ctxtprimlem_2, ruf)
  // ltl_simp_funs: the rules of ltl_simps as functions, in the same order
  def anonfunLtlSimpFuns1(state: Tlstate[Tlseq]): Tlstate[Tlseq] = Genrule.primrule_to_rulefun(ltl_wnx_true0)(state)
  def anonfunLtlSimpFuns2(state: Tlstate[Tlseq]): Tlstate[Tlseq] = Genrule.primrule_to_rulefun(ltl_wnx_false0)(state)
  def anonfunLtlSimpFuns3(state: Tlstate[Tlseq]): Tlstate[Tlseq] = Genrule.primrule_to_rulefun(ltl_lst_wnx0)(state)
  def anonfunLtlSimpFuns4(state: Tlstate[Tlseq]): Tlstate[Tlseq] = Genrule.primrule_to_rulefun(ltl_snx_true0)(state)
  def anonfunLtlSimpFuns5(state: Tlstate[Tlseq]): Tlstate[Tlseq] = Genrule.primrule_to_rulefun(ltl_snx_false0)(state)
  def anonfunLtlSimpFuns6(state: Tlstate[Tlseq]): Tlstate[Tlseq] = Genrule.primrule_to_rulefun(ltl_lst_snx0)(state)
  def anonfunLtlSimpFuns7(state: Tlstate[Tlseq]): Tlstate[Tlseq] = Genrule.primrule_to_rulefun(ltl_alw_true0)(state)
  def anonfunLtlSimpFuns8(state: Tlstate[Tlseq]): Tlstate[Tlseq] = Genrule.primrule_to_rulefun(ltl_alw_false0)(state)
  def anonfunLtlSimpFuns9(state: Tlstate[Tlseq]): Tlstate[Tlseq] = Genrule.primrule_to_rulefun(ltl_alw_last0)(state)
  def anonfunLtlSimpFuns10(state: Tlstate[Tlseq]): Tlstate[Tlseq] = Genrule.primrule_to_rulefun(ltl_alw_alw0)(state)
  def anonfunLtlSimpFuns11(state: Tlstate[Tlseq]): Tlstate[Tlseq] = Genrule.primrule_to_rulefun(ltl_alw_ev_alw0)(state)
  def anonfunLtlSimpFuns12(state: Tlstate[Tlseq]): Tlstate[Tlseq] = Genrule.primrule_to_rulefun(ltl_alw_unls0)(state)
  def anonfunLtlSimpFuns13(state: Tlstate[Tlseq]): Tlstate[Tlseq] = Genrule.primrule_to_rulefun(ltl_alw_sus0)(state)
  def anonfunLtlSimpFuns14(state: Tlstate[Tlseq]): Tlstate[Tlseq] = Genrule.primrule_to_rulefun(ltl_alw_neg0)(state)
  def anonfunLtlSimpFuns15(state: Tlstate[Tlseq]): Tlstate[Tlseq] = Genrule.primrule_to_rulefun(ltl_lst_alw0)(state)
  // Entries 16 and 17 hold the negation rules and are keyed by hashval_not in ltl_simp_funs.
  def anonfunLtlSimpFuns16(state: Tlstate[Tlseq]): Tlstate[Tlseq] = Genrule.primrule_to_rulefun(ltl_not_alw0)(state)
  def anonfunLtlSimpFuns17(state: Tlstate[Tlseq]): Tlstate[Tlseq] = Genrule.primrule_to_rulefun(ltl_not_alw_ev0)(state)
  def anonfunLtlSimpFuns18(state: Tlstate[Tlseq]): Tlstate[Tlseq] = Genrule.primrule_to_rulefun(ltl_ev_true0)(state)
  def anonfunLtlSimpFuns19(state: Tlstate[Tlseq]): Tlstate[Tlseq] = Genrule.primrule_to_rulefun(ltl_ev_false0)(state)
  def anonfunLtlSimpFuns20(state: Tlstate[Tlseq]): Tlstate[Tlseq] = Genrule.primrule_to_rulefun(ltl_ev_ev0)(state)
  def anonfunLtlSimpFuns21(state: Tlstate[Tlseq]): Tlstate[Tlseq] = Genrule.primrule_to_rulefun(ltl_ev_snx0)(state)
  def anonfunLtlSimpFuns22(state: Tlstate[Tlseq]): Tlstate[Tlseq] = Genrule.primrule_to_rulefun(ltl_ev_pos0)(state)
  def anonfunLtlSimpFuns23(state: Tlstate[Tlseq]): Tlstate[Tlseq] = Genrule.primrule_to_rulefun(ltl_lst_ev0)(state)
  def anonfunLtlSimpFuns24(state: Tlstate[Tlseq]): Tlstate[Tlseq] = Genrule.primrule_to_rulefun(ltl_untl_true_10)(state)
  def anonfunLtlSimpFuns25(state: Tlstate[Tlseq]): Tlstate[Tlseq] = Genrule.primrule_to_rulefun(ltl_untl_false_10)(state)
  def anonfunLtlSimpFuns26(state: Tlstate[Tlseq]): Tlstate[Tlseq] = Genrule.primrule_to_rulefun(ltl_untl_true_20)(state)
  def anonfunLtlSimpFuns27(state: Tlstate[Tlseq]): Tlstate[Tlseq] = Genrule.primrule_to_rulefun(ltl_untl_false_20)(state)
  def anonfunLtlSimpFuns28(state: Tlstate[Tlseq]): Tlstate[Tlseq] = Genrule.primrule_to_rulefun(ltl_untl_neg_10)(state)
  def anonfunLtlSimpFuns29(state: Tlstate[Tlseq]): Tlstate[Tlseq] = Genrule.primrule_to_rulefun(ltl_untl_pos_20)(state)
  def anonfunLtlSimpFuns30(state: Tlstate[Tlseq]): Tlstate[Tlseq] = Genrule.primrule_to_rulefun(ltl_lst_untl0)(state)
  def anonfunLtlSimpFuns31(state: Tlstate[Tlseq]): Tlstate[Tlseq] = Genrule.primrule_to_rulefun(ltl_unls_true_10)(state)
  def anonfunLtlSimpFuns32(state: Tlstate[Tlseq]): Tlstate[Tlseq] = Genrule.primrule_to_rulefun(ltl_unls_false_10)(state)
  def anonfunLtlSimpFuns33(state: Tlstate[Tlseq]): Tlstate[Tlseq] = Genrule.primrule_to_rulefun(ltl_unls_true_20)(state)
  def anonfunLtlSimpFuns34(state: Tlstate[Tlseq]): Tlstate[Tlseq] = Genrule.primrule_to_rulefun(ltl_unls_false_20)(state)
  def anonfunLtlSimpFuns35(state: Tlstate[Tlseq]): Tlstate[Tlseq] = Genrule.primrule_to_rulefun(ltl_unls_neg_10)(state)
  def anonfunLtlSimpFuns36(state: Tlstate[Tlseq]): Tlstate[Tlseq] = Genrule.primrule_to_rulefun(ltl_unls_pos_20)(state)
  def anonfunLtlSimpFuns37(state: Tlstate[Tlseq]): Tlstate[Tlseq] = Genrule.primrule_to_rulefun(ltl_lst_unls0)(state)
  def anonfunLtlSimpFuns38(state: Tlstate[Tlseq]): Tlstate[Tlseq] = Genrule.primrule_to_rulefun(ltl_sus_true_10)(state)
  def anonfunLtlSimpFuns39(state: Tlstate[Tlseq]): Tlstate[Tlseq] = Genrule.primrule_to_rulefun(ltl_sus_false_10)(state)
  def anonfunLtlSimpFuns40(state: Tlstate[Tlseq]): Tlstate[Tlseq] = Genrule.primrule_to_rulefun(ltl_sus_true_20)(state)
  def anonfunLtlSimpFuns41(state: Tlstate[Tlseq]): Tlstate[Tlseq] = Genrule.primrule_to_rulefun(ltl_sus_false_20)(state)
  def anonfunLtlSimpFuns42(state: Tlstate[Tlseq]): Tlstate[Tlseq] = Genrule.primrule_to_rulefun(ltl_sus_neg_10)(state)
  def anonfunLtlSimpFuns43(state: Tlstate[Tlseq]): Tlstate[Tlseq] = Genrule.primrule_to_rulefun(ltl_lst_sus0)(state)
  // ltl_pre_funs: the rules of ltl_pres as functions, in the same order
  def anonfunLtlPreFuns1(state: Tlstate[Tlseq]): Tlstate[Tlseq] = rfun_dnfp(Genrule.primrule_to_rulefun(ltl_wnx_dnf_new0))(state)
  def anonfunLtlPreFuns2(state: Tlstate[Tlseq]): Tlstate[Tlseq] = rfun_cnfp(Genrule.primrule_to_rulefun(ltl_wnx_cnf_new0))(state)
  def anonfunLtlPreFuns3(state: Tlstate[Tlseq]): Tlstate[Tlseq] = rfun_dnfp(Genrule.primrule_to_rulefun(ltl_snx_dnf_new0))(state)
  def anonfunLtlPreFuns4(state: Tlstate[Tlseq]): Tlstate[Tlseq] = rfun_cnfp(Genrule.primrule_to_rulefun(ltl_snx_cnf_new0))(state)
  // Uses ltl_alw0 directly, the function twin of ltl_alw_dnf without its renaming.
  def anonfunLtlPreFuns5(state: Tlstate[Tlseq]): Tlstate[Tlseq] = rfun_dnfp(Genrule.primrule_to_rulefun(ltl_alw0))(state)
  // Uses ltl_ev0 with rfun_cnfp, matching the cnf choice for \F in ltl_pres.
  def anonfunLtlPreFuns6(state: Tlstate[Tlseq]): Tlstate[Tlseq] = rfun_cnfp(Genrule.primrule_to_rulefun(ltl_ev0))(state)
  // the extraction of liveness and safety conditions
  def anonfunLtlExtractLives1(r1: Tlrule[Tlseq, Tlseq], r2: Tlrule[Tlseq, Tlseq]) = ltl_ev_extract_live(r1, r2)
  def anonfunLtlExtractLives2(r1: Tlrule[Tlseq, Tlseq], r2: Tlrule[Tlseq, Tlseq]) = ltl_untl_extract_live(r1, r2)
  def anonfunLtlExtractLivesCtxt1(r1: Tlrule[Tlseq, Tlseq], r2: Tlrule[Tlseq, Tlseq]) = ltl_ev_extract_live_ctxt(r1, r2)
  def anonfunLtlExtractLivesCtxt2(r1: Tlrule[Tlseq, Tlseq], r2: Tlrule[Tlseq, Tlseq]) = ltl_untl_extract_live_ctxt(r1, r2)
  // The \W and \G safe extractions rename ltl_wnx_safe and ltl_alw_safe inline, while unless and
  // sustains go through their named helpers.
  def anonfunLtlExtractSafes1(r1: Tlrule[Tlseq, Tlseq], r2: Tlrule[Tlseq, Tlseq]) = r_set_name("wnx extract safe", ltl_wnx_safe)
  def anonfunLtlExtractSafes2(r1: Tlrule[Tlseq, Tlseq], r2: Tlrule[Tlseq, Tlseq]) = r_set_name("alw extract safe", ltl_alw_safe)
  def anonfunLtlExtractSafes3(r1: Tlrule[Tlseq, Tlseq], r2: Tlrule[Tlseq, Tlseq]) = ltl_unls_extract_safe(r1, r2)
  def anonfunLtlExtractSafes4(r1: Tlrule[Tlseq, Tlseq], r2: Tlrule[Tlseq, Tlseq]) = ltl_sus_extract_safe(r1, r2)
  // Context forms wrap the same safe rules with Genrule.r_path_empty before renaming.
  def anonfunLtlExtractSafesCtxt1(r1: Tlrule[Tlseq, Tlseq], r2: Tlrule[Tlseq, Tlseq]) = r_set_name("wnx extract safe ctxt", Genrule.r_path_empty(ltl_wnx_safe))
  def anonfunLtlExtractSafesCtxt2(r1: Tlrule[Tlseq, Tlseq], r2: Tlrule[Tlseq, Tlseq]) = r_set_name("alw extract safe ctxt", Genrule.r_path_empty(ltl_alw_safe))
  def anonfunLtlExtractSafesCtxt3(r1: Tlrule[Tlseq, Tlseq], r2: Tlrule[Tlseq, Tlseq]) = ltl_unls_extract_safe_ctxt(r1, r2)
  def anonfunLtlExtractSafesCtxt4(r1: Tlrule[Tlseq, Tlseq], r2: Tlrule[Tlseq, Tlseq]) = ltl_sus_extract_safe_ctxt(r1, r2)
}
