/*
 * Builds a library of propositional rewrite rules and lemma strategies for temporal-logic
 * sequents. It covers negation, conjunction, disjunction, implication and equivalence, including
 * forms built from last, \X, \W, \F and blocked. Each rule starts as a parsed pattern and becomes
 * a prim through primr_mlem, primr_pmlem or prims_lem. It is then wrapped as a Tlrule or Strategy
 * whose apply function is one of the anonfun methods. A parallel family of *_fun methods does the
 * same work as plain state-to-state functions, and the lists in the middle gather the lemma
 * strategies and their hash-tagged function forms for the or and try combinators.
 */
package kiv.tl

import kiv.parser.Parse
import kiv.signature.GlobalSig
import kiv.tl.Genrule.primr_weakenp
import kiv.tl.OperatorFct.{primr_mlem, primr_pmlem, r_or2}
import kiv.tl.StrategyFct.{prims_lem, prims_path_prefix, s_or, s_path_prefix, s_try, s_try2}
import kiv.util.Hashval
import kiv.util.{Basicfuns, Hashval}
import kiv.expr.Expr
import kiv.mvmatch.PatExpr
import kiv.signature.MVentry
import kiv.util.Basicfuns.fail
import kiv.tl.StrategyFct.{prims_path_prefix, sfun_try2}
import kiv.tl.OperatorFct.rfun_or2
import kiv.tl.Param.mksparam_tst
import scala.collection.mutable.HashMap

/**
 * All members live in one object, so its vals are evaluated top to bottom when the object is first
 * used. A val that named another val declared further down would still see null at that moment, so
 * a new rule has to be placed after the prims and patterns it uses. The defs are exempt from this
 * order, which is why the vals can freely refer to the anonfun methods declared far below them.
 */
object PropBasic {


  /**
   * Propositional rewrite rules and lemma strategies for the temporal-logic sequent calculus. Each
   * rule is built in two steps. First a prim is made from a parsed pattern. Then a Tlrule or
   * Strategy wraps it with its apply function. The parsed patterns are object vals, so they are
   * parsed once, when the object is initialised.
   */
// Negation

val parsedvalue_prop_not_lem = Parse.parse_patexpr("($Phi2 -> $Phi1) -> (not $Phi1 -> not $Phi2)")
/**
 * The lemma reads: to turn not $Phi1 into not $Phi2, first prove $Phi2 -> $Phi1; the implication
 * runs backwards because both sides sit under a negation. For example, going from not a to not b
 * needs b -> a. prims_lem turns the pattern into the prim whose prims_downfun and prims_upfun are
 * called by anonfunPropNotLem1, prop_not_lem_fun and the path-prefixed forms.
 */
val prop_not_lem0 = prims_lem("not lem", parsedvalue_prop_not_lem)
/**
 * Lemma strategies are tagged with a connective hash taken directly from Hashval, here
 * hashval_not, while the rewrite rules below copy primr_hash and primr_name from their prims.
 * anonfunPropNotLem1 is the function that receives the inner rule and returns the combined rule.
 */
val prop_not_lem = new Strategy[Tlseq, Tlseq](Hashval.hashval_not, anonfunPropNotLem1 _)
/**
 * s_path_prefix puts the path List(1, 0) in front of the strategy. The result is one of the seven
 * entries of prop_ctxtlems, and prop_not_ctxtlem_fun rebuilds the prim side with the same path.
 */
val prop_not_ctxtlem = s_path_prefix(List(1, 0), prop_not_lem)
/**
 * prims_path_prefix applies the same List(1, 0) prefix at the prim level. The strategy form and
 * the prim form must use equal paths, or the context lemma and its function form would address
 * different positions.
 */
val prop_not_ctxtprimlem = prims_path_prefix(List(1, 0), prop_not_lem0)

/**
 * The rewrite patterns are equivalences written with <->. The left side is what the rule looks for
 * and the right side is what replaces it, here a negated true becoming false.
 */
val parsedvalue_prop_not_true = Parse.parse_patexpr("not true     <-> false")
/**
 * primr_mlem builds a rewrite prim from a pattern with no side parameter. The name string becomes
 * primr_name, which appears both on the Tlrule and as the label of the single option its wrapper
 * returns.
 */
val prop_not_true0 = primr_mlem("not true", parsedvalue_prop_not_true)
/**
 * Hash and name are copied from the prim, so the rule is found under the prim's hash and reports
 * the prim's name. anonfunPropNotTrue1 supplies the apply function.
 */
val prop_not_true = new Tlrule[Tlseq, Tlseq](prop_not_true0.primr_hash, prop_not_true0.primr_name, anonfunPropNotTrue1 _)

val parsedvalue_prop_not_false = Parse.parse_patexpr("not false    <-> true")
val prop_not_false0 = primr_mlem("not false", parsedvalue_prop_not_false)
val prop_not_false = new Tlrule[Tlseq, Tlseq](prop_not_false0.primr_hash, prop_not_false0.primr_name, anonfunPropNotFalse1 _)

/**
 * Double negation is removed outright, for example not not a becomes a. The pattern uses the
 * lower-case $phi metavariable, unlike the $Phi used by the De Morgan rules.
 */
val parsedvalue_prop_not_not = Parse.parse_patexpr("not not $phi <-> $phi")
val prop_not_not0 = primr_mlem("not not", parsedvalue_prop_not_not)
val prop_not_not = new Tlrule[Tlseq, Tlseq](prop_not_not0.primr_hash, prop_not_not0.primr_name, anonfunPropNotNot1 _)

/**
 * A negated conjunction whose second conjunct is itself negated becomes an implication rather than
 * a disjunction, for example not (a and not b) becomes a -> b. The not con rule further down would
 * instead yield not a or not not b.
 */
val parsedvalue_prop_not_connot = Parse.parse_patexpr("not ($phi1 and not $phi2) <-> $phi1 -> $phi2")
val prop_not_connot0 = primr_mlem("not connot", parsedvalue_prop_not_connot)
val prop_not_connot = new Tlrule[Tlseq, Tlseq](prop_not_connot0.primr_hash, prop_not_connot0.primr_name, anonfunPropNotConnot1 _)

/**
 * De Morgan for or: not (a or b) becomes not a and not b, so the negation moves one level inward
 * onto each disjunct.
 */
val parsedvalue_prop_not_dis = Parse.parse_patexpr("not ($Phi1 or $Phi2) <-> not $Phi1 and not $Phi2")
val prop_not_dis0 = primr_mlem("not dis", parsedvalue_prop_not_dis)
val prop_not_dis = new Tlrule[Tlseq, Tlseq](prop_not_dis0.primr_hash, prop_not_dis0.primr_name, anonfunPropNotDis1 _)

/**
 * De Morgan for and: not (a and b) becomes not a or not b. When the second conjunct is itself
 * negated, not connot gives the implication form instead.
 */
val parsedvalue_prop_not_con = Parse.parse_patexpr("not ($Phi1 and $Phi2) <-> not $Phi1 or not $Phi2")
val prop_not_con0 = primr_mlem("not con", parsedvalue_prop_not_con)
val prop_not_con = new Tlrule[Tlseq, Tlseq](prop_not_con0.primr_hash, prop_not_con0.primr_name, anonfunPropNotCon1 _)

/**
 * A negated existential becomes a universal with a negated body, keeping the same $vl. No
 * quantifier parameter is passed because no new variable list appears on the right side.
 */
val parsedvalue_prop_not_ex = Parse.parse_patexpr("not (ex $vl. $Phi) <-> all $vl. not $Phi")
val prop_not_ex0 = primr_mlem("not ex", parsedvalue_prop_not_ex)
val prop_not_ex = new Tlrule[Tlseq, Tlseq](prop_not_ex0.primr_hash, prop_not_ex0.primr_name, anonfunPropNotEx1 _)

/**
 * The pattern text contains a newline and spaces in the middle. The tau-and-last conjunction under
 * a negation splits into not $tau or not last.
 */
val parsedvalue_prop_not_lst_dnf = Parse.parse_patexpr("    not ($tau and last)\n             <-> not $tau or not last")
/**
 * primr_pmlem takes a third argument besides name and pattern. sparam_lst is built from
 * GlobalSig.taumv, the metavariable of $tau. Every rule below that has a tau-and-last operand
 * pairs it with sparam_lst, and every rule with a tau-blck-\X or tau-blck-\W operand pairs it with
 * sparam_stp.
 */
val prop_not_lst_dnf0 = primr_pmlem("not lst dnf", parsedvalue_prop_not_lst_dnf, Param.sparam_lst(GlobalSig.taumv))
val prop_not_lst_dnf = new Tlrule[Tlseq, Tlseq](prop_not_lst_dnf0.primr_hash, prop_not_lst_dnf0.primr_name, anonfunPropNotLstDnf1 _)

/**
 * Negating a step formula gives not $tau or not $blck or \W not $Phi. The \X under the negation
 * turns into \W with the negation pushed inside it.
 */
val parsedvalue_prop_not_stp_dnf = Parse.parse_patexpr("    not ($tau and $blck and \\X $Phi)\n             <-> not $tau or not $blck or \\W not $Phi")
/**
 * sparam_stp receives both the $tau and the $blck metavariables, taumv and blckmv, matching the
 * two atoms before the \X in the pattern.
 */
val prop_not_stp_dnf0 = primr_pmlem("not stp dnf", parsedvalue_prop_not_stp_dnf, Param.sparam_stp(GlobalSig.taumv, GlobalSig.blckmv))
val prop_not_stp_dnf = new Tlrule[Tlseq, Tlseq](prop_not_stp_dnf0.primr_hash, prop_not_stp_dnf0.primr_name, anonfunPropNotStpDnf1 _)

/**
 * The universal dual of not ex: not (all x. p) becomes ex x. not p.
 */
val parsedvalue_prop_not_all = Parse.parse_patexpr("not (all $vl. $Phi) <-> ex $vl. not $Phi")
/**
 * The prim is named "all neg", not "not all", and the Tlrule takes that name from primr_name. So
 * "all neg" is the label its options show.
 */
val prop_not_all0 = primr_mlem("all neg", parsedvalue_prop_not_all)
val prop_not_all = new Tlrule[Tlseq, Tlseq](prop_not_all0.primr_hash, prop_not_all0.primr_name, anonfunPropNotAll1 _)

/**
 * The conjunctive counterpart of not lst dnf: not ($tau or not last) becomes not $tau and last. It
 * uses the same sparam_lst parameter on $tau.
 */
val parsedvalue_prop_not_lst_cnf = Parse.parse_patexpr("    not ($tau or not last)\n             <-> not $tau and last")
val prop_not_lst_cnf0 = primr_pmlem("not lst cnf", parsedvalue_prop_not_lst_cnf, Param.sparam_lst(GlobalSig.taumv))
val prop_not_lst_cnf = new Tlrule[Tlseq, Tlseq](prop_not_lst_cnf0.primr_hash, prop_not_lst_cnf0.primr_name, anonfunPropNotLstCnf1 _)

/**
 * The dual of not stp dnf: not ($tau or $blck or \W $Phi) becomes not $tau and not $blck and \X
 * not $Phi. Under the negation, \W turns back into \X.
 */
val parsedvalue_prop_not_stp_cnf = Parse.parse_patexpr("    not ($tau or $blck or \\W $Phi)\n             <-> not $tau and not $blck and \\X not $Phi")
val prop_not_stp_cnf0 = primr_pmlem("not stp cnf", parsedvalue_prop_not_stp_cnf, Param.sparam_stp(GlobalSig.taumv, GlobalSig.blckmv))
val prop_not_stp_cnf = new Tlrule[Tlseq, Tlseq](prop_not_stp_cnf0.primr_hash, prop_not_stp_cnf0.primr_name, anonfunPropNotStpCnf1 _)

/**
 * Unlike the rewrites above, this pattern is a one-way implication written with ->. A negated
 * bounded universal, all $vl. (\F $tau) -> $phi, yields a bounded existential whose body keeps \F
 * $tau and negates $phi.
 */
val parsedvalue_prop_not_live = Parse.parse_patexpr("not (all $vl. (\\F $tau) -> $phi) -> ex $vl. (\\F $tau) and not $phi")
val prop_not_live0 = primr_mlem("not live", parsedvalue_prop_not_live)
val prop_not_live = new Tlrule[Tlseq, Tlseq](prop_not_live0.primr_hash, prop_not_live0.primr_name, anonfunPropNotLive1 _)

/**
 * The same shape as not live, with the guard strengthened to \F $tau and not blocked on both
 * sides. The newline and spaces inside the string separate premise from conclusion.
 */
val parsedvalue_prop_not_slive = Parse.parse_patexpr("   not (all $vl. (\\F $tau and not blocked) -> $phi)\n            -> ex $vl. (\\F $tau and not blocked) and not $phi")
val prop_not_slive0 = primr_mlem("not slive", parsedvalue_prop_not_slive)
val prop_not_slive = new Tlrule[Tlseq, Tlseq](prop_not_slive0.primr_hash, prop_not_slive0.primr_name, anonfunPropNotSlive1 _)

/**
 * Reversed direction compared with not live: a bounded universal with a negated body implies the
 * negated bounded existential. It is again one-way.
 */
val parsedvalue_prop_not_safe = Parse.parse_patexpr("(all $vl. (\\F $tau) -> not $phi) -> not ex $vl. (\\F $tau) and $phi")
val prop_not_safe0 = primr_mlem("not safe", parsedvalue_prop_not_safe)
val prop_not_safe = new Tlrule[Tlseq, Tlseq](prop_not_safe0.primr_hash, prop_not_safe0.primr_name, anonfunPropNotSafe1 _)

/**
 * The blocked-guarded version of not safe, with \F $tau and not blocked as the guard on both
 * sides.
 */
val parsedvalue_prop_not_ssafe = Parse.parse_patexpr("   (all $vl. (\\F $tau and not blocked) -> not $phi)\n            -> not ex $vl. (\\F $tau and not blocked) and $phi")
val prop_not_ssafe0 = primr_mlem("not ssafe", parsedvalue_prop_not_ssafe)
val prop_not_ssafe = new Tlrule[Tlseq, Tlseq](prop_not_ssafe0.primr_hash, prop_not_ssafe0.primr_name, anonfunPropNotSsafe1 _)

// Conjunction

val parsedvalue_prop_con_lem_1 = Parse.parse_patexpr("($Psi -> ($Phi1 -> $Phi2)) -> ($Phi1 and $Psi -> $Phi2 and $Psi)")
/**
 * The premise $Psi -> ($Phi1 -> $Phi2) lets the step from $Phi1 to $Phi2 assume the untouched
 * conjunct $Psi. For example, a and p may become b and p once p -> (a -> b) is shown. prims_lem
 * makes the prim used by the lemma wrappers.
 */
val prop_con_lem_10 = prims_lem("con lem 1", parsedvalue_prop_con_lem_1)
/**
 * Tagged hashval_con like all four conjunction lemma strategies. anonfunPropConLem1_1 wraps the
 * inner rule between this prim's down and up steps.
 */
val prop_con_lem_1 = new Strategy[Tlseq, Tlseq](Hashval.hashval_con, anonfunPropConLem1_1 _)
/**
 * The _1 lemmas change the left operand and get path List(1, 0). The _2 lemmas change the right
 * operand and get List(1, 1). The same pairing holds for the disjunction and implication lemmas.
 */
val prop_con_ctxtlem_1 = s_path_prefix(List(1, 0), prop_con_lem_1)
/**
 * The prim-level twin of prop_con_ctxtlem_1, with the same List(1, 0) path. prop_con_ctxtlem_1_fun
 * rebuilds the same prefixed prim inside its function form.
 */
val prop_con_ctxtprimlem_1 = prims_path_prefix(List(1, 0), prop_con_lem_10)

/**
 * Same conclusion as con lem 1, but the premise is only $Phi1 -> $Phi2, with no $Psi to assume.
 * The noenv lemmas are gathered in their own lists and are left out of prop_lems.
 */
val parsedvalue_prop_con_noenv_lem_1 = Parse.parse_patexpr("($Phi1 -> $Phi2) -> ($Phi1 and $Psi -> $Phi2 and $Psi)")
/**
 * The prim for the left-operand noenv lemma. Only its anonfun wrapper and prop_con_noenv_lem_1_fun
 * call its down and up steps.
 */
val prop_con_noenv_lem_10 = prims_lem("con noenv lem 1", parsedvalue_prop_con_noenv_lem_1)
val prop_con_noenv_lem_1 = new Strategy[Tlseq, Tlseq](Hashval.hashval_con, anonfunPropConNoenvLem1_1 _)

/**
 * The mirror of con lem 1 for the right conjunct: $Psi and $Phi1 becomes $Psi and $Phi2 under the
 * assumption $Psi.
 */
val parsedvalue_prop_con_lem_2 = Parse.parse_patexpr("($Psi -> ($Phi1 -> $Phi2)) -> ($Psi and $Phi1 -> $Psi and $Phi2)")
val prop_con_lem_20 = prims_lem("con lem 2", parsedvalue_prop_con_lem_2)
val prop_con_lem_2 = new Strategy[Tlseq, Tlseq](Hashval.hashval_con, anonfunPropConLem2_1 _)
/**
 * The right-operand lemma uses List(1, 1), the counterpart of List(1, 0) for con lem 1.
 */
val prop_con_ctxtlem_2 = s_path_prefix(List(1, 1), prop_con_lem_2)
val prop_con_ctxtprimlem_2 = prims_path_prefix(List(1, 1), prop_con_lem_20)

/**
 * The right-operand noenv lemma. It has no path-prefixed variant, unlike the disjunction noenv
 * lemmas.
 */
val parsedvalue_prop_con_noenv_lem_2 = Parse.parse_patexpr("($Phi1 -> $Phi2) -> ($Psi and $Phi1 -> $Psi and $Phi2)")
val prop_con_noenv_lem_20 = prims_lem("con noenv lem 2", parsedvalue_prop_con_noenv_lem_2)
val prop_con_noenv_lem_2 = new Strategy[Tlseq, Tlseq](Hashval.hashval_con, anonfunPropConNoenvLem2_1 _)

/**
 * s_try2 joins the left and right conjunction lemmas into one strategy. prop_con_lem_fun builds
 * the matching function form with sfun_try2.
 */
val prop_con_lem = s_try2(prop_con_lem_1, prop_con_lem_2)

/**
 * true as the left conjunct is dropped, and false as either conjunct makes the whole conjunction
 * false. Each side gets its own prim, and r_or2 joins each pair further down.
 */
val parsedvalue_prop_con_true_1 = Parse.parse_patexpr("true and $Psi  <-> $Psi")
val prop_con_true_10 = primr_mlem("con true 1", parsedvalue_prop_con_true_1)
val prop_con_true_1 = new Tlrule[Tlseq, Tlseq](prop_con_true_10.primr_hash, prop_con_true_10.primr_name, anonfunPropConTrue1_1 _)

val parsedvalue_prop_con_true_2 = Parse.parse_patexpr("$Phi and true  <-> $Phi")
val prop_con_true_20 = primr_mlem("con true 2", parsedvalue_prop_con_true_2)
val prop_con_true_2 = new Tlrule[Tlseq, Tlseq](prop_con_true_20.primr_hash, prop_con_true_20.primr_name, anonfunPropConTrue2_1 _)

val parsedvalue_prop_con_false_1 = Parse.parse_patexpr("false and $Psi <-> false")
val prop_con_false_10 = primr_mlem("con false 1", parsedvalue_prop_con_false_1)
val prop_con_false_1 = new Tlrule[Tlseq, Tlseq](prop_con_false_10.primr_hash, prop_con_false_10.primr_name, anonfunPropConFalse1_1 _)

val parsedvalue_prop_con_false_2 = Parse.parse_patexpr("$Phi and false <-> false")
val prop_con_false_20 = primr_mlem("con false 2", parsedvalue_prop_con_false_2)
val prop_con_false_2 = new Tlrule[Tlseq, Tlseq](prop_con_false_20.primr_hash, prop_con_false_20.primr_name, anonfunPropConFalse2_1 _)

/**
 * A negated left conjunct is moved to the right: not a and p becomes p and not a.
 */
val parsedvalue_prop_con_not_1 = Parse.parse_patexpr("not $phi1 and $psi <-> $psi and not $phi1")
/**
 * The guard prop_con_pos_sparam(psimv) runs prop_con_pos_tst on whatever $psi matched. If $psi
 * were a negation, say not a and not b, the result not b and not a would match the left side
 * again. The guard rejects such a $psi, and also one containing a negated conjunct.
 */
val prop_con_not_10 = primr_pmlem("con not 1", parsedvalue_prop_con_not_1, prop_con_pos_sparam(GlobalSig.psimv))
val prop_con_not_1 = new Tlrule[Tlseq, Tlseq](prop_con_not_10.primr_hash, prop_con_not_10.primr_name, anonfunPropConNot1_1 _)

/**
 * Regroups so that the negated conjunct ends up outermost: p and (a and not b) becomes (p and a)
 * and not b. This variant has no side parameter.
 */
val parsedvalue_prop_con_connot_2 = Parse.parse_patexpr("$psi and ($phi1 and not $phi2) <-> ($psi and $phi1) and not $phi2")
val prop_con_connot_20 = primr_mlem("con connot2", parsedvalue_prop_con_connot_2)
val prop_con_connot_2 = new Tlrule[Tlseq, Tlseq](prop_con_connot_20.primr_hash, prop_con_connot_20.primr_name, anonfunPropConConnot2_1 _)

/**
 * The left-nested variant, (a and not b) and p becomes (a and p) and not b, which also moves the
 * negated conjunct to the outer right.
 */
val parsedvalue_prop_con_connot_1 = Parse.parse_patexpr("($phi1 and not $phi2) and $psi <-> ($phi1 and $psi) and not $phi2")
/**
 * It carries the same positivity guard on $psi as con not 1. A $psi that is a negation or holds a
 * negated conjunct keeps this rewrite from applying.
 */
val prop_con_connot_10 = primr_pmlem("con connot 1", parsedvalue_prop_con_connot_1, prop_con_pos_sparam(GlobalSig.psimv))
val prop_con_connot_1 = new Tlrule[Tlseq, Tlseq](prop_con_connot_10.primr_hash, prop_con_connot_10.primr_name, anonfunPropConConnot1_1 _)

/**
 * r_or2 joins the left-true and right-true rules into a single Tlrule value; prop_con_true_fun
 * builds the function form with rfun_or2.
 */
val prop_con_true = r_or2(prop_con_true_1, prop_con_true_2)

/**
 * The same pairing for false in either conjunct position.
 */
val prop_con_false = r_or2(prop_con_false_1, prop_con_false_2)

/**
 * Conjunction distributes over a disjunction in its left operand: (a or b) and p becomes a and p
 * or b and p.
 */
val parsedvalue_prop_con_dis_1 = Parse.parse_patexpr("($Phi1 or $Phi2) and $Psi <-> $Phi1 and $Psi or $Phi2 and $Psi")
val prop_con_dis_10 = primr_mlem("con dis 1", parsedvalue_prop_con_dis_1)
val prop_con_dis_1 = new Tlrule[Tlseq, Tlseq](prop_con_dis_10.primr_hash, prop_con_dis_10.primr_name, anonfunPropConDis1_1 _)

/**
 * Distribution over a disjunction in the right operand: p and (a or b) becomes p and a or p and b.
 */
val parsedvalue_prop_con_dis_2 = Parse.parse_patexpr("$Psi and ($Phi1 or $Phi2) <-> $Psi and $Phi1 or $Psi and $Phi2")
val prop_con_dis_20 = primr_mlem("con dis 2", parsedvalue_prop_con_dis_2)
val prop_con_dis_2 = new Tlrule[Tlseq, Tlseq](prop_con_dis_20.primr_hash, prop_con_dis_20.primr_name, anonfunPropConDis2_1 _)

/**
 * $vl0 and $Phi0 occur only on the right side, so matching the left cannot bind them. sparam_quant
 * receives the metavariables for the left-hand list, body and other conjunct (vlmv, bigphimv,
 * bigpsimv) together with vl0mv and bigphi0mv, which the right side uses.
 */
val parsedvalue_prop_con_ex_1 = Parse.parse_patexpr("(ex $vl. $Phi) and $Psi <-> ex $vl0. $Phi0 and $Psi")
/**
 * primr_pmlem with a quantifier parameter. The five arguments are passed in the same order for
 * every rule of this kind in the object.
 */
val prop_con_ex_10 = primr_pmlem("con ex 1", parsedvalue_prop_con_ex_1,
    Param.sparam_quant(GlobalSig.vlmv, GlobalSig.bigphimv, GlobalSig.bigpsimv, GlobalSig.vl0mv, GlobalSig.bigphi0mv))
val prop_con_ex_1 = new Tlrule[Tlseq, Tlseq](prop_con_ex_10.primr_hash, prop_con_ex_10.primr_name, anonfunPropConEx1_1 _)

/**
 * The mirror of con ex 1 with the existential as the right conjunct. It uses the same
 * five-argument sparam_quant.
 */
val parsedvalue_prop_con_ex_2 = Parse.parse_patexpr("$Psi and (ex $vl. $Phi) <-> ex $vl0. $Psi and $Phi0")
val prop_con_ex_20 = primr_pmlem("con ex 2", parsedvalue_prop_con_ex_2,
    Param.sparam_quant(GlobalSig.vlmv, GlobalSig.bigphimv, GlobalSig.bigpsimv, GlobalSig.vl0mv, GlobalSig.bigphi0mv))
val prop_con_ex_2 = new Tlrule[Tlseq, Tlseq](prop_con_ex_20.primr_hash, prop_con_ex_20.primr_name, anonfunPropConEx2_1 _)

/**
 * Two last-conjuncts merge: ($tau1 and last) and ($tau2 and last) becomes ($tau1 and $tau2) and
 * last.
 */
val parsedvalue_prop_con_ll = Parse.parse_patexpr("        ($tau1 and last)\n                 and ($tau2 and last)\n             <-> ($tau1 and $tau2) and last")
/**
 * sparam_and combines one parameter per operand, here sparam_lst on tau1mv and sparam_lst on
 * tau2mv, in the same left-right order as the pattern.
 */
val prop_con_ll0 = primr_pmlem("con ll", parsedvalue_prop_con_ll,
    Param.sparam_and(Param.sparam_lst(GlobalSig.tau1mv), Param.sparam_lst(GlobalSig.tau2mv)))
val prop_con_ll = new Tlrule[Tlseq, Tlseq](prop_con_ll0.primr_hash, prop_con_ll0.primr_name, anonfunPropConLl1 _)

/**
 * A last-conjunct together with a step conjunct ($tau2 and $blck2 and \X $Phi2) rewrites to false.
 */
val parsedvalue_prop_con_ls = Parse.parse_patexpr("        ($tau1 and last)\n                 and ($tau2 and $blck2 and \\X $Phi2)\n             <-> false")
/**
 * The left operand is checked with sparam_lst and the right with sparam_stp on tau2mv and blck2mv,
 * following the order of the two operands.
 */
val prop_con_ls0 = primr_pmlem("con ls", parsedvalue_prop_con_ls,
    Param.sparam_and(Param.sparam_lst(GlobalSig.tau1mv), Param.sparam_stp(GlobalSig.tau2mv, GlobalSig.blck2mv)))
val prop_con_ls = new Tlrule[Tlseq, Tlseq](prop_con_ls0.primr_hash, prop_con_ls0.primr_name, anonfunPropConLs1 _)

/**
 * The swapped case of con ls: a step conjunct on the left and a last-conjunct on the right also
 * rewrite to false.
 */
val parsedvalue_prop_con_sl = Parse.parse_patexpr("        ($tau1 and $blck1 and \\X $Phi1)\n                 and ($tau2 and last)\n             <-> false")
val prop_con_sl0 = primr_pmlem("con sl", parsedvalue_prop_con_sl,
    Param.sparam_and(Param.sparam_stp(GlobalSig.tau1mv, GlobalSig.blck1mv), Param.sparam_lst(GlobalSig.tau2mv)))
val prop_con_sl = new Tlrule[Tlseq, Tlseq](prop_con_sl0.primr_hash, prop_con_sl0.primr_name, anonfunPropConSl1 _)

/**
 * Two step conjuncts merge part by part: the taus are joined with and, the blcks with and, and the
 * \X bodies into one \X ($Phi1 and $Phi2).
 */
val parsedvalue_prop_con_ss = Parse.parse_patexpr("        ($tau1 and $blck1 and \\X $Phi1)\n                          and ($tau2 and $blck2 and \\X $Phi2)\n                      <->     ($tau1 and $tau2)\n                          and ($blck1 and $blck2) and \\X ($Phi1 and $Phi2)")
/**
 * Both operands are step formulas, so sparam_and combines two sparam_stp parameters, one on tau1mv
 * and blck1mv and one on tau2mv and blck2mv.
 */
val prop_con_ss0 = primr_pmlem("con ss", parsedvalue_prop_con_ss,
    Param.sparam_and(Param.sparam_stp(GlobalSig.tau1mv, GlobalSig.blck1mv), Param.sparam_stp(GlobalSig.tau2mv, GlobalSig.blck2mv)))
val prop_con_ss = new Tlrule[Tlseq, Tlseq](prop_con_ss0.primr_hash, prop_con_ss0.primr_name, anonfunPropConSs1 _)

/**
 * The body pattern used for the right-hand existential, (\F $tau0) and $phi0.
 */
val parsedvalue_prop_con_live_1_phi0 = Parse.parse_patexpr("(\\F $tau0) and $phi0")
/**
 * The body pattern used for the left-hand existential, (\F $tau) and $phi.
 */
val parsedvalue_prop_con_live_1_phi = Parse.parse_patexpr("(\\F $tau) and $phi")
/**
 * An existential guarded by \F $tau, conjoined with $psi on the right, pulls $psi inside: its body
 * becomes (\F $tau0) and ($phi0 and $psi).
 */
val parsedvalue_prop_con_live_1 = Parse.parse_patexpr("(ex $vl. (\\F $tau) and $phi) and $psi -> ex $vl0. (\\F $tau0) and ($phi0 and $psi)")
/**
 * The two body patterns parsed just above go to sparam_quant where the plain rules pass bigphimv
 * and bigphi0mv. The other conjunct is passed as psimv rather than bigpsimv. primr_weakenp is
 * applied to the primr_pmlem result, and the Tlrule takes hash and name from that wrapped prim.
 */
val prop_con_live_10 = primr_weakenp(
    primr_pmlem("con live 1", parsedvalue_prop_con_live_1,
    Param.sparam_quant(GlobalSig.vlmv, parsedvalue_prop_con_live_1_phi, GlobalSig.psimv, GlobalSig.vl0mv, parsedvalue_prop_con_live_1_phi0)))
/**
 * Takes primr_hash and primr_name from the weakened prim prop_con_live_10, not from the inner
 * primr_pmlem result.
 */
val prop_con_live_1 = new Tlrule[Tlseq, Tlseq](prop_con_live_10.primr_hash, prop_con_live_10.primr_name, anonfunPropConLive1_1 _)

/**
 * The same body pattern as for con live 1, parsed again under its own val.
 */
val parsedvalue_prop_con_live_2_phi0 = Parse.parse_patexpr("(\\F $tau0) and $phi0")
val parsedvalue_prop_con_live_2_phi = Parse.parse_patexpr("(\\F $tau) and $phi")
/**
 * The mirror of con live 1: $psi on the left of the existential moves inside as $psi and $phi0.
 */
val parsedvalue_prop_con_live_2 = Parse.parse_patexpr("$psi and (ex $vl. (\\F $tau) and $phi) -> ex $vl0. (\\F $tau0) and ($psi and $phi0)")
/**
 * Built like prop_con_live_10, with the right-conjunct body patterns and primr_weakenp on top.
 */
val prop_con_live_20 = primr_weakenp(
    primr_pmlem("con live 2", parsedvalue_prop_con_live_2,
    Param.sparam_quant(GlobalSig.vlmv, parsedvalue_prop_con_live_2_phi, GlobalSig.psimv, GlobalSig.vl0mv, parsedvalue_prop_con_live_2_phi0)))
val prop_con_live_2 = new Tlrule[Tlseq, Tlseq](prop_con_live_20.primr_hash, prop_con_live_20.primr_name, anonfunPropConLive2_1 _)

/**
 * Separate body patterns for the slive rules, identical in text to the live ones.
 */
val parsedvalue_prop_con_slive_1_phi0 = Parse.parse_patexpr("(\\F $tau0) and $phi0")
val parsedvalue_prop_con_slive_1_phi = Parse.parse_patexpr("(\\F $tau) and $phi")
/**
 * Like con live 1, with the guard strengthened to \F $tau and not blocked on both sides, while the
 * body patterns passed to sparam_quant still read (\F $tau) and $phi.
 */
val parsedvalue_prop_con_slive_1 = Parse.parse_patexpr("   (ex $vl. (\\F $tau and not blocked) and $phi) and $psi\n              -> ex $vl0. (\\F $tau0 and not blocked) and ($phi0 and $psi)")
/**
 * Weakened quantifier prim for the left-conjunct blocked variant.
 */
val prop_con_slive_10 = primr_weakenp(
    primr_pmlem("con slive 1", parsedvalue_prop_con_slive_1,
    Param.sparam_quant(GlobalSig.vlmv, parsedvalue_prop_con_slive_1_phi, GlobalSig.psimv, GlobalSig.vl0mv, parsedvalue_prop_con_slive_1_phi0)))
val prop_con_slive_1 = new Tlrule[Tlseq, Tlseq](prop_con_slive_10.primr_hash, prop_con_slive_10.primr_name, anonfunPropConSlive1_1 _)

/**
 * Body patterns for the right-conjunct blocked variant.
 */
val parsedvalue_prop_con_slive_2_phi0 = Parse.parse_patexpr("(\\F $tau0) and $phi0")
val parsedvalue_prop_con_slive_2_phi = Parse.parse_patexpr("(\\F $tau) and $phi")
/**
 * The mirror of con slive 1 with $psi on the left.
 */
val parsedvalue_prop_con_slive_2 = Parse.parse_patexpr("   $psi and (ex $vl. (\\F $tau and not blocked) and $phi)\n              -> ex $vl0. (\\F $tau0 and not blocked) and ($psi and $phi0)")
/**
 * Weakened quantifier prim for the right-conjunct blocked variant.
 */
val prop_con_slive_20 = primr_weakenp(
    primr_pmlem("con slive 2", parsedvalue_prop_con_slive_2,
    Param.sparam_quant(GlobalSig.vlmv, parsedvalue_prop_con_slive_2_phi, GlobalSig.psimv, GlobalSig.vl0mv, parsedvalue_prop_con_slive_2_phi0)))
val prop_con_slive_2 = new Tlrule[Tlseq, Tlseq](prop_con_slive_20.primr_hash, prop_con_slive_20.primr_name, anonfunPropConSlive2_1 _)

/**
 * A bounded universal over a conjunction splits into two bounded universals with the same $vl and
 * guard \F $tau. No quantifier parameter is passed because the right side reuses $vl.
 */
val parsedvalue_prop_con_safe = Parse.parse_patexpr("   (all $vl. (\\F $tau) -> $phi and $psi)\n            -> (all $vl. (\\F $tau) -> $phi) and (all $vl. (\\F $tau) -> $psi)")
/**
 * Built with plain primr_mlem, so no side parameter is involved.
 */
val prop_con_safe0 = primr_mlem("con safe", parsedvalue_prop_con_safe)
val prop_con_safe = new Tlrule[Tlseq, Tlseq](prop_con_safe0.primr_hash, prop_con_safe0.primr_name, anonfunPropConSafe1 _)

/**
 * The blocked-guarded version of con safe, with \F $tau and not blocked repeated in all three
 * universals.
 */
val parsedvalue_prop_con_ssafe = Parse.parse_patexpr("   (all $vl. (\\F $tau and not blocked) -> $phi and $psi)\n            ->     (all $vl. (\\F $tau and not blocked) -> $phi)\n               and (all $vl. (\\F $tau and not blocked) -> $psi)")
val prop_con_ssafe0 = primr_mlem("con ssafe", parsedvalue_prop_con_ssafe)
val prop_con_ssafe = new Tlrule[Tlseq, Tlseq](prop_con_ssafe0.primr_hash, prop_con_ssafe0.primr_name, anonfunPropConSsafe1 _)

// Disjunction

val parsedvalue_prop_dis_lem_1 = Parse.parse_patexpr("(not $Psi -> ($Phi1 -> $Phi2)) -> ($Phi1 or $Psi -> $Phi2 or $Psi)")
/**
 * For or, the premise assumes not $Psi rather than $Psi, because the changed disjunct matters only
 * when the other one fails. For example, a or p becomes b or p once not p -> (a -> b) is shown.
 */
val prop_dis_lem_10 = prims_lem("dis lem 1", parsedvalue_prop_dis_lem_1)
/**
 * Tagged hashval_dis like every disjunction lemma strategy.
 */
val prop_dis_lem_1 = new Strategy[Tlseq, Tlseq](Hashval.hashval_dis, anonfunPropDisLem1_1 _)
/**
 * The left-disjunct lemma gets path List(1, 0), as the left-operand lemmas of the other
 * connectives do.
 */
val prop_dis_ctxtlem_1 = s_path_prefix(List(1, 0), prop_dis_lem_1)
/**
 * The prim-level twin with the same path. prop_dis_ctxtlem_1_fun rebuilds it from prop_dis_lem_10.
 */
val prop_dis_ctxtprimlem_1 = prims_path_prefix(List(1, 0), prop_dis_lem_10)

/**
 * The right-disjunct counterpart: $Psi or a becomes $Psi or b under not $Psi.
 */
val parsedvalue_prop_dis_lem_2 = Parse.parse_patexpr("(not $Psi -> ($Phi1 -> $Phi2)) -> ($Psi or $Phi1 -> $Psi or $Phi2)")
val prop_dis_lem_20 = prims_lem("dis lem 2", parsedvalue_prop_dis_lem_2)
val prop_dis_lem_2 = new Strategy[Tlseq, Tlseq](Hashval.hashval_dis, anonfunPropDisLem2_1 _)
/**
 * List(1, 1) for the right-disjunct lemma, paired with prop_dis_ctxtprimlem_2 below.
 */
val prop_dis_ctxtlem_2 = s_path_prefix(List(1, 1), prop_dis_lem_2)
val prop_dis_ctxtprimlem_2 = prims_path_prefix(List(1, 1), prop_dis_lem_20)

/**
 * The noenv form drops not $Psi from the premise and needs only $Phi1 -> $Phi2.
 */
val parsedvalue_prop_dis_noenv_lem_1 = Parse.parse_patexpr("($Phi1 -> $Phi2) -> ($Phi1 or $Psi -> $Phi2 or $Psi)")
val prop_dis_noenv_lem_10 = prims_lem("dis noenv lem 1", parsedvalue_prop_dis_noenv_lem_1)
val prop_dis_noenv_lem_1 = new Strategy[Tlseq, Tlseq](Hashval.hashval_dis, anonfunPropDisNoenvLem1_1 _)
/**
 * Among the noenv lemmas, only the disjunction ones also get path-prefixed strategies, with
 * List(1, 0) and List(1, 1) as for the env lemmas.
 */
val prop_dis_ctxtnoenv_lem_1 = s_path_prefix(List(1, 0), prop_dis_noenv_lem_1)

/**
 * Right-disjunct noenv lemma.
 */
val parsedvalue_prop_dis_noenv_lem_2 = Parse.parse_patexpr("($Phi1 -> $Phi2) -> ($Psi or $Phi1 -> $Psi or $Phi2)")
val prop_dis_noenv_lem_20 = prims_lem("dis noenv lem 2", parsedvalue_prop_dis_noenv_lem_2)
val prop_dis_noenv_lem_2 = new Strategy[Tlseq, Tlseq](Hashval.hashval_dis, anonfunPropDisNoenvLem2_1 _)
/**
 * Path-prefixed right-disjunct noenv strategy. Its function form is prop_dis_ctxtnoenv_lem_2_fun.
 */
val prop_dis_ctxtnoenv_lem_2 = s_path_prefix(List(1, 1), prop_dis_noenv_lem_2)

/**
 * Joins both disjunction lemmas with s_try2. prop_dis_lem_fun is the function form.
 */
val prop_dis_lem = s_try2(prop_dis_lem_1, prop_dis_lem_2)

/**
 * The noenv pair joined the same way. prop_dis_noenv_lem_fun is its function form.
 */
val prop_dis_noenv_lem = s_try2(prop_dis_noenv_lem_1, prop_dis_noenv_lem_2)

/**
 * true absorbs a disjunction from either side, and false drops out of it. r_or2 joins each left
 * and right pair further down.
 */
val parsedvalue_prop_dis_true_1 = Parse.parse_patexpr("true or $Psi  <-> true")
val prop_dis_true_10 = primr_mlem("dis true 1", parsedvalue_prop_dis_true_1)
val prop_dis_true_1 = new Tlrule[Tlseq, Tlseq](prop_dis_true_10.primr_hash, prop_dis_true_10.primr_name, anonfunPropDisTrue1_1 _)

val parsedvalue_prop_dis_true_2 = Parse.parse_patexpr("$Phi or true  <-> true")
val prop_dis_true_20 = primr_mlem("dis true 2", parsedvalue_prop_dis_true_2)
val prop_dis_true_2 = new Tlrule[Tlseq, Tlseq](prop_dis_true_20.primr_hash, prop_dis_true_20.primr_name, anonfunPropDisTrue2_1 _)

val parsedvalue_prop_dis_false_1 = Parse.parse_patexpr("false or $Psi <-> $Psi")
val prop_dis_false_10 = primr_mlem("dis false 1", parsedvalue_prop_dis_false_1)
val prop_dis_false_1 = new Tlrule[Tlseq, Tlseq](prop_dis_false_10.primr_hash, prop_dis_false_10.primr_name, anonfunPropDisFalse1_1 _)

val parsedvalue_prop_dis_false_2 = Parse.parse_patexpr("$Phi or false <-> $Phi")
val prop_dis_false_20 = primr_mlem("dis false 2", parsedvalue_prop_dis_false_2)
val prop_dis_false_2 = new Tlrule[Tlseq, Tlseq](prop_dis_false_20.primr_hash, prop_dis_false_20.primr_name, anonfunPropDisFalse2_1 _)

/**
 * A negated left disjunct turns the disjunction into an implication: not a or p becomes a -> p.
 */
val parsedvalue_prop_dis_not_1 = Parse.parse_patexpr("not $Phi or $Psi <-> $Phi -> $Psi")
val prop_dis_not_10 = primr_mlem("dis not 1", parsedvalue_prop_dis_not_1)
val prop_dis_not_1 = new Tlrule[Tlseq, Tlseq](prop_dis_not_10.primr_hash, prop_dis_not_10.primr_name, anonfunPropDisNot1_1 _)

/**
 * With the negation on the right, the operands swap: a or not b becomes b -> a, so the un-negated
 * former right disjunct becomes the antecedent.
 */
val parsedvalue_prop_dis_not_2 = Parse.parse_patexpr("$Phi or not $Psi <-> $Psi -> $Phi")
val prop_dis_not_20 = primr_mlem("dis not 2", parsedvalue_prop_dis_not_2)
val prop_dis_not_2 = new Tlrule[Tlseq, Tlseq](prop_dis_not_20.primr_hash, prop_dis_not_20.primr_name, anonfunPropDisNot2_1 _)

/**
 * An implication on the left of or absorbs the other disjunct into its consequent: (a -> b) or c
 * becomes a -> b or c.
 */
val parsedvalue_prop_dis_imp_1 = Parse.parse_patexpr("($Phi1 -> $Phi2) or $Psi <-> $Phi1 -> $Phi2 or $Psi")
val prop_dis_imp_10 = primr_mlem("dis imp 1", parsedvalue_prop_dis_imp_1)
val prop_dis_imp_1 = new Tlrule[Tlseq, Tlseq](prop_dis_imp_10.primr_hash, prop_dis_imp_10.primr_name, anonfunPropDisImp1_1 _)

/**
 * The mirror case: c or (a -> b) becomes a -> c or b, keeping c ahead of the consequent.
 */
val parsedvalue_prop_dis_imp_2 = Parse.parse_patexpr("$Phi or ($Psi1 -> $Psi2) <-> $Psi1 -> $Phi or $Psi2")
val prop_dis_imp_20 = primr_mlem("dis imp 2", parsedvalue_prop_dis_imp_2)
val prop_dis_imp_2 = new Tlrule[Tlseq, Tlseq](prop_dis_imp_20.primr_hash, prop_dis_imp_20.primr_name, anonfunPropDisImp2_1 _)

/**
 * r_or2 pairs the two true-absorption rules. prop_dis_true_fun is its function form.
 */
val prop_dis_true = r_or2(prop_dis_true_1, prop_dis_true_2)

/**
 * r_or2 pairs the two false-elimination rules.
 */
val prop_dis_false = r_or2(prop_dis_false_1, prop_dis_false_2)

/**
 * Disjunction distributes over a conjunction on its left: a and b or p becomes (a or p) and (b or
 * p).
 */
val parsedvalue_prop_dis_con_1 = Parse.parse_patexpr("$Phi1 and $Phi2 or $Psi <-> ($Phi1 or $Psi) and ($Phi2 or $Psi)")
val prop_dis_con_10 = primr_mlem("dis con 1", parsedvalue_prop_dis_con_1)
val prop_dis_con_1 = new Tlrule[Tlseq, Tlseq](prop_dis_con_10.primr_hash, prop_dis_con_10.primr_name, anonfunPropDisCon1_1 _)

/**
 * Distribution over a conjunction on the right: p or a and b becomes (p or a) and (p or b).
 */
val parsedvalue_prop_dis_con_2 = Parse.parse_patexpr("$Psi or $Phi1 and $Phi2 <-> ($Psi or $Phi1) and ($Psi or $Phi2)")
val prop_dis_con_20 = primr_mlem("dis con 2", parsedvalue_prop_dis_con_2)
val prop_dis_con_2 = new Tlrule[Tlseq, Tlseq](prop_dis_con_20.primr_hash, prop_dis_con_20.primr_name, anonfunPropDisCon2_1 _)

/**
 * A universal on the left of or takes the other disjunct into its body. As in con ex, $vl0 and
 * $Phi0 appear only on the right side.
 */
val parsedvalue_prop_dis_all_1 = Parse.parse_patexpr("(all $vl. $Phi) or $Psi <-> all $vl0. $Phi0 or $Psi")
/**
 * Uses the same five metavariables for sparam_quant as con ex 1.
 */
val prop_dis_all_10 = primr_pmlem("dis all 1", parsedvalue_prop_dis_all_1,
    Param.sparam_quant(GlobalSig.vlmv, GlobalSig.bigphimv, GlobalSig.bigpsimv, GlobalSig.vl0mv, GlobalSig.bigphi0mv))
val prop_dis_all_1 = new Tlrule[Tlseq, Tlseq](prop_dis_all_10.primr_hash, prop_dis_all_10.primr_name, anonfunPropDisAll1_1 _)

/**
 * The mirror of dis all 1, with the universal as the right disjunct.
 */
val parsedvalue_prop_dis_all_2 = Parse.parse_patexpr("$Psi or (all $vl. $Phi) <-> all $vl0. $Psi or $Phi0")
val prop_dis_all_20 = primr_pmlem("dis all 2", parsedvalue_prop_dis_all_2,
    Param.sparam_quant(GlobalSig.vlmv, GlobalSig.bigphimv, GlobalSig.bigpsimv, GlobalSig.vl0mv, GlobalSig.bigphi0mv))
val prop_dis_all_2 = new Tlrule[Tlseq, Tlseq](prop_dis_all_20.primr_hash, prop_dis_all_20.primr_name, anonfunPropDisAll2_1 _)

/**
 * The dual of con ll: ($tau1 or not last) or ($tau2 or not last) becomes ($tau1 or $tau2) or not
 * last.
 */
val parsedvalue_prop_dis_ll = Parse.parse_patexpr("       ($tau1 or not last)\n                 or ($tau2 or not last)\n             <-> ($tau1 or $tau2) or not last")
/**
 * The same sparam_and of two sparam_lst parameters as con ll, even though the operands here have
 * the or-not-last shape.
 */
val prop_dis_ll0 = primr_pmlem("dis ll", parsedvalue_prop_dis_ll,
    Param.sparam_and(Param.sparam_lst(GlobalSig.tau1mv), Param.sparam_lst(GlobalSig.tau2mv)))
val prop_dis_ll = new Tlrule[Tlseq, Tlseq](prop_dis_ll0.primr_hash, prop_dis_ll0.primr_name, anonfunPropDisLl1 _)

/**
 * A not-last disjunct together with a \W disjunct rewrites to true.
 */
val parsedvalue_prop_dis_ls = Parse.parse_patexpr("       ($tau1 or not last)\n                 or ($tau2 or $blck2 or \\W $Phi2)\n             <-> true")
/**
 * sparam_lst on the left and sparam_stp on tau2mv and blck2mv on the right, as in con ls.
 */
val prop_dis_ls0 = primr_pmlem("dis ls", parsedvalue_prop_dis_ls,
    Param.sparam_and(Param.sparam_lst(GlobalSig.tau1mv), Param.sparam_stp(GlobalSig.tau2mv, GlobalSig.blck2mv)))
val prop_dis_ls = new Tlrule[Tlseq, Tlseq](prop_dis_ls0.primr_hash, prop_dis_ls0.primr_name, anonfunPropDisLs1 _)

/**
 * The swapped case of dis ls, also rewriting to true.
 */
val parsedvalue_prop_dis_sl = Parse.parse_patexpr("       ($tau1 or $blck1 or \\W $Phi1)\n                 or ($tau2 or not last)\n             <-> true")
val prop_dis_sl0 = primr_pmlem("dis sl", parsedvalue_prop_dis_sl,
    Param.sparam_and(Param.sparam_stp(GlobalSig.tau1mv, GlobalSig.blck1mv), Param.sparam_lst(GlobalSig.tau2mv)))
val prop_dis_sl = new Tlrule[Tlseq, Tlseq](prop_dis_sl0.primr_hash, prop_dis_sl0.primr_name, anonfunPropDisSl1 _)

/**
 * Two \W disjuncts merge: the taus are joined by or, the blcks by or, and the bodies into one \W
 * ($Phi1 or $Phi2).
 */
val parsedvalue_prop_dis_ss = Parse.parse_patexpr("       ($tau1 or $blck1 or \\W $Phi1)\n                          or ($tau2 or $blck2 or \\W $Phi2)\n                      <->    ($tau1 or $tau2)\n                          or ($blck1 or $blck2) or \\W ($Phi1 or $Phi2)")
val prop_dis_ss0 = primr_pmlem("dis ss", parsedvalue_prop_dis_ss,
    Param.sparam_and(Param.sparam_stp(GlobalSig.tau1mv, GlobalSig.blck1mv), Param.sparam_stp(GlobalSig.tau2mv, GlobalSig.blck2mv)))
val prop_dis_ss = new Tlrule[Tlseq, Tlseq](prop_dis_ss0.primr_hash, prop_dis_ss0.primr_name, anonfunPropDisSs1 _)

/**
 * Two bounded existentials with the same $vl and guard merge into one whose body is $phi or $psi.
 * The pattern reuses $vl throughout, so no quantifier parameter is passed.
 */
val parsedvalue_prop_dis_live = Parse.parse_patexpr("   (ex $vl. (\\F $tau) and $phi) or (ex $vl. (\\F $tau) and $psi)\n            -> ex $vl. (\\F $tau) and ($phi or $psi)")
val prop_dis_live0 = primr_mlem("dis live", parsedvalue_prop_dis_live)
val prop_dis_live = new Tlrule[Tlseq, Tlseq](prop_dis_live0.primr_hash, prop_dis_live0.primr_name, anonfunPropDisLive1 _)

/**
 * The blocked-guarded form of dis live.
 */
val parsedvalue_prop_dis_slive = Parse.parse_patexpr("      (ex $vl. (\\F $tau and not blocked) and $phi)\n               or (ex $vl. (\\F $tau and not blocked) and $psi)\n            -> ex $vl. (\\F $tau and not blocked) and ($phi or $psi)")
val prop_dis_slive0 = primr_mlem("dis slive", parsedvalue_prop_dis_slive)
val prop_dis_slive = new Tlrule[Tlseq, Tlseq](prop_dis_slive0.primr_hash, prop_dis_slive0.primr_name, anonfunPropDisSlive1 _)

/**
 * Here the premise carries $vl0, $tau0 and $phi0, and the conclusion carries $vl, $tau and $phi,
 * the reverse of the con live rules. The body patterns are implications.
 */
val parsedvalue_prop_dis_safe_1_phi0 = Parse.parse_patexpr("(\\F $tau0) -> $phi0")
val parsedvalue_prop_dis_safe_1_phi = Parse.parse_patexpr("(\\F $tau) -> $phi")
/**
 * A bounded universal whose body ends in or $psi implies the same universal without $psi,
 * disjoined with $psi outside.
 */
val parsedvalue_prop_dis_safe_1 = Parse.parse_patexpr("(all $vl0. (\\F $tau0) -> $phi0 or $psi) -> (all $vl. (\\F $tau) -> $phi) or $psi")
/**
 * Weakened quantifier prim. The body patterns (\F $tau) -> $phi and (\F $tau0) -> $phi0 take the
 * place of bigphimv and bigphi0mv.
 */
val prop_dis_safe_10 = primr_weakenp(
    primr_pmlem("dis safe 1", parsedvalue_prop_dis_safe_1,
    Param.sparam_quant(GlobalSig.vlmv, parsedvalue_prop_dis_safe_1_phi, GlobalSig.psimv, GlobalSig.vl0mv, parsedvalue_prop_dis_safe_1_phi0)))
val prop_dis_safe_1 = new Tlrule[Tlseq, Tlseq](prop_dis_safe_10.primr_hash, prop_dis_safe_10.primr_name, anonfunPropDisSafe1_1 _)

/**
 * Body patterns for the right-disjunct safe variant.
 */
val parsedvalue_prop_dis_safe_2_phi0 = Parse.parse_patexpr("(\\F $tau0) -> $phi0")
val parsedvalue_prop_dis_safe_2_phi = Parse.parse_patexpr("(\\F $tau) -> $phi")
/**
 * The mirror of dis safe 1 with $psi on the left of the disjunction.
 */
val parsedvalue_prop_dis_safe_2 = Parse.parse_patexpr("(all $vl0. (\\F $tau0) -> $psi or $phi0) -> $psi or (all $vl. (\\F $tau) -> $phi)")
val prop_dis_safe_20 = primr_weakenp(
    primr_pmlem("dis safe 2", parsedvalue_prop_dis_safe_2,
    Param.sparam_quant(GlobalSig.vlmv, parsedvalue_prop_dis_safe_2_phi, GlobalSig.psimv, GlobalSig.vl0mv, parsedvalue_prop_dis_safe_2_phi0)))
val prop_dis_safe_2 = new Tlrule[Tlseq, Tlseq](prop_dis_safe_20.primr_hash, prop_dis_safe_20.primr_name, anonfunPropDisSafe2_1 _)

/**
 * Body patterns for the blocked safe variant. Their text still omits not blocked.
 */
val parsedvalue_prop_dis_ssafe_1_phi0 = Parse.parse_patexpr("(\\F $tau0) -> $phi0")
val parsedvalue_prop_dis_ssafe_1_phi = Parse.parse_patexpr("(\\F $tau) -> $phi")
/**
 * Like dis safe 1, with the guard \F $tau and not blocked in the full pattern.
 */
val parsedvalue_prop_dis_ssafe_1 = Parse.parse_patexpr("   (all $vl0. (\\F $tau0 and not blocked) -> $phi0 or $psi)\n              -> (all $vl. (\\F $tau and not blocked) -> $phi) or $psi")
val prop_dis_ssafe_10 = primr_weakenp(
    primr_pmlem("dis ssafe 1", parsedvalue_prop_dis_ssafe_1,
    Param.sparam_quant(GlobalSig.vlmv, parsedvalue_prop_dis_ssafe_1_phi, GlobalSig.psimv, GlobalSig.vl0mv, parsedvalue_prop_dis_ssafe_1_phi0)))
val prop_dis_ssafe_1 = new Tlrule[Tlseq, Tlseq](prop_dis_ssafe_10.primr_hash, prop_dis_ssafe_10.primr_name, anonfunPropDisSsafe1_1 _)

/**
 * Body patterns for the right-disjunct blocked safe variant.
 */
val parsedvalue_prop_dis_ssafe_2_phi0 = Parse.parse_patexpr("(\\F $tau0) -> $phi0")
val parsedvalue_prop_dis_ssafe_2_phi = Parse.parse_patexpr("(\\F $tau) -> $phi")
/**
 * The mirror of dis ssafe 1 with $psi first.
 */
val parsedvalue_prop_dis_ssafe_2 = Parse.parse_patexpr("   (all $vl0. (\\F $tau0 and not blocked) -> $psi or $phi0)\n              -> $psi or (all $vl. (\\F $tau and not blocked) -> $phi)")
val prop_dis_ssafe_20 = primr_weakenp(
    primr_pmlem("dis ssafe 2", parsedvalue_prop_dis_ssafe_2,
    Param.sparam_quant(GlobalSig.vlmv, parsedvalue_prop_dis_ssafe_2_phi, GlobalSig.psimv, GlobalSig.vl0mv, parsedvalue_prop_dis_ssafe_2_phi0)))
val prop_dis_ssafe_2 = new Tlrule[Tlseq, Tlseq](prop_dis_ssafe_20.primr_hash, prop_dis_ssafe_20.primr_name, anonfunPropDisSsafe2_1 _)

// Implication

val parsedvalue_prop_imp_lem_1 = Parse.parse_patexpr("(not $Psi -> ($Phi2 -> $Phi1)) -> (($Phi1 -> $Psi) -> ($Phi2 -> $Psi))")
/**
 * Changing the antecedent is contravariant: to turn $Phi1 -> $Psi into $Phi2 -> $Psi, the premise
 * needs $Phi2 -> $Phi1 under the assumption not $Psi. For example, going from a -> c to b -> c
 * needs not c -> (b -> a).
 */
val prop_imp_lem_10 = prims_lem("imp lem 1", parsedvalue_prop_imp_lem_1)
/**
 * Tagged hashval_imp like every implication lemma strategy.
 */
val prop_imp_lem_1 = new Strategy[Tlseq, Tlseq](Hashval.hashval_imp, anonfunPropImpLem1_1 _)
/**
 * The antecedent lemma gets path List(1, 0).
 */
val prop_imp_ctxtlem_1 = s_path_prefix(List(1, 0), prop_imp_lem_1)
val prop_imp_ctxtprimlem_1 = prims_path_prefix(List(1, 0), prop_imp_lem_10)

/**
 * The noenv antecedent lemma, with premise $Phi2 -> $Phi1 and no not $Psi.
 */
val parsedvalue_prop_imp_noenv_lem_1 = Parse.parse_patexpr("($Phi2 -> $Phi1) -> (($Phi1 -> $Psi) -> ($Phi2 -> $Psi))")
val prop_imp_noenv_lem_10 = prims_lem("imp noenv lem 1", parsedvalue_prop_imp_noenv_lem_1)
val prop_imp_noenv_lem_1 = new Strategy[Tlseq, Tlseq](Hashval.hashval_imp, anonfunPropImpNoenvLem1_1 _)

/**
 * Changing the consequent is covariant and may assume the antecedent: $Psi -> a becomes $Psi -> b
 * once $Psi -> (a -> b) is shown.
 */
val parsedvalue_prop_imp_lem_2 = Parse.parse_patexpr("($Psi -> ($Phi1 -> $Phi2)) -> (($Psi -> $Phi1) -> ($Psi -> $Phi2))")
val prop_imp_lem_20 = prims_lem("imp lem 2", parsedvalue_prop_imp_lem_2)
val prop_imp_lem_2 = new Strategy[Tlseq, Tlseq](Hashval.hashval_imp, anonfunPropImpLem2_1 _)
/**
 * The consequent lemma gets List(1, 1).
 */
val prop_imp_ctxtlem_2 = s_path_prefix(List(1, 1), prop_imp_lem_2)
val prop_imp_ctxtprimlem_2 = prims_path_prefix(List(1, 1), prop_imp_lem_20)

/**
 * The noenv consequent lemma. Its Strategy goes through anonfunPropImpNoenvLem2_1 and the separate
 * helper anonfunPropImpNoenvLem22.
 */
val parsedvalue_prop_imp_noenv_lem_2 = Parse.parse_patexpr("($Phi1 -> $Phi2) -> (($Psi -> $Phi1) -> ($Psi -> $Phi2))")
val prop_imp_noenv_lem_20 = prims_lem("imp noenv lem 2", parsedvalue_prop_imp_noenv_lem_2)
val prop_imp_noenv_lem_2 = new Strategy[Tlseq, Tlseq](Hashval.hashval_imp, anonfunPropImpNoenvLem2_1 _)

/**
 * Joins the antecedent and consequent lemmas with s_try2. prop_imp_lem_fun is its function form.
 */
val prop_imp_lem = s_try2(prop_imp_lem_1, prop_imp_lem_2)

/**
 * true -> p becomes p, p -> true becomes true, false -> p becomes true, and p -> false becomes not
 * p. These rules are joined by r_or2 into prop_imp_true and prop_imp_false.
 */
val parsedvalue_prop_imp_true_1 = Parse.parse_patexpr("true  -> $Psi  <-> $Psi")
val prop_imp_true_10 = primr_mlem("imp true 1", parsedvalue_prop_imp_true_1)
val prop_imp_true_1 = new Tlrule[Tlseq, Tlseq](prop_imp_true_10.primr_hash, prop_imp_true_10.primr_name, anonfunPropImpTrue11 _)

val parsedvalue_prop_imp_true_2 = Parse.parse_patexpr("$Phi  -> true  <-> true")
val prop_imp_true_20 = primr_mlem("imp true 2", parsedvalue_prop_imp_true_2)
val prop_imp_true_2 = new Tlrule[Tlseq, Tlseq](prop_imp_true_20.primr_hash, prop_imp_true_20.primr_name, anonfunPropImpTrue21 _)

val parsedvalue_prop_imp_false_1 = Parse.parse_patexpr("false -> $Psi  <-> true")
val prop_imp_false_10 = primr_mlem("imp false 1", parsedvalue_prop_imp_false_1)
val prop_imp_false_1 = new Tlrule[Tlseq, Tlseq](prop_imp_false_10.primr_hash, prop_imp_false_10.primr_name, anonfunPropImpFalse11 _)

/**
 * The only one of the four constant rules whose result keeps its operand under a new negation.
 */
val parsedvalue_prop_imp_false_2 = Parse.parse_patexpr("$Phi  -> false <-> not $Phi")
val prop_imp_false_20 = primr_mlem("imp false 2", parsedvalue_prop_imp_false_2)
val prop_imp_false_2 = new Tlrule[Tlseq, Tlseq](prop_imp_false_20.primr_hash, prop_imp_false_20.primr_name, anonfunPropImpFalse21 _)

/**
 * A negated antecedent turns into a disjunction: not a -> p becomes a or p.
 */
val parsedvalue_prop_imp_not_1 = Parse.parse_patexpr("not $phi -> $psi <-> $phi or $psi")
val prop_imp_not_10 = primr_mlem("imp not 1", parsedvalue_prop_imp_not_1)
val prop_imp_not_1 = new Tlrule[Tlseq, Tlseq](prop_imp_not_10.primr_hash, prop_imp_not_10.primr_name, anonfunPropImpNot11 _)

/**
 * A negated consequent turns into a negated conjunction: a -> not b becomes not (a and b).
 */
val parsedvalue_prop_imp_not_2 = Parse.parse_patexpr("$Phi -> not $Psi <-> not ($Phi and $Psi)")
val prop_imp_not_20 = primr_mlem("imp not 2", parsedvalue_prop_imp_not_2)
val prop_imp_not_2 = new Tlrule[Tlseq, Tlseq](prop_imp_not_20.primr_hash, prop_imp_not_20.primr_name, anonfunPropImpNot21 _)

/**
 * A negated conjunct in the antecedent moves to the consequent as a disjunct: a and not b -> c
 * becomes a -> b or c.
 */
val parsedvalue_prop_imp_connot_1 = Parse.parse_patexpr("$phi1 and not $phi2 -> $psi <-> $phi1 -> $phi2 or $psi")
val prop_imp_connot_10 = primr_mlem("imp connot 1", parsedvalue_prop_imp_connot_1)
val prop_imp_connot_1 = new Tlrule[Tlseq, Tlseq](prop_imp_connot_10.primr_hash, prop_imp_connot_10.primr_name, anonfunPropImpConnot11 _)

/**
 * A nested implication in the consequent is uncurried: a -> (b -> c) becomes a and b -> c.
 */
val parsedvalue_prop_imp_imp_2 = Parse.parse_patexpr("$Phi -> ($Psi1 -> $Psi2) <-> $Phi and $Psi1 -> $Psi2")
val prop_imp_imp_20 = primr_mlem("imp imp 2", parsedvalue_prop_imp_imp_2)
val prop_imp_imp_2 = new Tlrule[Tlseq, Tlseq](prop_imp_imp_20.primr_hash, prop_imp_imp_20.primr_name, anonfunPropImpImp21 _)

val prop_imp_true = r_or2(prop_imp_true_1, prop_imp_true_2)

val prop_imp_false = r_or2(prop_imp_false_1, prop_imp_false_2)

/**
 * A disjunctive antecedent splits into two implications joined by and: a or b -> p becomes (a ->
 * p) and (b -> p).
 */
val parsedvalue_prop_imp_dis_1 = Parse.parse_patexpr("$Phi1 or $Phi2 -> $Psi <-> ($Phi1 -> $Psi) and ($Phi2 -> $Psi)")
val prop_imp_dis_10 = primr_mlem("imp dis 1", parsedvalue_prop_imp_dis_1)
val prop_imp_dis_1 = new Tlrule[Tlseq, Tlseq](prop_imp_dis_10.primr_hash, prop_imp_dis_10.primr_name, anonfunPropImpDis11 _)

/**
 * A conjunctive consequent splits the same way: p -> a and b becomes (p -> a) and (p -> b).
 */
val parsedvalue_prop_imp_con_2 = Parse.parse_patexpr("$Phi -> $Psi1 and $Psi2 <-> ($Phi -> $Psi1) and ($Phi -> $Psi2)")
val prop_imp_con_20 = primr_mlem("imp con 2", parsedvalue_prop_imp_con_2)
val prop_imp_con_2 = new Tlrule[Tlseq, Tlseq](prop_imp_con_20.primr_hash, prop_imp_con_20.primr_name, anonfunPropImpCon21 _)

/**
 * An existential antecedent becomes a universal over the whole implication, with the list and body
 * shown on the right as $vl0 and $Phi0.
 */
val parsedvalue_prop_imp_ex_1 = Parse.parse_patexpr("(ex $vl. $Phi) -> $Psi <-> all $vl0. $Phi0 -> $Psi")
val prop_imp_ex_10 = primr_pmlem("imp ex 1", parsedvalue_prop_imp_ex_1,
    Param.sparam_quant(GlobalSig.vlmv, GlobalSig.bigphimv, GlobalSig.bigpsimv, GlobalSig.vl0mv, GlobalSig.bigphi0mv))
val prop_imp_ex_1 = new Tlrule[Tlseq, Tlseq](prop_imp_ex_10.primr_hash, prop_imp_ex_10.primr_name, anonfunPropImpEx11 _)

/**
 * A universal consequent becomes a universal over the whole implication: p -> all x. q becomes all
 * over $vl0 of p -> $Phi0.
 */
val parsedvalue_prop_imp_all_2 = Parse.parse_patexpr("$Psi -> (all $vl. $Phi) <-> all $vl0. $Psi -> $Phi0")
val prop_imp_all_20 = primr_pmlem("imp all 2", parsedvalue_prop_imp_all_2,
    Param.sparam_quant(GlobalSig.vlmv, GlobalSig.bigphimv, GlobalSig.bigpsimv, GlobalSig.vl0mv, GlobalSig.bigphi0mv))
val prop_imp_all_2 = new Tlrule[Tlseq, Tlseq](prop_imp_all_20.primr_hash, prop_imp_all_20.primr_name, anonfunPropImpAll21 _)

/**
 * ($tau1 and last) -> ($tau2 or not last) becomes ($tau1 -> $tau2) or not last.
 */
val parsedvalue_prop_imp_ll = Parse.parse_patexpr("       ($tau1 and last)\n                 -> ($tau2 or not last)\n             <-> ($tau1 -> $tau2) or not last")
/**
 * It uses the same sparam_and of two sparam_lst parameters as con ll and dis ll.
 */
val prop_imp_ll0 = primr_pmlem("imp ll", parsedvalue_prop_imp_ll,
    Param.sparam_and(Param.sparam_lst(GlobalSig.tau1mv), Param.sparam_lst(GlobalSig.tau2mv)))
val prop_imp_ll = new Tlrule[Tlseq, Tlseq](prop_imp_ll0.primr_hash, prop_imp_ll0.primr_name, anonfunPropImpLl1 _)

/**
 * A last-antecedent with a \W consequent rewrites to true.
 */
val parsedvalue_prop_imp_ls = Parse.parse_patexpr("       ($tau1 and last)\n                 -> ($tau2 or $blck2 or \\W $Phi2)\n             <-> true")
val prop_imp_ls0 = primr_pmlem("imp ls", parsedvalue_prop_imp_ls,
    Param.sparam_and(Param.sparam_lst(GlobalSig.tau1mv), Param.sparam_stp(GlobalSig.tau2mv, GlobalSig.blck2mv)))
val prop_imp_ls = new Tlrule[Tlseq, Tlseq](prop_imp_ls0.primr_hash, prop_imp_ls0.primr_name, anonfunPropImpLs1 _)

/**
 * A step antecedent with a not-last consequent rewrites to true.
 */
val parsedvalue_prop_imp_sl = Parse.parse_patexpr("       ($tau1 and $blck1 and \\X $Phi1)\n                 -> ($tau2 or not last)\n             <-> true")
val prop_imp_sl0 = primr_pmlem("imp sl", parsedvalue_prop_imp_sl,
    Param.sparam_and(Param.sparam_stp(GlobalSig.tau1mv, GlobalSig.blck1mv), Param.sparam_lst(GlobalSig.tau2mv)))
val prop_imp_sl = new Tlrule[Tlseq, Tlseq](prop_imp_sl0.primr_hash, prop_imp_sl0.primr_name, anonfunPropImpSl1 _)

/**
 * Splits into ($tau1 -> $tau2) or (not $blck1 or $blck2) or \W ($Phi1 -> $Phi2). The antecedent
 * has \X form and the consequent \W form, and sparam_stp is used for both.
 */
val parsedvalue_prop_imp_ss = Parse.parse_patexpr("       ($tau1 and $blck1 and \\X $Phi1)\n                 -> ($tau2 or $blck2 or \\W $Phi2)\n             <->    ($tau1 -> $tau2)\n                 or (not $blck1 or $blck2) or \\W ($Phi1 -> $Phi2)")
val prop_imp_ss0 = primr_pmlem("imp ss", parsedvalue_prop_imp_ss,
    Param.sparam_and(Param.sparam_stp(GlobalSig.tau1mv, GlobalSig.blck1mv), Param.sparam_stp(GlobalSig.tau2mv, GlobalSig.blck2mv)))
val prop_imp_ss = new Tlrule[Tlseq, Tlseq](prop_imp_ss0.primr_hash, prop_imp_ss0.primr_name, anonfunPropImpSs1 _)

/**
 * One-way rule: an implication from a bounded universal to a bounded existential, both guarded by
 * \F $tau, yields one existential with body $phi -> $psi.
 */
val parsedvalue_prop_imp_live = Parse.parse_patexpr("   ((all $vl. (\\F $tau) -> $phi) -> (ex $vl. (\\F $tau) and $psi))\n            -> ex $vl. (\\F $tau) and ($phi -> $psi)")
val prop_imp_live0 = primr_mlem("imp live", parsedvalue_prop_imp_live)
val prop_imp_live = new Tlrule[Tlseq, Tlseq](prop_imp_live0.primr_hash, prop_imp_live0.primr_name, anonfunPropImpLive1 _)

/**
 * The blocked-guarded form of imp live.
 */
val parsedvalue_prop_imp_slive = Parse.parse_patexpr("   (   (all $vl. (\\F $tau and not blocked) -> $phi)\n                -> (ex $vl. (\\F $tau and not blocked) and $psi) )\n            -> ex $vl. (\\F $tau and not blocked) and ($phi -> $psi)")
val prop_imp_slive0 = primr_mlem("imp slive", parsedvalue_prop_imp_slive)
val prop_imp_slive = new Tlrule[Tlseq, Tlseq](prop_imp_slive0.primr_hash, prop_imp_slive0.primr_name, anonfunPropImpSlive1 _)

/**
 * Body pattern for the premise side's universal.
 */
val parsedvalue_prop_imp_safe_1_phi0 = Parse.parse_patexpr("(\\F $tau0) and $phi0")
/**
 * Body pattern matching the existential antecedent in the conclusion.
 */
val parsedvalue_prop_imp_safe_1_phi = Parse.parse_patexpr("(\\F $tau) and $phi")
/**
 * A universal over (\F $tau0) -> ($phi0 -> $psi) implies that the bounded existential of $phi
 * implies $psi.
 */
val parsedvalue_prop_imp_safe_1 = Parse.parse_patexpr("(all $vl0. (\\F $tau0) -> ($phi0 -> $psi)) -> ((ex $vl. (\\F $tau) and $phi) -> $psi)")
/**
 * Built with primr_pmlem alone. Unlike the con live, con slive, dis safe and dis ssafe rules, it
 * is not passed through primr_weakenp.
 */
val prop_imp_safe_10 = primr_pmlem("imp safe 1", parsedvalue_prop_imp_safe_1,
    Param.sparam_quant(GlobalSig.vlmv, parsedvalue_prop_imp_safe_1_phi, GlobalSig.psimv, GlobalSig.vl0mv, parsedvalue_prop_imp_safe_1_phi0))
val prop_imp_safe_1 = new Tlrule[Tlseq, Tlseq](prop_imp_safe_10.primr_hash, prop_imp_safe_10.primr_name, anonfunPropImpSafe11 _)

/**
 * Body patterns here are implications, matching the universal in the consequent.
 */
val parsedvalue_prop_imp_safe_2_phi0 = Parse.parse_patexpr("(\\F $tau0) -> $phi0")
val parsedvalue_prop_imp_safe_2_phi = Parse.parse_patexpr("(\\F $tau) -> $phi")
/**
 * A universal over (\F $tau0) -> ($psi -> $phi0) implies $psi -> all $vl. (\F $tau) -> $phi.
 */
val parsedvalue_prop_imp_safe_2 = Parse.parse_patexpr("(all $vl0. (\\F $tau0) -> ($psi -> $phi0)) -> ($psi -> (all $vl. (\\F $tau) -> $phi))")
val prop_imp_safe_20 = primr_pmlem("imp safe 2", parsedvalue_prop_imp_safe_2,
    Param.sparam_quant(GlobalSig.vlmv, parsedvalue_prop_imp_safe_2_phi, GlobalSig.psimv, GlobalSig.vl0mv, parsedvalue_prop_imp_safe_2_phi0))
val prop_imp_safe_2 = new Tlrule[Tlseq, Tlseq](prop_imp_safe_20.primr_hash, prop_imp_safe_20.primr_name, anonfunPropImpSafe21 _)

/**
 * Body patterns for the blocked form of imp safe 1.
 */
val parsedvalue_prop_imp_ssafe_1_phi0 = Parse.parse_patexpr("(\\F $tau0) and $phi0")
val parsedvalue_prop_imp_ssafe_1_phi = Parse.parse_patexpr("(\\F $tau) and $phi")
/**
 * The blocked-guarded form of imp safe 1.
 */
val parsedvalue_prop_imp_ssafe_1 = Parse.parse_patexpr("   (all $vl0. (\\F $tau0 and not blocked) -> ($phi0 -> $psi))\n             -> ((ex $vl. (\\F $tau and not blocked) and $phi) -> $psi)")
val prop_imp_ssafe_10 = primr_pmlem("imp ssafe 1", parsedvalue_prop_imp_ssafe_1,
    Param.sparam_quant(GlobalSig.vlmv, parsedvalue_prop_imp_ssafe_1_phi, GlobalSig.psimv, GlobalSig.vl0mv, parsedvalue_prop_imp_ssafe_1_phi0))
val prop_imp_ssafe_1 = new Tlrule[Tlseq, Tlseq](prop_imp_ssafe_10.primr_hash, prop_imp_ssafe_10.primr_name, anonfunPropImpSsafe11 _)

/**
 * Body patterns for the blocked form of imp safe 2.
 */
val parsedvalue_prop_imp_ssafe_2_phi0 = Parse.parse_patexpr("(\\F $tau0) -> $phi0")
val parsedvalue_prop_imp_ssafe_2_phi = Parse.parse_patexpr("(\\F $tau) -> $phi")
/**
 * The blocked-guarded form of imp safe 2.
 */
val parsedvalue_prop_imp_ssafe_2 = Parse.parse_patexpr("   (all $vl0. (\\F $tau0 and not blocked) -> ($psi -> $phi0))\n             -> ($psi -> (all $vl. (\\F $tau and not blocked) -> $phi))")
val prop_imp_ssafe_20 = primr_pmlem("imp ssafe 2", parsedvalue_prop_imp_ssafe_2,
    Param.sparam_quant(GlobalSig.vlmv, parsedvalue_prop_imp_ssafe_2_phi, GlobalSig.psimv, GlobalSig.vl0mv, parsedvalue_prop_imp_ssafe_2_phi0))
val prop_imp_ssafe_2 = new Tlrule[Tlseq, Tlseq](prop_imp_ssafe_20.primr_hash, prop_imp_ssafe_20.primr_name, anonfunPropImpSsafe21 _)

// Equivalence

val parsedvalue_prop_equiv_noenv_lem_1 = Parse.parse_patexpr("($Phi1 <-> $Phi2) -> (($Phi1 <-> $Psi) -> ($Phi2 <-> $Psi))")
/**
 * Only noenv lemmas exist for <->. Replacing $Phi1 by $Phi2 beside $Psi needs $Phi1 <-> $Phi2,
 * because an operand of an equivalence is used in both directions.
 */
val prop_equiv_noenv_lem_10 = prims_lem("equiv noenv lem 1", parsedvalue_prop_equiv_noenv_lem_1)
/**
 * Tagged hashval_equiv. Neither equivalence lemma appears in prop_lems or prop_ctxtlems.
 */
val prop_equiv_noenv_lem_1 = new Strategy[Tlseq, Tlseq](Hashval.hashval_equiv, anonfunPropEquivNoenvLem11 _)

/**
 * The right-operand counterpart: $Psi <-> a becomes $Psi <-> b.
 */
val parsedvalue_prop_equiv_noenv_lem_2 = Parse.parse_patexpr("($Phi1 <-> $Phi2) -> (($Psi <-> $Phi1) -> ($Psi <-> $Phi2))")
val prop_equiv_noenv_lem_20 = prims_lem("equiv noenv lem 2", parsedvalue_prop_equiv_noenv_lem_2)
val prop_equiv_noenv_lem_2 = new Strategy[Tlseq, Tlseq](Hashval.hashval_equiv, anonfunPropEquivNoenvLem21 _)

/**
 * An equivalence becomes a disjunction of the both-true and both-false cases.
 */
val parsedvalue_prop_equiv_to_dis = Parse.parse_patexpr("   ($phi <-> $psi) <-> $phi and $psi or not $phi and not $psi")
val prop_equiv_to_dis0 = primr_mlem("equiv to dis", parsedvalue_prop_equiv_to_dis)
val prop_equiv_to_dis = new Tlrule[Tlseq, Tlseq](prop_equiv_to_dis0.primr_hash, prop_equiv_to_dis0.primr_name, anonfunPropEquivToDis1 _)

/**
 * An equivalence becomes the conjunction of the two implications.
 */
val parsedvalue_prop_equiv_to_con = Parse.parse_patexpr("   ($phi <-> $psi) <-> ($phi -> $psi) and ($psi -> $phi)")
val prop_equiv_to_con0 = primr_mlem("equiv to con", parsedvalue_prop_equiv_to_con)
val prop_equiv_to_con = new Tlrule[Tlseq, Tlseq](prop_equiv_to_con0.primr_hash, prop_equiv_to_con0.primr_name, anonfunPropEquivToCon1 _)

/**
 * Plain implications, not <-> rewrites: anything implies true. It is still built with primr_mlem.
 */
val parsedvalue_prop_weaken_true = Parse.parse_patexpr("$Phi -> true")
val prop_weaken_true0 = primr_mlem("weaken true", parsedvalue_prop_weaken_true)
val prop_weaken_true = new Tlrule[Tlseq, Tlseq](prop_weaken_true0.primr_hash, prop_weaken_true0.primr_name, anonfunPropWeakenTrue1 _)

/**
 * false implies anything, the dual of weaken true.
 */
val parsedvalue_prop_weaken_false = Parse.parse_patexpr("false -> $Phi")
val prop_weaken_false0 = primr_mlem("weaken false", parsedvalue_prop_weaken_false)
val prop_weaken_false = new Tlrule[Tlseq, Tlseq](prop_weaken_false0.primr_hash, prop_weaken_false0.primr_name, anonfunPropWeakenFalse1 _)

// Collections of lemma strategies

val prop_dis_lems = List(prop_dis_lem_1, prop_dis_lem_2)

/**
 * The two disjunction noenv strategies, in left-then-right order.
 */
val prop_dis_noenv_lems = List(prop_dis_noenv_lem_1, prop_dis_noenv_lem_2)

/**
 * The two conjunction env lemmas. This list is spliced into prop_lems and used by
 * prop_con_traverse.
 */
val prop_con_lems = List(prop_con_lem_1, prop_con_lem_2)

/**
 * The conjunction noenv lemmas. This list goes into no other collection.
 */
val prop_con_noenv_lems = List(prop_con_noenv_lem_1, prop_con_noenv_lem_2)

/**
 * The two implication env lemmas, spliced into prop_lems and used by prop_imp_traverse.
 */
val prop_imp_lems = List(prop_imp_lem_1, prop_imp_lem_2)

/**
 * The implication noenv lemmas. Like the conjunction ones, they are not combined further.
 */
val prop_imp_noenv_lems = List(prop_imp_noenv_lem_1, prop_imp_noenv_lem_2)

/**
 * Each entry pairs the connective hash with a method that lifts a state function through one lemma
 * prim. The order, lemma 1 then lemma 2, matches prop_dis_lems, so position i in both lists means
 * the same lemma.
 */
val prop_dis_lem_funs = List((Hashval.hashval_dis, anonfunPropDisLemFuns1 _),
                             (Hashval.hashval_dis, anonfunPropDisLemFuns2 _))

/**
 * Function form of prop_dis_noenv_lems, with the same order and hashval_dis on both entries.
 */
val prop_dis_noenv_lem_funs = List((Hashval.hashval_dis, anonfunPropDisNoenvLemFuns1 _),
                                   (Hashval.hashval_dis, anonfunPropDisNoenvLemFuns2 _))

/**
 * Function form of prop_con_lems, with both entries tagged hashval_con.
 */
val prop_con_lem_funs = List((Hashval.hashval_con, anonfunPropConLemFuns1 _),
                             (Hashval.hashval_con, anonfunPropConLemFuns2 _))

/**
 * Function form of prop_imp_lems, with both entries tagged hashval_imp.
 */
val prop_imp_lem_funs = List((Hashval.hashval_imp, anonfunPropImpLemFuns1 _),
                             (Hashval.hashval_imp, anonfunPropImpLemFuns2 _))

/**
 * Flattening gives seven strategies in the order not, con 1, con 2, dis 1, dis 2, imp 1, imp 2.
 * The equivalence and noenv lemmas are left out.
 */
val prop_lems = List(List(prop_not_lem), prop_con_lems, prop_dis_lems, prop_imp_lems).flatten

/**
 * Refers to the same list as prop_lems, so the two can't drift apart.
 */
val prop_first_lems = prop_lems

/**
 * The same seven-entry order as prop_lems, each entry paired with its hash: hashval_not once, then
 * two each of hashval_con, hashval_dis and hashval_imp.
 */
val prop_lem_funs = List(List((Hashval.hashval_not, anonfunPropLemFuns1 _)),
                         prop_con_lem_funs, prop_dis_lem_funs, prop_imp_lem_funs).flatten

/**
 * The same list as prop_lem_funs under a second name.
 */
val prop_first_lem_funs = prop_lem_funs

/**
 * s_or over the seven lemma strategies. prop_lem_fun builds the function form with hsfun_or.
 */
val prop_lem = s_or(prop_lems)

/**
 * Seven path-prefixed strategies: one for not and one per side for con, dis and imp.
 * prop_ctxtlem_funs has one entry per strategy, in the same order.
 */
val prop_ctxtlems = List(prop_not_ctxtlem, prop_con_ctxtlem_1, prop_con_ctxtlem_2, prop_dis_ctxtlem_1, prop_dis_ctxtlem_2,
                         prop_imp_ctxtlem_1, prop_imp_ctxtlem_2)

/**
 * Funs1 is the not context lemma, Funs2 and Funs3 are the con sides, Funs4 and Funs5 the dis
 * sides, and Funs6 and Funs7 the imp sides. Each hash matches the connective of its entry in
 * prop_ctxtlems.
 */
val prop_ctxtlem_funs = List((Hashval.hashval_not, anonfunPropCtxtlemFuns1 _),
                             (Hashval.hashval_con, anonfunPropCtxtlemFuns2 _),
                             (Hashval.hashval_con, anonfunPropCtxtlemFuns3 _),
                             (Hashval.hashval_dis, anonfunPropCtxtlemFuns4 _),
                             (Hashval.hashval_dis, anonfunPropCtxtlemFuns5 _),
                             (Hashval.hashval_imp, anonfunPropCtxtlemFuns6 _),
                             (Hashval.hashval_imp, anonfunPropCtxtlemFuns7 _))

/**
 * s_or over the seven context lemmas. prop_ctxtlem_fun is the function form.
 */
val prop_ctxtlem = s_or(prop_ctxtlems)

/**
 * The traverse strategies pass each connective's lemma pair to s_try. The matching *_traverse_fun
 * methods do the same on the function side with hsfun_try.
 */
val prop_con_traverse = s_try(prop_con_lems)

val prop_dis_traverse = s_try(prop_dis_lems)

/**
 * The only traverse built from noenv lemmas.
 */
val prop_dis_noenv_traverse = s_try(prop_dis_noenv_lems)

val prop_imp_traverse = s_try(prop_imp_lems)

  // focused on prims and primr
  /**
   * Every wrapper here works on Tlstate[Downstate] and falls into one of two shapes. Lemma wrappers
   * take an inner Tlrule and run it between a prim's downfun and upfun. Step wrappers take a state
   * and return exactly one named option from a primr's test and app functions.
   */
  // Lemma rules: apply the rule to the state after the prim's down step and lift every result back up.
  def anonfunPropNotLem1(rule: Tlrule[Downstate, Downstate]) = Genrule.r_make("", (state: Tlstate[Downstate]) => { val (downstate, mt) = prop_not_lem0.prims_downfun(state)
                                                                             // rule.r_func runs right away on the state produced
                                                                             // by the prim's down step. The second result of
                                                                             // prims_downfun, kept as mt, is passed unchanged to
                                                                             // prims_upfun later.
                                                                             val opts = rule.r_func(downstate)
                                                                             // An inner rule with no options makes the whole
                                                                             // lemma rule fail with Basicfuns.fail rather than
                                                                             // return an empty list.
                                                                             if(opts.isEmpty) throw Basicfuns.fail
                                                                             else opts.map(opt => (opt._1, () => { val rulestate = opt._2()
                                                                                                                   // The up step runs only when an option's closure is
                                                                                                                   // forced. It first forces the inner option to get
                                                                                                                   // rulestate, then rebuilds from the original state
                                                                                                                   // and mt. map keeps every inner option and its name,
                                                                                                                   // so the combined rule offers exactly as many
                                                                                                                   // options as the inner one.
                                                                                                                   val upstate = prop_not_lem0.prims_upfun(state, mt, rulestate)
                                                                                                                   // The combined rule gets an empty name and
                                                                                                                   // hashval_not, the hash given to prop_not_lem.
                                                                                                                   upstate})) }, Hashval.hashval_not)
  // primr_testfunc runs as soon as the wrapper is called, before any option exists, and its result
  // rulearg is captured for later. Whatever the test does on a state it does not match happens
  // here, not when the option is forced.
  def anonfunPropNotTrue1(state : Tlstate[Downstate])           = { val rulearg = prop_not_true0.primr_testfunc(state)
                                                 // Exactly one option is returned, labelled with
                                                 // primr_name. primr_appfunc runs only when the
                                                 // caller forces the closure, with the same state and
                                                 // rulearg the test saw.
                                                 List((prop_not_true0.primr_name, () => prop_not_true0.primr_appfunc(state, rulearg))) }
  def anonfunPropNotFalse1(state : Tlstate[Downstate])          = { val rulearg = prop_not_false0.primr_testfunc(state)
                                                 List((prop_not_false0.primr_name, () => prop_not_false0.primr_appfunc(state, rulearg))) }
  // Same eager test and deferred application. Only the prim differs, so editing prop_not_not0
  // changes this rule without touching the method.
  def anonfunPropNotNot1(state : Tlstate[Downstate])            = { val rulearg = prop_not_not0.primr_testfunc(state)
                                                 List((prop_not_not0.primr_name, () => prop_not_not0.primr_appfunc(state, rulearg))) }
  // Wrapper for the not connot prim. The choice between connot and De Morgan is made by which of
  // these rules the caller applies.
  def anonfunPropNotConnot1(state : Tlstate[Downstate])         = { val rulearg = prop_not_connot0.primr_testfunc(state)
                                                 List((prop_not_connot0.primr_name, () => prop_not_connot0.primr_appfunc(state, rulearg))) }
  def anonfunPropNotDis1(state : Tlstate[Downstate])            = { val rulearg = prop_not_dis0.primr_testfunc(state)
                                                 List((prop_not_dis0.primr_name, () => prop_not_dis0.primr_appfunc(state, rulearg))) }
  def anonfunPropNotCon1(state : Tlstate[Downstate])            = { val rulearg = prop_not_con0.primr_testfunc(state)
                                                 List((prop_not_con0.primr_name, () => prop_not_con0.primr_appfunc(state, rulearg))) }
  def anonfunPropNotEx1(state : Tlstate[Downstate])             = { val rulearg = prop_not_ex0.primr_testfunc(state)
                                                 List((prop_not_ex0.primr_name, () => prop_not_ex0.primr_appfunc(state, rulearg))) }
  // The side parameter from primr_pmlem belongs to prop_not_lst_dnf0 itself, so this wrapper has
  // the same shape as the ones for unparameterised prims.
  def anonfunPropNotLstDnf1(state : Tlstate[Downstate])         = { val rulearg = prop_not_lst_dnf0.primr_testfunc(state)
                                                 List((prop_not_lst_dnf0.primr_name, () => prop_not_lst_dnf0.primr_appfunc(state, rulearg))) }
  // Wrapper for the step dnf prim, which has the sparam_stp parameter.
  def anonfunPropNotStpDnf1(state : Tlstate[Downstate])         = { val rulearg = prop_not_stp_dnf0.primr_testfunc(state)
                                                 List((prop_not_stp_dnf0.primr_name, () => prop_not_stp_dnf0.primr_appfunc(state, rulearg))) }
  def anonfunPropNotAll1(state : Tlstate[Downstate])            = { val rulearg = prop_not_all0.primr_testfunc(state)
                                                 List((prop_not_all0.primr_name, () => prop_not_all0.primr_appfunc(state, rulearg))) }
  def anonfunPropNotLstCnf1(state : Tlstate[Downstate])         = { val rulearg = prop_not_lst_cnf0.primr_testfunc(state)
                                                 List((prop_not_lst_cnf0.primr_name, () => prop_not_lst_cnf0.primr_appfunc(state, rulearg))) }
  def anonfunPropNotStpCnf1(state : Tlstate[Downstate])         = { val rulearg = prop_not_stp_cnf0.primr_testfunc(state)
                                                 List((prop_not_stp_cnf0.primr_name, () => prop_not_stp_cnf0.primr_appfunc(state, rulearg))) }
  // Wrapper for the one-way not live prim. The option still has the same single-entry shape.
  def anonfunPropNotLive1(state : Tlstate[Downstate])           = { val rulearg = prop_not_live0.primr_testfunc(state)
                                                 List((prop_not_live0.primr_name, () => prop_not_live0.primr_appfunc(state, rulearg))) }
  def anonfunPropNotSlive1(state : Tlstate[Downstate])          = { val rulearg = prop_not_slive0.primr_testfunc(state)
                                                 List((prop_not_slive0.primr_name, () => prop_not_slive0.primr_appfunc(state, rulearg))) }
  def anonfunPropNotSafe1(state : Tlstate[Downstate])           = { val rulearg = prop_not_safe0.primr_testfunc(state)
                                                 List((prop_not_safe0.primr_name, () => prop_not_safe0.primr_appfunc(state, rulearg))) }
  def anonfunPropNotSsafe1(state : Tlstate[Downstate])          = { val rulearg = prop_not_ssafe0.primr_testfunc(state)
                                                 List((prop_not_ssafe0.primr_name, () => prop_not_ssafe0.primr_appfunc(state, rulearg))) }


  // Same down, inner rule, up scheme as anonfunPropNotLem1, on prop_con_lem_10 and tagged
  // hashval_con. The up step's result is returned directly instead of through a local val.
  def anonfunPropConLem1_1(rule: Tlrule[Downstate, Downstate])             = Genrule.r_make("", (state: Tlstate[Downstate]) => { val (downstate, mt) = prop_con_lem_10.prims_downfun(state)
                                                                            val opts = rule.r_func(downstate)
                                                                            // An empty option list from the inner rule aborts
                                                                            // with fail here as well.
                                                                            if(opts.isEmpty) throw Basicfuns.fail
                                                                            else opts.map(opt => (opt._1, () => { val rulestate = opt._2()
                                                                                                                  // Down and up both name prop_con_lem_10. Every lemma
                                                                                                                  // wrapper pairs a prim's upfun with the same prim's
                                                                                                                  // downfun and its mt.
                                                                                                                  prop_con_lem_10.prims_upfun(state, mt, rulestate)})) }, Hashval.hashval_con)
  // The noenv left conjunction lemma, wrapped like the env one, with only the prim changed.
  def anonfunPropConNoenvLem1_1(rule: Tlrule[Downstate, Downstate])        = Genrule.r_make("", (state: Tlstate[Downstate]) => { val (downstate, mt) = prop_con_noenv_lem_10.prims_downfun(state)
                                                                            val opts = rule.r_func(downstate)
                                                                            if(opts.isEmpty) throw Basicfuns.fail
                                                                            else opts.map(opt => (opt._1, () => { val rulestate = opt._2()
                                                                                                                  prop_con_noenv_lem_10.prims_upfun(state, mt, rulestate)})) }, Hashval.hashval_con)
  // The right-conjunct lemma wrapper, over prop_con_lem_20.
  def anonfunPropConLem2_1(rule: Tlrule[Downstate, Downstate])             = Genrule.r_make("", (state: Tlstate[Downstate]) => { val (downstate, mt) = prop_con_lem_20.prims_downfun(state)
                                                                            val opts = rule.r_func(downstate)
                                                                            if(opts.isEmpty) throw Basicfuns.fail
                                                                            else opts.map(opt => (opt._1, () => { val rulestate = opt._2()
                                                                                                                  prop_con_lem_20.prims_upfun(state, mt, rulestate)})) }, Hashval.hashval_con)
  // The right-conjunct noenv wrapper, over prop_con_noenv_lem_20.
  def anonfunPropConNoenvLem2_1(rule: Tlrule[Downstate, Downstate])        = Genrule.r_make("", (state: Tlstate[Downstate]) => { val (downstate, mt) = prop_con_noenv_lem_20.prims_downfun(state)
                                                                            val opts = rule.r_func(downstate)
                                                                            if(opts.isEmpty) throw Basicfuns.fail
                                                                            else opts.map(opt => (opt._1, () => { val rulestate = opt._2()
                                                                                                                  prop_con_noenv_lem_20.prims_upfun(state, mt, rulestate)})) }, Hashval.hashval_con)


   // Step wrappers for conjunction follow the same shape: eager test, one named option and a
   // deferred application.
   def anonfunPropConTrue1_1(state : Tlstate[Downstate])         = { val rulearg = prop_con_true_10.primr_testfunc(state)
                                                 List((prop_con_true_10.primr_name, () => prop_con_true_10.primr_appfunc(state, rulearg))) }
   def anonfunPropConTrue2_1(state : Tlstate[Downstate])         = { val rulearg = prop_con_true_20.primr_testfunc(state)
                                                 List((prop_con_true_20.primr_name, () => prop_con_true_20.primr_appfunc(state, rulearg))) }
   def anonfunPropConFalse1_1(state : Tlstate[Downstate])        = { val rulearg = prop_con_false_10.primr_testfunc(state)
                                                 List((prop_con_false_10.primr_name, () => prop_con_false_10.primr_appfunc(state, rulearg))) }
   def anonfunPropConFalse2_1(state : Tlstate[Downstate])        = { val rulearg = prop_con_false_20.primr_testfunc(state)
                                                 List((prop_con_false_20.primr_name, () => prop_con_false_20.primr_appfunc(state, rulearg))) }
   // The positivity guard added through prop_con_pos_sparam is part of prop_con_not_10, so nothing
   // here calls prop_con_pos_tst directly.
   def anonfunPropConNot1_1(state : Tlstate[Downstate])          = { val rulearg = prop_con_not_10.primr_testfunc(state)
                                                 List((prop_con_not_10.primr_name, () => prop_con_not_10.primr_appfunc(state, rulearg))) }
   def anonfunPropConConnot2_1(state : Tlstate[Downstate])       = { val rulearg = prop_con_connot_20.primr_testfunc(state)
                                                 List((prop_con_connot_20.primr_name, () => prop_con_connot_20.primr_appfunc(state, rulearg))) }
   // Wrapper for the guarded left-nested connot prim.
   def anonfunPropConConnot1_1(state : Tlstate[Downstate])       = { val rulearg = prop_con_connot_10.primr_testfunc(state)
                                                 List((prop_con_connot_10.primr_name, () => prop_con_connot_10.primr_appfunc(state, rulearg))) }
   def anonfunPropConDis1_1(state : Tlstate[Downstate])          = { val rulearg = prop_con_dis_10.primr_testfunc(state)
                                                 List((prop_con_dis_10.primr_name, () => prop_con_dis_10.primr_appfunc(state, rulearg))) }
   def anonfunPropConDis2_1(state : Tlstate[Downstate])          = { val rulearg = prop_con_dis_20.primr_testfunc(state)
                                                 List((prop_con_dis_20.primr_name, () => prop_con_dis_20.primr_appfunc(state, rulearg))) }
   // Wrapper for the quantifier prim built with sparam_quant.
   def anonfunPropConEx1_1(state : Tlstate[Downstate])           = { val rulearg = prop_con_ex_10.primr_testfunc(state)
                                                 List((prop_con_ex_10.primr_name, () => prop_con_ex_10.primr_appfunc(state, rulearg))) }
   def anonfunPropConEx2_1(state : Tlstate[Downstate])           = { val rulearg = prop_con_ex_20.primr_testfunc(state)
                                                 List((prop_con_ex_20.primr_name, () => prop_con_ex_20.primr_appfunc(state, rulearg))) }
   // Wrapper for con ll, whose prim carries the sparam_and parameter.
   def anonfunPropConLl1(state : Tlstate[Downstate])            = { val rulearg = prop_con_ll0.primr_testfunc(state)
                                                 List((prop_con_ll0.primr_name, () => prop_con_ll0.primr_appfunc(state, rulearg))) }
   def anonfunPropConLs1(state : Tlstate[Downstate])            = { val rulearg = prop_con_ls0.primr_testfunc(state)
                                                 List((prop_con_ls0.primr_name, () => prop_con_ls0.primr_appfunc(state, rulearg))) }
   def anonfunPropConSl1(state : Tlstate[Downstate])            = { val rulearg = prop_con_sl0.primr_testfunc(state)
                                                 List((prop_con_sl0.primr_name, () => prop_con_sl0.primr_appfunc(state, rulearg))) }
   def anonfunPropConSs1(state : Tlstate[Downstate])            = { val rulearg = prop_con_ss0.primr_testfunc(state)
                                                 List((prop_con_ss0.primr_name, () => prop_con_ss0.primr_appfunc(state, rulearg))) }
   // prop_con_live_10 is the primr_weakenp result, so its hash, name, test and application are
   // those of the weakened prim.
   def anonfunPropConLive1_1(state : Tlstate[Downstate])         = { val rulearg = prop_con_live_10.primr_testfunc(state)
                                                 List((prop_con_live_10.primr_name, () => prop_con_live_10.primr_appfunc(state, rulearg))) }
   def anonfunPropConLive2_1(state : Tlstate[Downstate])         = { val rulearg = prop_con_live_20.primr_testfunc(state)
                                                 List((prop_con_live_20.primr_name, () => prop_con_live_20.primr_appfunc(state, rulearg))) }
   def anonfunPropConSlive1_1(state : Tlstate[Downstate])        = { val rulearg = prop_con_slive_10.primr_testfunc(state)
                                                 List((prop_con_slive_10.primr_name, () => prop_con_slive_10.primr_appfunc(state, rulearg))) }
   def anonfunPropConSlive2_1(state : Tlstate[Downstate])        = { val rulearg = prop_con_slive_20.primr_testfunc(state)
                                                 List((prop_con_slive_20.primr_name, () => prop_con_slive_20.primr_appfunc(state, rulearg))) }
   // Wrapper for the plain primr_mlem con safe prim.
   def anonfunPropConSafe1(state : Tlstate[Downstate])          = { val rulearg = prop_con_safe0.primr_testfunc(state)
                                                 List((prop_con_safe0.primr_name, () => prop_con_safe0.primr_appfunc(state, rulearg))) }
   def anonfunPropConSsafe1(state : Tlstate[Downstate])         = { val rulearg = prop_con_ssafe0.primr_testfunc(state)
                                                 List((prop_con_ssafe0.primr_name, () => prop_con_ssafe0.primr_appfunc(state, rulearg))) }


  // Disjunction lemma wrapper over prop_dis_lem_10, tagged hashval_dis, with the same
  // fail-on-empty and deferred up step.
  def anonfunPropDisLem1_1(rule: Tlrule[Downstate, Downstate])             = Genrule.r_make("", (state: Tlstate[Downstate]) => { val (downstate, mt) = prop_dis_lem_10.prims_downfun(state)
                                                                            val opts = rule.r_func(downstate)
                                                                            if(opts.isEmpty) throw Basicfuns.fail
                                                                            else opts.map(opt => (opt._1, () => { val rulestate = opt._2()
                                                                                                                  prop_dis_lem_10.prims_upfun(state, mt, rulestate)})) }, Hashval.hashval_dis)
  // Right-disjunct lemma wrapper over prop_dis_lem_20.
  def anonfunPropDisLem2_1(rule: Tlrule[Downstate, Downstate])             = Genrule.r_make("", (state: Tlstate[Downstate]) => { val (downstate, mt) = prop_dis_lem_20.prims_downfun(state)
                                                                            val opts = rule.r_func(downstate)
                                                                            if(opts.isEmpty) throw Basicfuns.fail
                                                                            else opts.map(opt => (opt._1, () => { val rulestate = opt._2()
                                                                                                                  prop_dis_lem_20.prims_upfun(state, mt, rulestate)})) }, Hashval.hashval_dis)
  // Left-disjunct noenv wrapper. Its path-prefixed form is prop_dis_ctxtnoenv_lem_1.
  def anonfunPropDisNoenvLem1_1(rule: Tlrule[Downstate, Downstate])        = Genrule.r_make("", (state: Tlstate[Downstate]) => { val (downstate, mt) = prop_dis_noenv_lem_10.prims_downfun(state)
                                                                            val opts = rule.r_func(downstate)
                                                                            if(opts.isEmpty) throw Basicfuns.fail
                                                                            else opts.map(opt => (opt._1, () => { val rulestate = opt._2()
                                                                                                                  prop_dis_noenv_lem_10.prims_upfun(state, mt, rulestate)})) }, Hashval.hashval_dis)
  // Right-disjunct noenv wrapper over prop_dis_noenv_lem_20.
  def anonfunPropDisNoenvLem2_1(rule: Tlrule[Downstate, Downstate])        = Genrule.r_make("", (state: Tlstate[Downstate]) => { val (downstate, mt) = prop_dis_noenv_lem_20.prims_downfun(state)
                                                                            val opts = rule.r_func(downstate)
                                                                            if(opts.isEmpty) throw Basicfuns.fail
                                                                            else opts.map(opt => (opt._1, () => { val rulestate = opt._2()
                                                                                                                  prop_dis_noenv_lem_20.prims_upfun(state, mt, rulestate)})) }, Hashval.hashval_dis)

  // The disjunction step wrappers use the same eager test and one deferred named option.
  def anonfunPropDisTrue1_1(state : Tlstate[Downstate])         = { val rulearg = prop_dis_true_10.primr_testfunc(state)
                                                 List((prop_dis_true_10.primr_name, () => prop_dis_true_10.primr_appfunc(state, rulearg))) }
  def anonfunPropDisTrue2_1(state : Tlstate[Downstate])         = { val rulearg = prop_dis_true_20.primr_testfunc(state)
                                                 List((prop_dis_true_20.primr_name, () => prop_dis_true_20.primr_appfunc(state, rulearg))) }
  def anonfunPropDisFalse1_1(state : Tlstate[Downstate])        = { val rulearg = prop_dis_false_10.primr_testfunc(state)
                                                 List((prop_dis_false_10.primr_name, () => prop_dis_false_10.primr_appfunc(state, rulearg))) }
  def anonfunPropDisFalse2_1(state : Tlstate[Downstate])        = { val rulearg = prop_dis_false_20.primr_testfunc(state)
                                                 List((prop_dis_false_20.primr_name, () => prop_dis_false_20.primr_appfunc(state, rulearg))) }
  def anonfunPropDisNot1_1(state : Tlstate[Downstate])          = { val rulearg = prop_dis_not_10.primr_testfunc(state)
                                                 List((prop_dis_not_10.primr_name, () => prop_dis_not_10.primr_appfunc(state, rulearg))) }
  def anonfunPropDisNot2_1(state : Tlstate[Downstate])          = { val rulearg = prop_dis_not_20.primr_testfunc(state)
                                                 List((prop_dis_not_20.primr_name, () => prop_dis_not_20.primr_appfunc(state, rulearg))) }
  def anonfunPropDisImp1_1(state : Tlstate[Downstate])          = { val rulearg = prop_dis_imp_10.primr_testfunc(state)
                                                 List((prop_dis_imp_10.primr_name, () => prop_dis_imp_10.primr_appfunc(state, rulearg))) }
  def anonfunPropDisImp2_1(state : Tlstate[Downstate])          = { val rulearg = prop_dis_imp_20.primr_testfunc(state)
                                                 List((prop_dis_imp_20.primr_name, () => prop_dis_imp_20.primr_appfunc(state, rulearg))) }
  def anonfunPropDisCon1_1(state : Tlstate[Downstate])          = { val rulearg = prop_dis_con_10.primr_testfunc(state)
                                                 List((prop_dis_con_10.primr_name, () => prop_dis_con_10.primr_appfunc(state, rulearg))) }
  def anonfunPropDisCon2_1(state : Tlstate[Downstate])          = { val rulearg = prop_dis_con_20.primr_testfunc(state)
                                                 List((prop_dis_con_20.primr_name, () => prop_dis_con_20.primr_appfunc(state, rulearg))) }
  // Wrapper for the quantifier prim of dis all 1.
  def anonfunPropDisAll1_1(state : Tlstate[Downstate])          = { val rulearg = prop_dis_all_10.primr_testfunc(state)
                                                 List((prop_dis_all_10.primr_name, () => prop_dis_all_10.primr_appfunc(state, rulearg))) }
  def anonfunPropDisAll2_1(state : Tlstate[Downstate])          = { val rulearg = prop_dis_all_20.primr_testfunc(state)
                                                 List((prop_dis_all_20.primr_name, () => prop_dis_all_20.primr_appfunc(state, rulearg))) }
  def anonfunPropDisLl1(state : Tlstate[Downstate])            = { val rulearg = prop_dis_ll0.primr_testfunc(state)
                                                 List((prop_dis_ll0.primr_name, () => prop_dis_ll0.primr_appfunc(state, rulearg))) }
  def anonfunPropDisLs1(state : Tlstate[Downstate])            = { val rulearg = prop_dis_ls0.primr_testfunc(state)
                                                 List((prop_dis_ls0.primr_name, () => prop_dis_ls0.primr_appfunc(state, rulearg))) }
  def anonfunPropDisSl1(state : Tlstate[Downstate])            = { val rulearg = prop_dis_sl0.primr_testfunc(state)
                                                 List((prop_dis_sl0.primr_name, () => prop_dis_sl0.primr_appfunc(state, rulearg))) }
  def anonfunPropDisSs1(state : Tlstate[Downstate])            = { val rulearg = prop_dis_ss0.primr_testfunc(state)
                                                 List((prop_dis_ss0.primr_name, () => prop_dis_ss0.primr_appfunc(state, rulearg))) }
  // Wrapper for the one-way dis live prim.
  def anonfunPropDisLive1(state : Tlstate[Downstate])          = { val rulearg = prop_dis_live0.primr_testfunc(state)
                                                 List((prop_dis_live0.primr_name, () => prop_dis_live0.primr_appfunc(state, rulearg))) }
  def anonfunPropDisSlive1(state : Tlstate[Downstate])         = { val rulearg = prop_dis_slive0.primr_testfunc(state)
                                                 List((prop_dis_slive0.primr_name, () => prop_dis_slive0.primr_appfunc(state, rulearg))) }
  // Wrapper for the weakened dis safe 1 prim.
  def anonfunPropDisSafe1_1(state : Tlstate[Downstate])         = { val rulearg = prop_dis_safe_10.primr_testfunc(state)
                                                 List((prop_dis_safe_10.primr_name, () => prop_dis_safe_10.primr_appfunc(state, rulearg))) }
  def anonfunPropDisSafe2_1(state : Tlstate[Downstate])         = { val rulearg = prop_dis_safe_20.primr_testfunc(state)
                                                 List((prop_dis_safe_20.primr_name, () => prop_dis_safe_20.primr_appfunc(state, rulearg))) }
  def anonfunPropDisSsafe1_1(state : Tlstate[Downstate])        = { val rulearg = prop_dis_ssafe_10.primr_testfunc(state)
                                                 List((prop_dis_ssafe_10.primr_name, () => prop_dis_ssafe_10.primr_appfunc(state, rulearg))) }
  def anonfunPropDisSsafe2_1(state : Tlstate[Downstate])        = { val rulearg = prop_dis_ssafe_20.primr_testfunc(state)
                                                 List((prop_dis_ssafe_20.primr_name, () => prop_dis_ssafe_20.primr_appfunc(state, rulearg))) }

  // Implication antecedent lemma wrapper over prop_imp_lem_10, tagged hashval_imp.
  def anonfunPropImpLem1_1(rule: Tlrule[Downstate, Downstate])             = Genrule.r_make("", (state: Tlstate[Downstate]) => { val (downstate, mt) = prop_imp_lem_10.prims_downfun(state)
                                                                            val opts = rule.r_func(downstate)
                                                                            if(opts.isEmpty) throw Basicfuns.fail
                                                                            else opts.map(opt => (opt._1, () => { val rulestate = opt._2()
                                                                                                                  prop_imp_lem_10.prims_upfun(state, mt, rulestate)})) }, Hashval.hashval_imp)
  // Noenv antecedent wrapper, written inline like its siblings.
  def anonfunPropImpNoenvLem1_1(rule: Tlrule[Downstate, Downstate])        = Genrule.r_make("", (state: Tlstate[Downstate]) => { val (downstate, mt) = prop_imp_noenv_lem_10.prims_downfun(state)
                                                                            val opts = rule.r_func(downstate)
                                                                            if(opts.isEmpty) throw Basicfuns.fail
                                                                            else opts.map(opt => (opt._1, () => { val rulestate = opt._2()
                                                                                                                  prop_imp_noenv_lem_10.prims_upfun(state, mt, rulestate)})) }, Hashval.hashval_imp)
  // Consequent lemma wrapper over prop_imp_lem_20.
  def anonfunPropImpLem2_1(rule: Tlrule[Downstate, Downstate])             = Genrule.r_make("", (state: Tlstate[Downstate]) => { val (downstate, mt) = prop_imp_lem_20.prims_downfun(state)
                                                                            val opts = rule.r_func(downstate)
                                                                            if(opts.isEmpty) throw Basicfuns.fail
                                                                            else opts.map(opt => (opt._1, () => { val rulestate = opt._2()
                                                                                                                  prop_imp_lem_20.prims_upfun(state, mt, rulestate)})) }, Hashval.hashval_imp)
  /**
   * Unlike its three imp siblings, this wrapper does not inline its body. It hands the rule and
   * the state to anonfunPropImpNoenvLem22. Nothing in this object calls prop_imp_noenv_lem_20
   * directly, so any change to its down or up handling has to be made in that helper. The hash
   * stays Hashval.hashval_imp so the rule matches the other imp lemma rules.
   */
  def anonfunPropImpNoenvLem2_1(rule: Tlrule[Downstate, Downstate])        = Genrule.r_make("", (state: Tlstate[Downstate]) => anonfunPropImpNoenvLem22(rule, state), Hashval.hashval_imp)

  // Declares state and rule over Tlseq and builds the options with for/yield, which gives the same
  // list as opts.map. Each yielded pair keeps the inner name and defers the up step.
  def anonfunPropImpNoenvLem22(rule : Tlrule[Tlseq, Tlseq], state : Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] = {
    // The down step runs eagerly on the incoming state. Its second result is captured by every
    // option's closure.
    val (downstate,mt) = prop_imp_noenv_lem_20.prims_downfun(state)
    val opts = rule.r_func(downstate)

    // The empty check comes before the for, so the yield never returns an empty list.
    if(opts.isEmpty)
      throw fail

    for(opt <- opts) yield {
      (opt._1, () => {
        // Forcing the inner option happens inside the outer closure, so neither the inner
        // application nor the up step runs until this option is chosen.
        val rulestate = opt._2()
        // The up step gets the state the wrapper was called with, not the inner rule's state,
        // together with the captured mt.
        prop_imp_noenv_lem_20.prims_upfun(state, mt, rulestate)
      })
    }
  }

  // From here on the step wrappers declare Tlstate[Tlseq] and an explicit List[(String, () =>
  // Tlstate[Tlseq])] result, with the same eager-test, deferred-application body.
  def anonfunPropImpTrue11(state : Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] = {
    val rulearg = prop_imp_true_10.primr_testfunc(state)
    List((prop_imp_true_10.primr_name, () => prop_imp_true_10.primr_appfunc(state, rulearg)))
  }

  def anonfunPropImpTrue21(state : Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] = {
    val rulearg = prop_imp_true_20.primr_testfunc(state)
    List((prop_imp_true_20.primr_name, () => prop_imp_true_20.primr_appfunc(state, rulearg)))
  }

  // Wrapper for false -> p; its application yields true.
  def anonfunPropImpFalse11(state : Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] = {
    val rulearg = prop_imp_false_10.primr_testfunc(state)
    List((prop_imp_false_10.primr_name, () => prop_imp_false_10.primr_appfunc(state, rulearg)))
  }

  // Wrapper for p -> false, whose result is not p.
  def anonfunPropImpFalse21(state : Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] = {
    val rulearg = prop_imp_false_20.primr_testfunc(state)
    List((prop_imp_false_20.primr_name, () => prop_imp_false_20.primr_appfunc(state, rulearg)))
  }

  def anonfunPropImpNot11(state : Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] = {
    val rulearg = prop_imp_not_10.primr_testfunc(state)
    List((prop_imp_not_10.primr_name, () => prop_imp_not_10.primr_appfunc(state, rulearg)))
  }

  def anonfunPropImpNot21(state : Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] = {
    val rulearg = prop_imp_not_20.primr_testfunc(state)
    List((prop_imp_not_20.primr_name, () => prop_imp_not_20.primr_appfunc(state, rulearg)))
  }

  // Wrapper for the connot-to-disjunction prim.
  def anonfunPropImpConnot11(state : Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] = {
    val rulearg = prop_imp_connot_10.primr_testfunc(state)
    List((prop_imp_connot_10.primr_name, () => prop_imp_connot_10.primr_appfunc(state, rulearg)))
  }

  def anonfunPropImpImp21(state : Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] = {
    val rulearg = prop_imp_imp_20.primr_testfunc(state)
    List((prop_imp_imp_20.primr_name, () => prop_imp_imp_20.primr_appfunc(state, rulearg)))
  }

  def anonfunPropImpDis11(state : Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] = {
    val rulearg = prop_imp_dis_10.primr_testfunc(state)
    List((prop_imp_dis_10.primr_name, () => prop_imp_dis_10.primr_appfunc(state, rulearg)))
  }

  def anonfunPropImpCon21(state : Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] = {
    val rulearg = prop_imp_con_20.primr_testfunc(state)
    List((prop_imp_con_20.primr_name, () => prop_imp_con_20.primr_appfunc(state, rulearg)))
  }

  // Wrapper for the quantifier prim of imp ex 1.
  def anonfunPropImpEx11(state : Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] = {
    val rulearg = prop_imp_ex_10.primr_testfunc(state)
    List((prop_imp_ex_10.primr_name, () => prop_imp_ex_10.primr_appfunc(state, rulearg)))
  }

  def anonfunPropImpAll21(state : Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] = {
    val rulearg = prop_imp_all_20.primr_testfunc(state)
    List((prop_imp_all_20.primr_name, () => prop_imp_all_20.primr_appfunc(state, rulearg)))
  }

  // Wrapper for imp ll, with the sparam_and parameter.
  def anonfunPropImpLl1(state : Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] = {
    val rulearg = prop_imp_ll0.primr_testfunc(state)
    List((prop_imp_ll0.primr_name, () => prop_imp_ll0.primr_appfunc(state, rulearg)))
  }

  def anonfunPropImpLs1(state : Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] = {
    val rulearg = prop_imp_ls0.primr_testfunc(state)
    List((prop_imp_ls0.primr_name, () => prop_imp_ls0.primr_appfunc(state, rulearg)))
  }

  def anonfunPropImpSl1(state : Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] = {
    val rulearg = prop_imp_sl0.primr_testfunc(state)
    List((prop_imp_sl0.primr_name, () => prop_imp_sl0.primr_appfunc(state, rulearg)))
  }

  // Wrapper for imp ss, the step-to-step implication prim.
  def anonfunPropImpSs1(state : Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] = {
    val rulearg = prop_imp_ss0.primr_testfunc(state)
    List((prop_imp_ss0.primr_name, () => prop_imp_ss0.primr_appfunc(state, rulearg)))
  }

  def anonfunPropImpLive1(state : Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] = {
    val rulearg = prop_imp_live0.primr_testfunc(state)
    List((prop_imp_live0.primr_name, () => prop_imp_live0.primr_appfunc(state, rulearg)))
  }

  def anonfunPropImpSlive1(state : Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] = {
    val rulearg = prop_imp_slive0.primr_testfunc(state)
    List((prop_imp_slive0.primr_name, () => prop_imp_slive0.primr_appfunc(state, rulearg)))
  }

  // Wrapper for imp safe 1, which is not weakened, unlike the dis safe wrappers.
  def anonfunPropImpSafe11(state : Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] = {
    val rulearg = prop_imp_safe_10.primr_testfunc(state)
    List((prop_imp_safe_10.primr_name, () => prop_imp_safe_10.primr_appfunc(state, rulearg)))
  }

  def anonfunPropImpSafe21(state : Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] = {
    val rulearg = prop_imp_safe_20.primr_testfunc(state)
    List((prop_imp_safe_20.primr_name, () => prop_imp_safe_20.primr_appfunc(state, rulearg)))
  }

  def anonfunPropImpSsafe11(state : Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] = {
    val rulearg = prop_imp_ssafe_10.primr_testfunc(state)
    List((prop_imp_ssafe_10.primr_name, () => prop_imp_ssafe_10.primr_appfunc(state, rulearg)))
  }

  def anonfunPropImpSsafe21(state : Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] = {
    val rulearg = prop_imp_ssafe_20.primr_testfunc(state)
    List((prop_imp_ssafe_20.primr_name, () => prop_imp_ssafe_20.primr_appfunc(state, rulearg)))
  }

  /* --------------------------------------------------------------------------------
    prop_equiv_axiom
   -------------------------------------------------------------------------------- */

  def anonfunPropEquivNoenvLem11(rule : Tlrule[Tlseq, Tlseq]) : Tlrule[Tlseq, Tlseq] =
    // r_make receives an empty name, the function and hashval_equiv, the hash given to
    // prop_equiv_noenv_lem_1.
    Genrule.r_make("", (state : Tlstate[Tlseq]) => {
      // Down step of the left-operand equivalence lemma, run eagerly.
      val (downstate,mt) = prop_equiv_noenv_lem_10.prims_downfun(state)

      // The inner rule runs on the state after the down step, before any option is built.
      val opts = rule.r_func(downstate)

      if(opts.isEmpty)
        // An inner rule without options aborts the equivalence lemma with fail.
        throw fail

      for(opt <- opts) yield {
        (opt._1, () => {
          val rulestate = opt._2()
          // The up step pairs prop_equiv_noenv_lem_10's upfun with the second result of its own
          // downfun.
          prop_equiv_noenv_lem_10.prims_upfun(state, mt, rulestate)
        })
      }
    }, Hashval.hashval_equiv)

  // The right-operand equivalence lemma, built exactly like the left one over
  // prop_equiv_noenv_lem_20.
  def anonfunPropEquivNoenvLem21(rule : Tlrule[Tlseq, Tlseq]) : Tlrule[Tlseq, Tlseq] =
    Genrule.r_make("", (state : Tlstate[Tlseq]) => {
      // Down step of the right-operand equivalence lemma.
      val (downstate,mt) = prop_equiv_noenv_lem_20.prims_downfun(state)

      val opts = rule.r_func(downstate)

      if(opts.isEmpty)
        // Same fail-on-empty rule as the left-operand lemma.
        throw fail

      for(opt <- opts) yield {
        (opt._1, () => {
          val rulestate = opt._2()
          // The up step uses the original state, the captured mt and the forced inner result.
          prop_equiv_noenv_lem_20.prims_upfun(state, mt, rulestate)
        })
      }
    }, Hashval.hashval_equiv)


  // Step wrapper that turns an equivalence into a disjunction.
  def anonfunPropEquivToDis1(state : Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] = {
    val rulearg = prop_equiv_to_dis0.primr_testfunc(state)
    List((prop_equiv_to_dis0.primr_name, () => prop_equiv_to_dis0.primr_appfunc(state, rulearg)))
  }

  // Step wrapper that turns an equivalence into two implications.
  def anonfunPropEquivToCon1(state : Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] = {
    val rulearg = prop_equiv_to_con0.primr_testfunc(state)
    List((prop_equiv_to_con0.primr_name, () => prop_equiv_to_con0.primr_appfunc(state, rulearg)))
  }

  /* --------------------------------------------------------------------------------
    weaken
   -------------------------------------------------------------------------------- */

  def anonfunPropWeakenTrue1(state : Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] = {
    // Step wrapper for p -> true.
    val rulearg = prop_weaken_true0.primr_testfunc(state)
    List((prop_weaken_true0.primr_name, () => prop_weaken_true0.primr_appfunc(state, rulearg)))
  }

  // Step wrapper for false -> p.
  def anonfunPropWeakenFalse1(state : Tlstate[Tlseq]) : List[(String, () => Tlstate[Tlseq])] = {
    val rulearg = prop_weaken_false0.primr_testfunc(state)
    List((prop_weaken_false0.primr_name, () => prop_weaken_false0.primr_appfunc(state, rulearg)))
  }

  /* --------------------------------------------------------------------------------
  disj
  -------------------------------------------------------------------------------- */

  def anonfunPropDisLemFuns1(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    // These builders take a plain state function ruf rather than a Tlrule, so there is no option
    // list and no empty check. They just return the function built by the matching *_fun method.
    prop_dis_lem_1_fun (ruf)

  def anonfunPropDisLemFuns2(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    // Builder entry for the right-disjunct lemma in prop_dis_lem_funs.
    prop_dis_lem_2_fun (ruf)

  def anonfunPropDisNoenvLemFuns1(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    // Builder entry for the left noenv disjunct in prop_dis_noenv_lem_funs.
    prop_dis_noenv_lem_1_fun (ruf)

  def anonfunPropDisNoenvLemFuns2(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    prop_dis_noenv_lem_2_fun (ruf)

  /* --------------------------------------------------------------------------------
     con
   -------------------------------------------------------------------------------- */

  def anonfunPropConLemFuns1(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    // Builder entries for prop_con_lem_funs, in left-then-right order.
    prop_con_lem_1_fun (ruf)

  def anonfunPropConLemFuns2(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    prop_con_lem_2_fun (ruf)

  /* --------------------------------------------------------------------------------
     impl
   -------------------------------------------------------------------------------- */

  def anonfunPropImpLemFuns1(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    // Builder entries for prop_imp_lem_funs.
    prop_imp_lem_1_fun (ruf)

  def anonfunPropImpLemFuns2(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    prop_imp_lem_2_fun (ruf)

  def anonfunPropLemFuns1(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    // The single not entry at the head of prop_lem_funs.
    prop_not_lem_fun (ruf)

  /* -----------------------------------------------------------------------------
     context lemmas
   --------------------------------------------------------------------------------- */

  def anonfunPropCtxtlemFuns1(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    // Context builders 1 to 7 forward to the path-prefixed *_ctxtlem_fun methods, in the order of
    // prop_ctxtlem_funs.
    prop_not_ctxtlem_fun (ruf)

  def anonfunPropCtxtlemFuns2(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    // Context builder for the left conjunct, with path List(1, 0).
    prop_con_ctxtlem_1_fun (ruf)

  def anonfunPropCtxtlemFuns3(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    // Context builder for the right conjunct, with path List(1, 1).
    prop_con_ctxtlem_2_fun (ruf)

  def anonfunPropCtxtlemFuns4(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    // Context builder for the left disjunct.
    prop_dis_ctxtlem_1_fun (ruf)

  def anonfunPropCtxtlemFuns5(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    prop_dis_ctxtlem_2_fun (ruf)

  def anonfunPropCtxtlemFuns6(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    // Context builder for the implication antecedent.
    prop_imp_ctxtlem_1_fun (ruf)

  def anonfunPropCtxtlemFuns7(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    prop_imp_ctxtlem_2_fun (ruf)

  /* -------------------------------------------------------------------------------
      prop_not_lem_fun
   --------------------------------------------------------------------------------- */

  def prop_not_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    // Returns a function, so nothing runs until it is applied to a state. Then the down step, ruf
    // on the down state and the up step run in that order, and a failure in any of them reaches
    // the caller.
    state => {
      val (downstate,mt) = prop_not_lem0.prims_downfun(state)

      // ruf yields exactly one state, so, unlike anonfunPropNotLem1, there is no option list to
      // map and no empty case to handle.
      val rulestate = ruf(downstate)

      // The up step combines the original state, mt and the result of ruf.
      prop_not_lem0.prims_upfun(state, mt, rulestate)
    }

  /* -------------------------------------------------------------------------------
      prop_not_ctxtlem_fun
   --------------------------------------------------------------------------------- */

  def prop_not_ctxtlem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    // pstrat is built once per call of prop_not_ctxtlem_fun and shared by every state the returned
    // function receives. It uses the same List(1, 0) path as prop_not_ctxtprimlem.
    val pstrat = prims_path_prefix (List(1,0), prop_not_lem0)
    state => {
      // Both steps use pstrat, the path-prefixed prim, not prop_not_lem0 itself, so down and up
      // agree on the prefixed position.
      val (downstate,mt) = pstrat.prims_downfun(state)

      val rulestate = ruf(downstate)

      // Up step through pstrat with the captured mt.
      pstrat.prims_upfun(state, mt, rulestate)
    }
  }

  // not

  def prop_not_true_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    // The direct form of anonfunPropNotTrue1: test and application happen at once and the new
    // state is returned, with no name and no closure.
    val rulearg = prop_not_true0.primr_testfunc(state)
    prop_not_true0.primr_appfunc(state, rulearg)
  }

  def prop_not_false_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prop_not_false0.primr_testfunc(state)
    prop_not_false0.primr_appfunc(state, rulearg)
  }

  // Direct form of the not not rule.
  def prop_not_not_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prop_not_not0.primr_testfunc(state)
    prop_not_not0.primr_appfunc(state, rulearg)
  }

  def prop_not_connot_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prop_not_connot0.primr_testfunc(state)
    prop_not_connot0.primr_appfunc(state, rulearg)
  }

  def prop_not_dis_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prop_not_dis0.primr_testfunc(state)
    prop_not_dis0.primr_appfunc(state, rulearg)
  }

  def prop_not_con_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prop_not_con0.primr_testfunc(state)
    prop_not_con0.primr_appfunc(state, rulearg)
  }

  // Direct form of not ex. Any failure of the test or the application propagates immediately.
  def prop_not_ex_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prop_not_ex0.primr_testfunc(state)
    prop_not_ex0.primr_appfunc(state, rulearg)
  }

  // Direct form of the parameterised not lst dnf rule.
  def prop_not_lst_dnf_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prop_not_lst_dnf0.primr_testfunc(state)
    prop_not_lst_dnf0.primr_appfunc(state, rulearg)
  }

  def prop_not_stp_dnf_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prop_not_stp_dnf0.primr_testfunc(state)
    prop_not_stp_dnf0.primr_appfunc(state, rulearg)
  }

  def prop_not_all_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prop_not_all0.primr_testfunc(state)
    prop_not_all0.primr_appfunc(state, rulearg)
  }

  def prop_not_lst_cnf_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prop_not_lst_cnf0.primr_testfunc(state)
    prop_not_lst_cnf0.primr_appfunc(state, rulearg)
  }

  def prop_not_stp_cnf_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prop_not_stp_cnf0.primr_testfunc(state)
    prop_not_stp_cnf0.primr_appfunc(state, rulearg)
  }

  // Direct form of the one-way not live rule.
  def prop_not_live_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prop_not_live0.primr_testfunc(state)
    prop_not_live0.primr_appfunc(state, rulearg)
  }

  def prop_not_slive_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prop_not_slive0.primr_testfunc(state)
    prop_not_slive0.primr_appfunc(state, rulearg)
  }

  def prop_not_safe_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prop_not_safe0.primr_testfunc(state)
    prop_not_safe0.primr_appfunc(state, rulearg)
  }

  def prop_not_ssafe_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prop_not_ssafe0.primr_testfunc(state)
    prop_not_ssafe0.primr_appfunc(state, rulearg)
  }

  /* --------------------------------------------------------------------------------
     sem cond for con_lems
   -------------------------------------------------------------------------------- */

  def prop_con_pos_tst (psi : Expr) : Boolean = {
    // Accepts a formula with no negation at the top and none as an operand anywhere along its
    // and-tree. For a and (b and not c): a is not a negation, so the left branch is true; b and
    // not c recurses, b gives true and not c is a negation, so the result is false. Plain not a
    // fails at once.
    if (psi.negp)
      false
    else if (!psi.conp)
      true
    else if (prop_con_pos_tst(psi.fma1))
      prop_con_pos_tst(psi.fma2)
    else
      false
  }

  // Turns prop_con_pos_tst into a side parameter through mksparam_tst on the metavariable mpsi.
  // The result maps a state over a HashMap from MVentry to Any to a deferred state. Con not 1 and
  // con connot 1 call it with GlobalSig.psimv.
  def prop_con_pos_sparam(mpsi : PatExpr) : Function1[Tlstate[HashMap[MVentry,Any]],
    Function0[Tlstate[HashMap[MVentry,Any]]]] =
    mksparam_tst(mpsi, prop_con_pos_tst)

  /* --------------------------------------------------------------------------------
     prop_con_lem_1_fun
   -------------------------------------------------------------------------------- */

  def prop_con_lem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    // The function form of the left conjunction lemma: down, then ruf, then up, all on
    // prop_con_lem_10.
    state => {
      val (downstate,mt) = prop_con_lem_10.prims_downfun(state)

      val rulestate = ruf(downstate)

      prop_con_lem_10.prims_upfun(state, mt, rulestate)
    }

  /* --------------------------------------------------------------------------------
     prop_con_ctxtlem_1_fun
   -------------------------------------------------------------------------------- */

  def prop_con_ctxtlem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    // Builds the List(1, 0) prefixed prim once per call and uses it for both steps, as
    // prop_not_ctxtlem_fun does.
    val pstrat = prims_path_prefix (List(1,0), prop_con_lem_10)
    state => {
      val (downstate,mt) = pstrat.prims_downfun(state)

      val rulestate = ruf(downstate)

      pstrat.prims_upfun(state, mt, rulestate)
    }
  }

  /* --------------------------------------------------------------------------------
     prop_con_noenv_lem_1_fun
   -------------------------------------------------------------------------------- */

  def prop_con_noenv_lem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    // The function form of the left conjunction noenv lemma. No builder list refers to it.
    state => {
      val (downstate,mt) = prop_con_noenv_lem_10.prims_downfun(state)

      val rulestate = ruf(downstate)

      prop_con_noenv_lem_10.prims_upfun(state, mt, rulestate)
    }

  /* --------------------------------------------------------------------------------
     prop_con_lem_2_fun
   -------------------------------------------------------------------------------- */

  def prop_con_lem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    // The function form of the right conjunction lemma over prop_con_lem_20.
    state => {
      val (downstate,mt) = prop_con_lem_20.prims_downfun(state)

      val rulestate = ruf(downstate)

      prop_con_lem_20.prims_upfun(state, mt, rulestate)
    }

  /* --------------------------------------------------------------------------------
    prop_con_ctxtlem_2_fun
   -------------------------------------------------------------------------------- */

  def prop_con_ctxtlem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    // The right-conjunct context form, with path List(1, 1) over prop_con_lem_20.
    val pstrat = prims_path_prefix (List(1,1), prop_con_lem_20)
    state => {
      val (downstate,mt) = pstrat.prims_downfun(state)

      val rulestate = ruf(downstate)

      pstrat.prims_upfun(state, mt, rulestate)
    }
  }

  /* --------------------------------------------------------------------------------
      prop_con_noenv_lem_2_fun
     -------------------------------------------------------------------------------- */

  def prop_con_noenv_lem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    // The function form of the right conjunction noenv lemma.
    state => {
      val (downstate,mt) = prop_con_noenv_lem_20.prims_downfun(state)

      val rulestate = ruf(downstate)

      prop_con_noenv_lem_20.prims_upfun(state, mt, rulestate)
    }

  /* --------------------------------------------------------------------------------
      prop_con_lem_fun
   -------------------------------------------------------------------------------- */

  def prop_con_lem_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    // sfun_try2 receives the two lemma builders themselves, and ruf is then applied to the
    // combined builder. The result is the state function for trying the left and right lemmas.
    sfun_try2(prop_con_lem_1_fun, prop_con_lem_2_fun)(ruf)

  // Direct form of con true 1. The rfun_or2 below joins it with con true 2.
  def prop_con_true_1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prop_con_true_10.primr_testfunc(state)
    prop_con_true_10.primr_appfunc(state, rulearg)
  }

  def prop_con_true_2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prop_con_true_20.primr_testfunc(state)
    prop_con_true_20.primr_appfunc(state, rulearg)
  }

  def prop_con_false_1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prop_con_false_10.primr_testfunc(state)
    prop_con_false_10.primr_appfunc(state, rulearg)
  }

  def prop_con_false_2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prop_con_false_20.primr_testfunc(state)
    prop_con_false_20.primr_appfunc(state, rulearg)
  }

  // Direct form of the guarded con not 1. The positivity test still runs as part of the prim.
  def prop_con_not_1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prop_con_not_10.primr_testfunc(state)
    prop_con_not_10.primr_appfunc(state, rulearg)
  }

  def prop_con_connot_2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prop_con_connot_20.primr_testfunc(state)
    prop_con_connot_20.primr_appfunc(state, rulearg)
  }

  def prop_con_connot_1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prop_con_connot_10.primr_testfunc(state)
    prop_con_connot_10.primr_appfunc(state, rulearg)
  }

  // rfun_or2 joins the two direct true rules and applies the result to state at once.
  def prop_con_true_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_or2(prop_con_true_1_fun, prop_con_true_2_fun)(state)

  // The same joining for the two false rules.
  def prop_con_false_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_or2(prop_con_false_1_fun, prop_con_false_2_fun)(state)

  def prop_con_dis_1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prop_con_dis_10.primr_testfunc(state)
    prop_con_dis_10.primr_appfunc(state, rulearg)
  }

  def prop_con_dis_2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prop_con_dis_20.primr_testfunc(state)
    prop_con_dis_20.primr_appfunc(state, rulearg)
  }

  // Direct form of the quantifier rule con ex 1.
  def prop_con_ex_1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prop_con_ex_10.primr_testfunc(state)
    prop_con_ex_10.primr_appfunc(state, rulearg)
  }

  def prop_con_ex_2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prop_con_ex_20.primr_testfunc(state)
    prop_con_ex_20.primr_appfunc(state, rulearg)
  }

  // Direct form of con ll.
  def prop_con_ll_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prop_con_ll0.primr_testfunc(state)
    prop_con_ll0.primr_appfunc(state, rulearg)
  }

  def prop_con_ls_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prop_con_ls0.primr_testfunc(state)
    prop_con_ls0.primr_appfunc(state, rulearg)
  }

  def prop_con_sl_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prop_con_sl0.primr_testfunc(state)
    prop_con_sl0.primr_appfunc(state, rulearg)
  }

  // Direct form of con ss. The local is named rulearg0 here, but the steps are unchanged.
  def prop_con_ss_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_con_ss0.primr_testfunc(state)
    prop_con_ss0.primr_appfunc(state, rulearg0)
  }
  // Direct form of the weakened con live 1 prim.
  def prop_con_live_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_con_live_10.primr_testfunc(state)
    prop_con_live_10.primr_appfunc(state, rulearg0)
  }
  def prop_con_live_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_con_live_20.primr_testfunc(state)
    prop_con_live_20.primr_appfunc(state, rulearg0)
  }
  def prop_con_slive_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_con_slive_10.primr_testfunc(state)
    prop_con_slive_10.primr_appfunc(state, rulearg0)
  }
  def prop_con_slive_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_con_slive_20.primr_testfunc(state)
    prop_con_slive_20.primr_appfunc(state, rulearg0)
  }
  // Direct form of con safe.
  def prop_con_safe_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_con_safe0.primr_testfunc(state)
    prop_con_safe0.primr_appfunc(state, rulearg0)
  }
  def prop_con_ssafe_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_con_ssafe0.primr_testfunc(state)
    prop_con_ssafe0.primr_appfunc(state, rulearg0)
  }
  //prop_dis_lem
  def prop_dis_lem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      // Function form of the left disjunction lemma. prop_dis_lem_funs reaches it through
      // anonfunPropDisLemFuns1.
      val (downstate, mt) = prop_dis_lem_10.prims_downfun(state)
      val rulestate0 = ruf(downstate)
      prop_dis_lem_10.prims_upfun(state, mt, rulestate0)
    }
  // Calls prims_path_prefix through StrategyFct explicitly; it is the same function imported at
  // the top of the object.
  def prop_dis_ctxtlem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    val pstrat = StrategyFct.prims_path_prefix(List(1, 0), prop_dis_lem_10)
    (state: Tlstate[Tlseq]) => {
      // The down step through the prefixed prim. Its mt goes to the same prim's up step.
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate0 = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate0)
    }
  }
  // Function form of the right disjunction lemma over prop_dis_lem_20.
  def prop_dis_lem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = prop_dis_lem_20.prims_downfun(state)
      val rulestate0 = ruf(downstate)
      prop_dis_lem_20.prims_upfun(state, mt, rulestate0)
    }
  // Right-disjunct context form, with List(1, 1), matching prop_dis_ctxtlem_2.
  def prop_dis_ctxtlem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    val pstrat = StrategyFct.prims_path_prefix(List(1, 1), prop_dis_lem_20)
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate0 = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate0)
    }
  }
  // Function form of the left disjunction noenv lemma.
  def prop_dis_noenv_lem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = prop_dis_noenv_lem_10.prims_downfun(state)
      val rulestate0 = ruf(downstate)
      prop_dis_noenv_lem_10.prims_upfun(state, mt, rulestate0)
    }
  // Function form of prop_dis_ctxtnoenv_lem_1: path List(1, 0) over prop_dis_noenv_lem_10, with
  // pstrat built once per call.
  def prop_dis_ctxtnoenv_lem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    val pstrat = StrategyFct.prims_path_prefix(List(1, 0), prop_dis_noenv_lem_10)
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate0 = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate0)
    }
  }
  // Function form of the right disjunction noenv lemma.
  def prop_dis_noenv_lem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = prop_dis_noenv_lem_20.prims_downfun(state)
      val rulestate0 = ruf(downstate)
      prop_dis_noenv_lem_20.prims_upfun(state, mt, rulestate0)
    }
  // Function form of prop_dis_ctxtnoenv_lem_2, with List(1, 1).
  def prop_dis_ctxtnoenv_lem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    val pstrat = StrategyFct.prims_path_prefix(List(1, 1), prop_dis_noenv_lem_20)
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate0 = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate0)
    }
  }
  // The trailing underscores eta-expand the two builders into function values before sfun_try2
  // combines them. ruf is then supplied to the combination.
  def prop_dis_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    StrategyFct.sfun_try2(prop_dis_lem_1_fun _, prop_dis_lem_2_fun _)(ruf)
  // The same combination for the noenv pair, the function-side match of prop_dis_noenv_lem.
  def prop_dis_noenv_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    StrategyFct.sfun_try2(prop_dis_noenv_lem_1_fun _, prop_dis_noenv_lem_2_fun _)(ruf)
  // Direct form of dis true 1. It is paired with dis true 2 in prop_dis_true_fun.
  def prop_dis_true_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_dis_true_10.primr_testfunc(state)
    prop_dis_true_10.primr_appfunc(state, rulearg0)
  }
  def prop_dis_true_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_dis_true_20.primr_testfunc(state)
    prop_dis_true_20.primr_appfunc(state, rulearg0)
  }
  def prop_dis_false_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_dis_false_10.primr_testfunc(state)
    prop_dis_false_10.primr_appfunc(state, rulearg0)
  }
  def prop_dis_false_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_dis_false_20.primr_testfunc(state)
    prop_dis_false_20.primr_appfunc(state, rulearg0)
  }
  // Direct form of dis not 1: not a or p becomes a -> p.
  def prop_dis_not_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_dis_not_10.primr_testfunc(state)
    prop_dis_not_10.primr_appfunc(state, rulearg0)
  }
  def prop_dis_not_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_dis_not_20.primr_testfunc(state)
    prop_dis_not_20.primr_appfunc(state, rulearg0)
  }
  def prop_dis_imp_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_dis_imp_10.primr_testfunc(state)
    prop_dis_imp_10.primr_appfunc(state, rulearg0)
  }
  def prop_dis_imp_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_dis_imp_20.primr_testfunc(state)
    prop_dis_imp_20.primr_appfunc(state, rulearg0)
  }
  // rfun_or2 over the eta-expanded direct true rules, applied to state at once.
  def prop_dis_true_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    OperatorFct.rfun_or2(prop_dis_true_1_fun _, prop_dis_true_2_fun _)(state)
  // The same for the two direct false rules.
  def prop_dis_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    OperatorFct.rfun_or2(prop_dis_false_1_fun _, prop_dis_false_2_fun _)(state)
  def prop_dis_con_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_dis_con_10.primr_testfunc(state)
    prop_dis_con_10.primr_appfunc(state, rulearg0)
  }
  def prop_dis_con_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_dis_con_20.primr_testfunc(state)
    prop_dis_con_20.primr_appfunc(state, rulearg0)
  }
  // Direct form of the quantifier rule dis all 1.
  def prop_dis_all_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_dis_all_10.primr_testfunc(state)
    prop_dis_all_10.primr_appfunc(state, rulearg0)
  }
  def prop_dis_all_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_dis_all_20.primr_testfunc(state)
    prop_dis_all_20.primr_appfunc(state, rulearg0)
  }
  // Direct form of dis ll.
  def prop_dis_ll_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_dis_ll0.primr_testfunc(state)
    prop_dis_ll0.primr_appfunc(state, rulearg0)
  }
  def prop_dis_ls_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_dis_ls0.primr_testfunc(state)
    prop_dis_ls0.primr_appfunc(state, rulearg0)
  }
  def prop_dis_sl_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_dis_sl0.primr_testfunc(state)
    prop_dis_sl0.primr_appfunc(state, rulearg0)
  }
  def prop_dis_ss_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_dis_ss0.primr_testfunc(state)
    prop_dis_ss0.primr_appfunc(state, rulearg0)
  }
  // Direct form of the one-way dis live rule.
  def prop_dis_live_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_dis_live0.primr_testfunc(state)
    prop_dis_live0.primr_appfunc(state, rulearg0)
  }
  def prop_dis_slive_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_dis_slive0.primr_testfunc(state)
    prop_dis_slive0.primr_appfunc(state, rulearg0)
  }
  // Direct form of the weakened dis safe 1 prim.
  def prop_dis_safe_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_dis_safe_10.primr_testfunc(state)
    prop_dis_safe_10.primr_appfunc(state, rulearg0)
  }
  def prop_dis_safe_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_dis_safe_20.primr_testfunc(state)
    prop_dis_safe_20.primr_appfunc(state, rulearg0)
  }
  def prop_dis_ssafe_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_dis_ssafe_10.primr_testfunc(state)
    prop_dis_ssafe_10.primr_appfunc(state, rulearg0)
  }
  def prop_dis_ssafe_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_dis_ssafe_20.primr_testfunc(state)
    prop_dis_ssafe_20.primr_appfunc(state, rulearg0)
  }
  //prop_imp_lem
  def prop_imp_lem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      // Function form of the antecedent lemma over prop_imp_lem_10.
      val (downstate, mt) = prop_imp_lem_10.prims_downfun(state)
      val rulestate0 = ruf(downstate)
      prop_imp_lem_10.prims_upfun(state, mt, rulestate0)
    }
  // The antecedent context form, with List(1, 0), built once per call.
  def prop_imp_ctxtlem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    val pstrat = StrategyFct.prims_path_prefix(List(1, 0), prop_imp_lem_10)
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate0 = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate0)
    }
  }
  // Function form of the antecedent noenv lemma.
  def prop_imp_noenv_lem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = prop_imp_noenv_lem_10.prims_downfun(state)
      val rulestate0 = ruf(downstate)
      prop_imp_noenv_lem_10.prims_upfun(state, mt, rulestate0)
    }
  // Function form of the consequent lemma over prop_imp_lem_20.
  def prop_imp_lem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = prop_imp_lem_20.prims_downfun(state)
      val rulestate0 = ruf(downstate)
      prop_imp_lem_20.prims_upfun(state, mt, rulestate0)
    }
  // The consequent context form, with List(1, 1).
  def prop_imp_ctxtlem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    val pstrat = StrategyFct.prims_path_prefix(List(1, 1), prop_imp_lem_20)
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate0 = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate0)
    }
  }
  // Function form of the consequent noenv lemma, the direct counterpart of
  // anonfunPropImpNoenvLem22 without options.
  def prop_imp_noenv_lem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = prop_imp_noenv_lem_20.prims_downfun(state)
      val rulestate0 = ruf(downstate)
      prop_imp_noenv_lem_20.prims_upfun(state, mt, rulestate0)
    }
  // sfun_try2 over the antecedent and consequent builders, applied to ruf.
  def prop_imp_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    StrategyFct.sfun_try2(prop_imp_lem_1_fun _, prop_imp_lem_2_fun _)(ruf)
  // Direct form of true -> p.
  def prop_imp_true_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_imp_true_10.primr_testfunc(state)
    prop_imp_true_10.primr_appfunc(state, rulearg0)
  }
  def prop_imp_true_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_imp_true_20.primr_testfunc(state)
    prop_imp_true_20.primr_appfunc(state, rulearg0)
  }
  def prop_imp_false_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_imp_false_10.primr_testfunc(state)
    prop_imp_false_10.primr_appfunc(state, rulearg0)
  }
  def prop_imp_false_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_imp_false_20.primr_testfunc(state)
    prop_imp_false_20.primr_appfunc(state, rulearg0)
  }
  def prop_imp_not_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_imp_not_10.primr_testfunc(state)
    prop_imp_not_10.primr_appfunc(state, rulearg0)
  }
  def prop_imp_not_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_imp_not_20.primr_testfunc(state)
    prop_imp_not_20.primr_appfunc(state, rulearg0)
  }
  def prop_imp_connot_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_imp_connot_10.primr_testfunc(state)
    prop_imp_connot_10.primr_appfunc(state, rulearg0)
  }
  def prop_imp_imp_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_imp_imp_20.primr_testfunc(state)
    prop_imp_imp_20.primr_appfunc(state, rulearg0)
  }
  // rfun_or2 joins the two direct implication true rules.
  def prop_imp_true_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    OperatorFct.rfun_or2(prop_imp_true_1_fun _, prop_imp_true_2_fun _)(state)
  // rfun_or2 joins the two direct implication false rules.
  def prop_imp_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    OperatorFct.rfun_or2(prop_imp_false_1_fun _, prop_imp_false_2_fun _)(state)
  def prop_imp_dis_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_imp_dis_10.primr_testfunc(state)
    prop_imp_dis_10.primr_appfunc(state, rulearg0)
  }
  def prop_imp_con_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_imp_con_20.primr_testfunc(state)
    prop_imp_con_20.primr_appfunc(state, rulearg0)
  }
  // Direct form of the quantifier rule imp ex 1.
  def prop_imp_ex_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_imp_ex_10.primr_testfunc(state)
    prop_imp_ex_10.primr_appfunc(state, rulearg0)
  }
  def prop_imp_all_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_imp_all_20.primr_testfunc(state)
    prop_imp_all_20.primr_appfunc(state, rulearg0)
  }
  def prop_imp_ll_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_imp_ll0.primr_testfunc(state)
    prop_imp_ll0.primr_appfunc(state, rulearg0)
  }
  def prop_imp_ls_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_imp_ls0.primr_testfunc(state)
    prop_imp_ls0.primr_appfunc(state, rulearg0)
  }
  def prop_imp_sl_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_imp_sl0.primr_testfunc(state)
    prop_imp_sl0.primr_appfunc(state, rulearg0)
  }
  // Direct form of imp ss.
  def prop_imp_ss_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_imp_ss0.primr_testfunc(state)
    prop_imp_ss0.primr_appfunc(state, rulearg0)
  }
  def prop_imp_live_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_imp_live0.primr_testfunc(state)
    prop_imp_live0.primr_appfunc(state, rulearg0)
  }
  def prop_imp_slive_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_imp_slive0.primr_testfunc(state)
    prop_imp_slive0.primr_appfunc(state, rulearg0)
  }
  // Direct form of imp safe 1, built on the prim that has no primr_weakenp.
  def prop_imp_safe_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_imp_safe_10.primr_testfunc(state)
    prop_imp_safe_10.primr_appfunc(state, rulearg0)
  }
  def prop_imp_safe_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_imp_safe_20.primr_testfunc(state)
    prop_imp_safe_20.primr_appfunc(state, rulearg0)
  }
  def prop_imp_ssafe_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_imp_ssafe_10.primr_testfunc(state)
    prop_imp_ssafe_10.primr_appfunc(state, rulearg0)
  }
  def prop_imp_ssafe_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_imp_ssafe_20.primr_testfunc(state)
    prop_imp_ssafe_20.primr_appfunc(state, rulearg0)
  }
  // Function form of the left equivalence lemma over prop_equiv_noenv_lem_10.
  def prop_equiv_noenv_lem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = prop_equiv_noenv_lem_10.prims_downfun(state)
      val rulestate0 = ruf(downstate)
      prop_equiv_noenv_lem_10.prims_upfun(state, mt, rulestate0)
    }
  // Function form of the right equivalence lemma over prop_equiv_noenv_lem_20.
  def prop_equiv_noenv_lem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = prop_equiv_noenv_lem_20.prims_downfun(state)
      val rulestate0 = ruf(downstate)
      prop_equiv_noenv_lem_20.prims_upfun(state, mt, rulestate0)
    }
  // Direct form of equiv to dis.
  def prop_equiv_to_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_equiv_to_dis0.primr_testfunc(state)
    prop_equiv_to_dis0.primr_appfunc(state, rulearg0)
  }
  def prop_equiv_to_con_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_equiv_to_con0.primr_testfunc(state)
    prop_equiv_to_con0.primr_appfunc(state, rulearg0)
  }
  // Direct form of weaken true.
  def prop_weaken_true_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_weaken_true0.primr_testfunc(state)
    prop_weaken_true0.primr_appfunc(state, rulearg0)
  }
  def prop_weaken_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg0 = prop_weaken_false0.primr_testfunc(state)
    prop_weaken_false0.primr_appfunc(state, rulearg0)
  }

  // hsfun_or receives prop_lem_funs, the seven hash-and-builder pairs, and then ruf. The hashes
  // are hashval_not, con, dis and imp, matching prop_lems.
  def prop_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    StrategyFct.hsfun_or(prop_lem_funs)(ruf)
  // The same combinator over the seven context builders from prop_ctxtlem_funs.
  def prop_ctxtlem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    StrategyFct.hsfun_or(prop_ctxtlem_funs)(ruf)
  // hsfun_try over the conjunction pair only, the function-side match of prop_con_traverse.
  def prop_con_traverse_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    StrategyFct.hsfun_try(prop_con_lem_funs)(ruf)
  // hsfun_try over the disjunction pair.
  def prop_dis_traverse_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    StrategyFct.hsfun_try(prop_dis_lem_funs)(ruf)
  // hsfun_try over the disjunction noenv pair, matching prop_dis_noenv_traverse.
  def prop_dis_noenv_traverse_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    StrategyFct.hsfun_try(prop_dis_noenv_lem_funs)(ruf)
  // hsfun_try over the implication pair.
  def prop_imp_traverse_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    StrategyFct.hsfun_try(prop_imp_lem_funs)(ruf)
  // Uses all seven entries of prop_lem_funs with hsfun_try, while each per-connective traverse
  // uses only its own pair.
  def prop_traverse_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    StrategyFct.hsfun_try(prop_lem_funs)(ruf)
}
