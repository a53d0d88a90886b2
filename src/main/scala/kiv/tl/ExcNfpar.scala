/*
 * Builds the proof rules for the parallel operators \<||nfb, \||nfb>, \<||nf, \||nf> and \||nf
 * from parsed pattern equivalences, and registers them in hash-keyed lists. Each equivalence
 * becomes a primitive (a val ending in 0) that a Tlrule wraps: the primitive's test runs when
 * options are requested, and its application waits in a thunk. Lemma strategies lower a state into
 * one operand of a parallel term with prims_downfun, run an inner rule there, and lift each result
 * back with prims_upfun and the match table. Matching *_fun methods do the same work directly on
 * states.
 */
package kiv.tl

import kiv.parser.Parse._
import kiv.signature.GlobalSig._
import kiv.util.Hashval._
import kiv.tl.Genrule._
import kiv.tl.OperatorFct._
import kiv.tl.Param._
import kiv.tl.ParprogsFct._
import kiv.tl.StrategyFct._
import kiv.prog.Prog
import kiv.util.Basicfuns._
import scala.collection.mutable.HashMap
import kiv.mvmatch.PatProg
import kiv.prog.{Anydeclaration, Prog}
import Genrule.{r_set_name, rfun_path_starts_with}
import OperatorFct._
import StrategyFct._
import kiv.expr.{Expr, ExprConstrs, Exprfuns, FormulaFct, Variables, Xov}
import kiv.gui.OutputFunctions
import kiv.mvmatch.{PatExpr, PatPair, PatVl}
import kiv.printer.Prettyprint
import kiv.signature.GlobalSig.{nat_less_op, nat_succ_op, nat_type}
import kiv.signature.MVentry
import kiv.spec.ComplexspecConstr.BoolSpec
import kiv.util.Primitive

/**
 * Every rule is a val, so initialization runs top to bottom when the object is first touched. The
 * lists near the end read vals defined above them, and a val read before its own definition is
 * still null, so any new list must stay below the rules it collects.
 */
object ExcNfpar {

	// -------------------------------------------------------------------------------------------------------
	// Parallel Composition - nfilv
	// -------------------------------------------------------------------------------------------------------

  // \<||nfb
  val excnfpar_nfilvlb_lem0 = prims_dnf(prims_lem("vl-nfilvlb lem",
    parse_patexpr("""   \E ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
            -> (   [: $vl2 | $tau1 ::- $beta \<||nfb $tau2 ::- $alpha1]
                -> [: $vl2 | $tau1 ::- $beta \<||nfb $tau2 ::- $alpha2] )""")))

  /**
   * The strategy is keyed by hashval_vl_nfiparlb. Given any inner rule, anonfunExcnfparNfilvlbLem1
   * turns it into an unnamed rule that runs the inner rule inside the right program of a \<||nfb
   * term.
   */
  val excnfpar_nfilvlb_lem = new Strategy[Tlseq, Tlseq](hashval_vl_nfiparlb, anonfunExcnfparNfilvlbLem1 _)

  /**
   * This is the same strategy limited by s_path_prefix to path 3. Throughout this object, prefix 1
   * goes with lemmas whose varying part is the left program and 3 with the right program, while 0
   * and 2 go with the left and right labels.
   */
  val excnfpar_nfilvlb_ctxtlem = s_path_prefix(List(3), excnfpar_nfilvlb_lem)

  /**
   * Primitive-level twin of the path-3 strategy: the prefix is put on the lemma primitive itself.
   * excnfpar_nfilvlb_ctxtlem_fun rebuilds the same prefixed primitive for the function form.
   */
  val excnfpar_nfilvlb_ctxtprimlem = prims_path_prefix(List(3), excnfpar_nfilvlb_lem0)

  /**
   * Splits a disjunctive right program [PL phi1 or phi2] of \<||nfb into two \<||nfb terms joined
   * by or, one per disjunct. excnfpar_splits registers it by hash, and excnfpar_context_splits
   * registers it through the path-3 variant.
   */
  val excnfpar_nfilvlb_dis0 = primr_mlem("vl-nfilvlb dis",
    parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \<||nfb $tau2 ::- [PL $phi1 or $phi2]]
            <->    [: $vl2 | $tau1 ::- $beta \<||nfb $tau2 ::- [PL $phi1]]
                or [: $vl2 | $tau1 ::- $beta \<||nfb $tau2 ::- [PL $phi2]]"""))

  /**
   * The wrapper reuses the primitive's hash and name. Its option function
   * (anonfunExcnfparNfilvlbDis1) offers a single choice whose thunk calls primr_appfunc, so a
   * failing test shows up when options are listed, not when the choice is forced.
   */
  val excnfpar_nfilvlb_dis = new Tlrule[Tlseq, Tlseq](excnfpar_nfilvlb_dis0.primr_hash, excnfpar_nfilvlb_dis0.primr_name,
    anonfunExcnfparNfilvlbDis1 _)

  /**
   * Admits the dis rule only when the focused path starts with 3, that is, inside the right
   * program of the \<||nfb term.
   */
  val excnfpar_ctxt_nfilvlb_dis = r_path_starts_with(excnfpar_nfilvlb_dis, 3)

  /**
   * Moves an existential out of the right program. sparam_quant reads vl and phi and binds vl0 and
   * phi0, with the whole \<||nfb term passed as the context pattern that the rewritten term sits
   * in.
   */
  val excnfpar_nfilvlb_ex0 = primr_pmlem("vl-nfilvlb ex",
    parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \<||nfb $tau2 ::- [PL ex $vl. $phi]]
             <-> ex $vl0. [: $vl2 | $tau1 ::- $beta \<||nfb $tau2 ::- [PL $phi0]]"""),
      sparam_quant(vlmv, phimv, parse_patexpr("[: $vl2 | $tau1 ::- $beta \\<||nfb $tau2 ::- [PL ex $vl. $phi]]"), vl0mv, phi0mv))

  val excnfpar_nfilvlb_ex = new Tlrule[Tlseq, Tlseq](excnfpar_nfilvlb_ex0.primr_hash, excnfpar_nfilvlb_ex0.primr_name,
    anonfunExcnfparNfilvlbEx1 _)

  /**
   * A \<||nfb term whose right program is [PL false] rewrites to false, which closes that branch
   * of the disjunction.
   */
  val excnfpar_nfilvlb_false0 = primr_mlem("vl-nfilvlb false",
    parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \<||nfb $tau2 ::- [PL false]]
            <-> false"""))

  val excnfpar_nfilvlb_false = new Tlrule[Tlseq, Tlseq](excnfpar_nfilvlb_false0.primr_hash,
    excnfpar_nfilvlb_false0.primr_name, anonfunExcnfparNfilvlbFalse1 _)

  /**
   * When the right program's tl-dnf is the last case with blocking condition true, the whole
   * \<||nfb term rewrites to false.
   */
  val excnfpar_nfilvlb_lst_h0 = primr_mlem("vl-nfilvlb lst",
    parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \<||nfb $tau2 ::- [PL tl-dnf($tau, true, last)]]
            <-> false"""))

  val excnfpar_nfilvlb_lst_h = new Tlrule[Tlseq, Tlseq](excnfpar_nfilvlb_lst_h0.primr_hash,
    excnfpar_nfilvlb_lst_h0.primr_name, anonfunExcnfparNfilvlbLstH1 _)

  /**
   * Step case for a \X disjunct of the right program. The term comes back as \||nf under ex vl0
   * and tl-dnf(tau0, blck, \X ...), with phi0 and phi conjoined in the right program.
   * par_ilv_stp_sparam takes the matched blck, tau and phi, and binds vl0, tau0 and phi0 against
   * the given \||nf pattern.
   */
  val excnfpar_nfilvlb_stp_h0 = primr_pmlem("vl-nfilvlb stp",
    parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \<||nfb $tau2 ::- [PL tl-dnf($tau, $blck, \X $phi)]]
             <-> ex $vl0. tl-dnf($tau0, $blck,
                                 \X [: $vl2 | $tau1 ::- $beta \||nf $tau2 ::- [PL $phi0 and $phi]] )"""),
      par_ilv_stp_sparam(blckmv, taumv, phimv, parse_patexpr("""[: $vl2 |    $tau1 ::- $beta
                                 \||nf $tau2 ::- [PL tl-dnf($tau,$blck, \X $phi)] ]"""), vl0mv, tau0mv, phi0mv))

  val excnfpar_nfilvlb_stp_h = new Tlrule[Tlseq, Tlseq](excnfpar_nfilvlb_stp_h0.primr_hash,
    excnfpar_nfilvlb_stp_h0.primr_name, anonfunExcnfparNfilvlbStpH1 _)

  /**
   * Rewrites a \W disjunct of the right program. The right-hand side and the parameter call have
   * the same shape as the stp rule above, so the same three metavariables vl0, tau0 and phi0 are
   * bound.
   */
  val excnfpar_nfilvlb_wstp_h0 = primr_pmlem("vl-nfilvlb wstp",
    parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \<||nfb $tau2 ::- [PL tl-dnf($tau, $blck, \W $phi)]]
             <-> ex $vl0. tl-dnf($tau0, $blck,
                                 \X [: $vl2 | $tau1 ::- $beta \||nf $tau2 ::- [PL $phi0 and $phi]] )"""),
      par_ilv_stp_sparam(blckmv, taumv, phimv, parse_patexpr("""[: $vl2 |    $tau1 ::- $beta
                                 \||nf $tau2 ::- [PL tl-dnf($tau, $blck, \X $phi)] ]"""), vl0mv, tau0mv, phi0mv))

  val excnfpar_nfilvlb_wstp_h = new Tlrule[Tlseq, Tlseq](excnfpar_nfilvlb_wstp_h0.primr_hash,
    excnfpar_nfilvlb_wstp_h0.primr_name, anonfunExcnfparNfilvlbWstpH1 _)

  // \||nfb>
  val excnfpar_nfilvrb_lem0 = prims_dnf(prims_lem("vl-nfilvrb lem",
    parse_patexpr("""   \E ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
            -> (   [: $vl2 | $tau1 ::- $alpha1 \||nfb> $tau2 ::- $beta]
                -> [: $vl2 | $tau1 ::- $alpha2 \||nfb> $tau2 ::- $beta] )""")))

  /**
   * Strategy keyed by hashval_vl_nfiparrb. The inner rule is run on the left program of a \||nfb>
   * term through anonfunExcnfparNfilvrbLem2.
   */
  val excnfpar_nfilvrb_lem = new Strategy[Tlseq, Tlseq](hashval_vl_nfiparrb, anonfunExcnfparNfilvrbLem1 _)

  val excnfpar_nfilvrb_ctxtlem = s_path_prefix(List(1), excnfpar_nfilvrb_lem)

  val excnfpar_nfilvrb_ctxtprimlem = prims_path_prefix(List(1), excnfpar_nfilvrb_lem0)

  /**
   * Splits a disjunctive left program of \||nfb> into two \||nfb> terms, one per disjunct. The
   * _ctxt variant below admits it only under path 1.
   */
  val excnfpar_nfilvrb_dis0 = primr_mlem("vl-nfilvrb dis",
    parse_patexpr("""    [: $vl2 | $tau1 ::- [PL $phi1 or $phi2] \||nfb> $tau2 ::- $beta]
            <->    [: $vl2 | $tau1 ::- [PL $phi1] \||nfb> $tau2 ::- $beta]
                or [: $vl2 | $tau1 ::- [PL $phi2] \||nfb> $tau2 ::- $beta]"""))

  val excnfpar_nfilvrb_dis = new Tlrule[Tlseq, Tlseq](excnfpar_nfilvrb_dis0.primr_hash, excnfpar_nfilvrb_dis0.primr_name,
    anonfunExcnfparNfilvrbDis1 _)

  val excnfpar_ctxt_nfilvrb_dis = r_path_starts_with(excnfpar_nfilvrb_dis, 1)

  /**
   * Pulls an existential out of the left program of \||nfb>. sparam_quant binds vl0 and phi0 with
   * the full \||nfb> term as context.
   */
  val excnfpar_nfilvrb_ex0 = primr_pmlem("vl-nfilvrb ex",
    parse_patexpr("""    [: $vl2 | $tau1 ::- [PL ex $vl. $phi] \||nfb> $tau2 ::- $beta]
             <-> ex $vl0. [: $vl2 | $tau1 ::- [PL $phi0] \||nfb> $tau2 ::- $beta]"""),
      sparam_quant(vlmv, phimv, parse_patexpr("[: $vl2 | $tau1 ::- [PL ex $vl. $phi] \\||nfb> $tau2 ::- $beta]"), vl0mv, phi0mv))

  val excnfpar_nfilvrb_ex = new Tlrule[Tlseq, Tlseq](excnfpar_nfilvrb_ex0.primr_hash, excnfpar_nfilvrb_ex0.primr_name,
    anonfunExcnfparNfilvrbEx1 _)

  /**
   * A \||nfb> term whose left program is [PL false] rewrites to false.
   */
  val excnfpar_nfilvrb_false0 = primr_mlem("vl-nfilvrb false",
    parse_patexpr("""    [: $vl2 | $tau1 ::- [PL false] \||nfb> $tau2 ::- $beta]
            <-> false"""))

  val excnfpar_nfilvrb_false = new Tlrule[Tlseq, Tlseq](excnfpar_nfilvrb_false0.primr_hash,
    excnfpar_nfilvrb_false0.primr_name, anonfunExcnfparNfilvrbFalse1 _)

  /**
   * Last case with blocking condition true in the first program slot of \||nfb>. The term rewrites
   * to false.
   */
  val excnfpar_nfilvrb_lst_h0 = primr_mlem("vl-nfilvrb lst",
    parse_patexpr("""    [: $vl2 | $tau2 ::- [PL tl-dnf($tau, true, last)] \||nfb> $tau1 ::- $beta]
            <-> false"""))

  val excnfpar_nfilvrb_lst_h = new Tlrule[Tlseq, Tlseq](excnfpar_nfilvrb_lst_h0.primr_hash,
    excnfpar_nfilvrb_lst_h0.primr_name, anonfunExcnfparNfilvrbLstH1 _)

  /**
   * Step case for \||nfb>. A \X disjunct in the first slot yields ex vl0. tl-dnf(tau0, blck, \X
   * ...) around a \||nf term, with phi0 and phi conjoined. The parameter call has the same shape
   * as the \<||nfb step, with the operands in the other order.
   */
  val excnfpar_nfilvrb_stp_h0 = primr_pmlem("vl-nfilvrb stp",
    parse_patexpr("""    [: $vl2 | $tau2 ::- [PL tl-dnf($tau, $blck, \X $phi)] \||nfb> $tau1 ::- $beta]
             <-> ex $vl0. tl-dnf($tau0, $blck,
                                 \X [: $vl2 | $tau2 ::- [PL $phi0 and $phi] \||nf $tau1 ::- $beta] )"""),
      par_ilv_stp_sparam(blckmv, taumv, phimv, parse_patexpr("""[: $vl2 |    $tau2 ::- [PL tl-dnf($tau, $blck, \X $phi)]
                                 \||nf $tau1 ::- $beta ]"""), vl0mv, tau0mv, phi0mv))

  val excnfpar_nfilvrb_stp_h = new Tlrule[Tlseq, Tlseq](excnfpar_nfilvrb_stp_h0.primr_hash,
    excnfpar_nfilvrb_stp_h0.primr_name, anonfunExcnfparNfilvrbStpH1 _)

  /**
   * Handles a \W disjunct in the first slot of \||nfb>. Its right-hand side and parameter call
   * have the same shape as the stp rule just above.
   */
  val excnfpar_nfilvrb_wstp_h0 = primr_pmlem("vl-nfilvrb wstp",
    parse_patexpr("""    [: $vl2 | $tau2 ::- [PL tl-dnf($tau, $blck, \W $phi)] \||nfb> $tau1 ::- $beta]
             <-> ex $vl0. tl-dnf($tau0, $blck,
                                 \X [: $vl2 | $tau2 ::- [PL $phi0 and $phi] \||nf $tau1 ::- $beta] )"""),
      par_ilv_stp_sparam(blckmv, taumv, phimv, parse_patexpr("""[: $vl2 |    $tau2 ::- [PL tl-dnf($tau, $blck, \X $phi)]
                                 \||nf $tau1 ::- $beta ]"""), vl0mv, tau0mv, phi0mv))

  val excnfpar_nfilvrb_wstp_h = new Tlrule[Tlseq, Tlseq](excnfpar_nfilvrb_wstp_h0.primr_hash,
    excnfpar_nfilvrb_wstp_h0.primr_name, anonfunExcnfparNfilvrbWstpH1 _)

  // \<||nf
  val excnfpar_nfilvl_lem0 = prims_dnf(prims_lem("vl-nfilvl lem",
    parse_patexpr("""   \E ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
            -> (   [: $vl2 | $tau1 ::- $alpha1 \<||nf $tau2 ::- $beta]
                -> [: $vl2 | $tau1 ::- $alpha2 \<||nf $tau2 ::- $beta] )""")))

  val excnfpar_nfilvl_lem = new Strategy[Tlseq, Tlseq](hashval_vl_nfiparl, anonfunExcnfparNfilvlLem1 _)

  val excnfpar_nfilvl_ctxtlem = s_path_prefix(List(1), excnfpar_nfilvl_lem)

  val excnfpar_nfilvl_ctxtprimlem = prims_path_prefix(List(1), excnfpar_nfilvl_lem0)

  /**
   * Second lemma context for \<||nf, with the right program varying. The pattern names the left
   * operand tau2/beta and the right one tau1/alpha1, and the derived strategies use prefix 3.
   */
  val excnfpar_nfilvl_lem_20 = prims_dnf(prims_lem("vl-nfilvl lem 2",
    parse_patexpr("""   \E ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
            -> (   [: $vl2 | $tau2 ::- $beta \<||nf $tau1 ::- $alpha1]
                -> [: $vl2 | $tau2 ::- $beta \<||nf $tau1 ::- $alpha2] )""")))

  /**
   * Uses the same hash, hashval_vl_nfiparl, as excnfpar_nfilvl_lem, so both appear under that hash
   * in excnfpar_lems and excnfpar_ctxtlems.
   */
  val excnfpar_nfilvl_lem_2 = new Strategy[Tlseq, Tlseq](hashval_vl_nfiparl, anonfunExcnfparNfilvlLem21 _)

  val excnfpar_nfilvl_ctxtlem_2 = s_path_prefix(List(3), excnfpar_nfilvl_lem_2)

  val excnfpar_nfilvl_ctxtprimlem_2 = prims_path_prefix(List(3), excnfpar_nfilvl_lem_20)

  /**
   * Splits a disjunctive left program of \<||nf into two \<||nf terms. The context variant admits
   * it only under path 1.
   */
  val excnfpar_nfilvl_dis0 = primr_mlem("vl-nfilvl dis",
    parse_patexpr("""    [: $vl2 | $tau1 ::- [PL $phi1 or $phi2] \<||nf $tau2 ::- $beta]
            <->    [: $vl2 | $tau1 ::- [PL $phi1] \<||nf $tau2 ::- $beta]
                or [: $vl2 | $tau1 ::- [PL $phi2] \<||nf $tau2 ::- $beta]"""))

  val excnfpar_nfilvl_dis = new Tlrule[Tlseq, Tlseq](excnfpar_nfilvl_dis0.primr_hash, excnfpar_nfilvl_dis0.primr_name,
    anonfunExcnfparNfilvlDis1 _)

  val excnfpar_ctxt_nfilvl_dis = r_path_starts_with(excnfpar_nfilvl_dis, 1)

  /**
   * Pulls an existential out of the left program of \<||nf. sparam_quant binds vl0 and phi0
   * against the full \<||nf term.
   */
  val excnfpar_nfilvl_ex0 = primr_pmlem("vl-nfilvl ex",
    parse_patexpr("""    [: $vl2 | $tau1 ::- [PL ex $vl. $phi] \<||nf $tau2 ::- $beta]
             <-> ex $vl0. [: $vl2 | $tau1 ::- [PL $phi0] \<||nf $tau2 ::- $beta] """),
      sparam_quant(vlmv, phimv, parse_patexpr("[: $vl2 | $tau1 ::- [PL ex $vl. $phi] \\<||nf $tau2 ::- $beta]"), vl0mv, phi0mv))

  val excnfpar_nfilvl_ex = new Tlrule[Tlseq, Tlseq](excnfpar_nfilvl_ex0.primr_hash, excnfpar_nfilvl_ex0.primr_name,
    anonfunExcnfparNfilvlEx1 _)

  /**
   * A \<||nf term whose left program is [PL false] rewrites to false.
   */
  val excnfpar_nfilvl_false0 = primr_mlem("vl-nfilvl false",
    parse_patexpr("""    [: $vl2 | $tau1 ::- [PL false] \<||nf $tau2 ::- $beta]
            <-> false"""))

  val excnfpar_nfilvl_false = new Tlrule[Tlseq, Tlseq](excnfpar_nfilvl_false0.primr_hash,
    excnfpar_nfilvl_false0.primr_name, anonfunExcnfparNfilvlFalse1 _)

  /**
   * Last case of the left program. The term becomes tl-dnf(tau0 and true and blck0, true, \W true)
   * conjoined with the right program run alone under vl2. sparam_and combines sparam_stp on tau
   * and blck with sparam_last, which binds tau0 and blck0.
   */
  val excnfpar_nfilvl_lst_h0 = primr_pmlem("vl-nfilvl lst",
    parse_patexpr("""    [: $vl2 | $tau1 ::- [PL tl-dnf($tau, $blck, last)] \<||nf $tau2 ::- $beta]
             <-> tl-dnf($tau0 and true and $blck0, true, \W true) and [: $vl2 | $beta]"""),
      sparam_and(
        sparam_stp(taumv, blckmv),
      sparam_last(taumv, blckmv, tau0mv, blck0mv) ))

  val excnfpar_nfilvl_lst_h = new Tlrule[Tlseq, Tlseq](excnfpar_nfilvl_lst_h0.primr_hash,
    excnfpar_nfilvl_lst_h0.primr_name, anonfunExcnfparNfilvlLstH1 _)

  /**
   * Unfolds a \W disjunct of the left program into two \<||nf terms: one with the last case and
   * one with the \X case. The lst, stp and bstp rules can then each match one of them.
   */
  val excnfpar_nfilvl_wstp_h0 = primr_mlem("vl-nfilvl wstp",
    parse_patexpr("""    [: $vl2 | $tau1 ::- [PL tl-dnf($tau, $blck, \W $phi)] \<||nf $tau2 ::- $beta]
            <->    [: $vl2 | $tau1 ::- [PL tl-dnf($tau, $blck, last)] \<||nf $tau2 ::- $beta]
                or [: $vl2 | $tau1 ::- [PL tl-dnf($tau, $blck, \X $phi)] \<||nf $tau2 ::- $beta] """))

  val excnfpar_nfilvl_wstp_h = new Tlrule[Tlseq, Tlseq](excnfpar_nfilvl_wstp_h0.primr_hash,
    excnfpar_nfilvl_wstp_h0.primr_name, anonfunExcnfparNfilvlWstpH1 _)

  /**
   * When the blocking condition is literally true, the \X disjunct is split into a copy marked not
   * blocked and a copy marked blocked. The stp rule matches only the literal not blocked form.
   */
  val excnfpar_nfilvl_blck_h0 = primr_mlem("vl-nfilvl blck",
    parse_patexpr("""    [: $vl2 | $tau1 ::- [PL tl-dnf($tau, true, \X $phi)] \<||nf $tau2 ::- $beta]
            <->    [: $vl2 | $tau1 ::- [PL tl-dnf($tau, not blocked, \X $phi)] \<||nf $tau2 ::- $beta]
                or [: $vl2 | $tau1 ::- [PL tl-dnf($tau, blocked, \X $phi)] \<||nf $tau2 ::- $beta] """))

  val excnfpar_nfilvl_blck_h = new Tlrule[Tlseq, Tlseq](excnfpar_nfilvl_blck_h0.primr_hash,
    excnfpar_nfilvl_blck_h0.primr_name, anonfunExcnfparNfilvlBlckH1 _)

  /**
   * Not-blocked step of the left program. The result is ex vl0. tl-dnf(not tau2 and tau0, not
   * blocked, \X ...), with the term back in \||nf form. par_ilv_stp_sparam gets false_op as the
   * blocking value and tau1 and (tau2 -> [: vl2 | beta]) as context.
   */
  val excnfpar_nfilvl_stp_h0 = primr_pmlem("vl-nfilvl stp",
    parse_patexpr("""    [: $vl2 | $tau1 ::- [PL tl-dnf($tau, not blocked, \X $phi)] \<||nf $tau2 ::- $beta]
             <-> ex $vl0. tl-dnf(not $tau2 and $tau0, not blocked,
                                 \X [: $vl2 | $tau1 ::- [PL $phi0 and $phi] \||nf $tau2 ::- $beta] )"""),
      par_ilv_stp_sparam(false_op, taumv, phimv, parse_patexpr("$tau1 and ($tau2 -> [: $vl2 | $beta])"), vl0mv, tau0mv, phi0mv))

  val excnfpar_nfilvl_stp_h = new Tlrule[Tlseq, Tlseq](excnfpar_nfilvl_stp_h0.primr_hash,
    excnfpar_nfilvl_stp_h0.primr_name, anonfunExcnfparNfilvlStpH1 _)

  /**
   * Blocked step of the left program. par_sparam_blockedp tests blck. Inside sparam_seq,
   * sparam_stutter first derives tau3 from tau, and that tau3, not tau, is what par_ilv_stp_sparam
   * then receives with true_op. The result is tau0 conjoined with a \<||nfb term.
   */
  val excnfpar_nfilvl_bstp_h0 = primr_pmlem("vl-nfilvl bstp",
    parse_patexpr("""    [: $vl2 | $tau1 ::- [PL tl-dnf($tau, $blck, \X $phi)] \<||nf $tau2 ::- $beta]
             <-> ex $vl0. $tau0 and [: $vl2 | $tau1 ::- [PL $phi0 and $phi] \<||nfb $tau2 ::- $beta] """),
      sparam_and(
        par_sparam_blockedp(blckmv),
        sparam_seq(
          sparam_stutter(taumv, true_op, tau3mv, true_op),
          par_ilv_stp_sparam(true_op, tau3mv, phimv, parse_patexpr("$tau1 and ($tau2 -> [: $vl2 | $beta])"), vl0mv, tau0mv, phi0mv) ) ))

  val excnfpar_nfilvl_bstp_h = new Tlrule[Tlseq, Tlseq](excnfpar_nfilvl_bstp_h0.primr_hash,
    excnfpar_nfilvl_bstp_h0.primr_name, anonfunExcnfparNfilvlBstpH1 _)

  // \||nf>
  val excnfpar_nfilvr_lem0 = prims_dnf(prims_lem("vl-nfilvr lem",
    parse_patexpr("""   \E ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
            -> (   [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- $alpha1]
                -> [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- $alpha2] )""")))

  val excnfpar_nfilvr_lem = new Strategy[Tlseq, Tlseq](hashval_vl_nfiparr, anonfunExcnfparNfilvrLem1 _)

  val excnfpar_nfilvr_ctxtlem = s_path_prefix(List(3), excnfpar_nfilvr_lem)

  val excnfpar_nfilvr_ctxtprimlem = prims_path_prefix(List(3), excnfpar_nfilvr_lem0)

  /**
   * Second lemma context for \||nf>, with the left program varying. It shares hashval_vl_nfiparr
   * with the first one, and its strategies use prefix 1.
   */
  val excnfpar_nfilvr_lem_20 = prims_dnf(prims_lem("vl-nfilvr lem 2",
    parse_patexpr("""   \E ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
            -> (   [: $vl2 | $tau1 ::- $alpha1 \||nf> $tau2 ::- $beta]
                -> [: $vl2 | $tau1 ::- $alpha2 \||nf> $tau2 ::- $beta] )""")))

  val excnfpar_nfilvr_lem_2 = new Strategy[Tlseq, Tlseq](hashval_vl_nfiparr, anonfunExcnfparNfilvrLem21 _)

  val excnfpar_nfilvr_ctxtlem_2 = s_path_prefix(List(1), excnfpar_nfilvr_lem_2)

  val excnfpar_nfilvr_ctxtprimlem_2 = prims_path_prefix(List(1), excnfpar_nfilvr_lem_20)

  /**
   * Splits a disjunctive right program of \||nf> into two \||nf> terms. The context variant admits
   * it only under path 3.
   */
  val excnfpar_nfilvr_dis0 = primr_mlem("vl-nfilvr dis",
    parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL $phi1 or $phi2]]
            <->    [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL $phi1]]
                or [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL $phi2]]"""))

  val excnfpar_nfilvr_dis = new Tlrule[Tlseq, Tlseq](excnfpar_nfilvr_dis0.primr_hash, excnfpar_nfilvr_dis0.primr_name,
    anonfunExcnfparNfilvrDis1 _)

  val excnfpar_ctxt_nfilvr_dis = r_path_starts_with(excnfpar_nfilvr_dis, 3)

  /**
   * Pulls an existential out of the right program of \||nf>. Here the context handed to
   * sparam_quant is the formula (tau1 -> [: vl2 | beta]) and tau2, not the whole parallel term.
   */
  val excnfpar_nfilvr_ex0 = primr_pmlem("vl-nfilvr ex",
    parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL ex $vl. $phi]]
             <-> ex $vl0. [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL $phi0]]"""),
      sparam_quant(vlmv, phimv, parse_patexpr("($tau1 -> [: $vl2 | $beta]) and $tau2"), vl0mv, phi0mv))

  val excnfpar_nfilvr_ex = new Tlrule[Tlseq, Tlseq](excnfpar_nfilvr_ex0.primr_hash, excnfpar_nfilvr_ex0.primr_name,
    anonfunExcnfparNfilvrEx1 _)

  val excnfpar_nfilvr_false0 = primr_mlem("vl-nfilvr false",
    parse_patexpr("""[: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL false]] <-> false"""))

  val excnfpar_nfilvr_false = new Tlrule[Tlseq, Tlseq](excnfpar_nfilvr_false0.primr_hash,
    excnfpar_nfilvr_false0.primr_name, anonfunExcnfparNfilvrFalse1 _)

  /**
   * Last case of the right program. The term becomes tl-dnf(tau0 and blck0, true, \W true) and [:
   * vl2 | beta]. Unlike the \<||nf version there is no extra "and true" in the first argument.
   */
  val excnfpar_nfilvr_lst_h0 = primr_pmlem("vl-nfilvr lst",
    parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, $blck, last)]]
             <-> tl-dnf($tau0 and $blck0, true, \W true) and [: $vl2 | $beta]"""),
      sparam_and(
        sparam_stp(taumv, blckmv),
        sparam_last(taumv, blckmv, tau0mv, blck0mv) ))

  val excnfpar_nfilvr_lst_h = new Tlrule[Tlseq, Tlseq](excnfpar_nfilvr_lst_h0.primr_hash,
    excnfpar_nfilvr_lst_h0.primr_name, anonfunExcnfparNfilvrLstH1 _)

  /**
   * Unfolds a \W disjunct of the right program into its last case and its \X case, each as its own
   * \||nf> term.
   */
  val excnfpar_nfilvr_wstp_h0 = primr_mlem("vl-nfilvr wstp",
    parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, $blck, \W $phi)]]
            <->    [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, $blck, last)]]
                or [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, $blck, \X $phi)]] """))

  val excnfpar_nfilvr_wstp_h = new Tlrule[Tlseq, Tlseq](excnfpar_nfilvr_wstp_h0.primr_hash,
    excnfpar_nfilvr_wstp_h0.primr_name, anonfunExcnfparNfilvrWstpH1 _)

  /**
   * Splits a \X disjunct of the right program whose blocking condition is literally true into a
   * not blocked copy and a blocked copy.
   */
  val excnfpar_nfilvr_blck_h_10 = primr_mlem("vl-nfilvr blck 1",
    parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, true, \X $phi)]]
            <->    [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, not blocked, \X $phi)]]
                or [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, blocked, \X $phi)]] """))

  val excnfpar_nfilvr_blck_h_1 = new Tlrule[Tlseq, Tlseq](excnfpar_nfilvr_blck_h_10.primr_hash,
    excnfpar_nfilvr_blck_h_10.primr_name, anonfunExcnfparNfilvrBlckH11 _)

  /**
   * Not-blocked step of the right program. The result is ex vl0. tl-dnf(not tau1 and tau0, not
   * blocked, \X ...) around a \||nf term. par_ilv_stp_sparam gets false_op and (tau1 -> [: vl2 |
   * beta]) and tau2 as context.
   */
  val excnfpar_nfilvr_stp_h0 = primr_pmlem("vl-nfilvr stp",
    parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, not blocked, \X $phi)]]
             <-> ex $vl0. tl-dnf(not $tau1 and $tau0, not blocked,
                                 \X [: $vl2 | $tau1 ::- $beta \||nf $tau2 ::- [PL $phi0 and $phi]] )"""),
      par_ilv_stp_sparam(false_op, taumv, phimv, parse_patexpr("($tau1 -> [: $vl2 | $beta]) and $tau2"), vl0mv, tau0mv, phi0mv))

  val excnfpar_nfilvr_stp_h = new Tlrule[Tlseq, Tlseq](excnfpar_nfilvr_stp_h0.primr_hash,
    excnfpar_nfilvr_stp_h0.primr_name, anonfunExcnfparNfilvrStpH1 _)

  /**
   * Blocked step of the right program. This follows the same chain as the \<||nf bstp rule: the
   * blockedp test, then stutter to tau3, then par_ilv_stp_sparam on tau3 with true_op. The result
   * keeps the operator as \||nfb>.
   */
  val excnfpar_nfilvr_bstp_h0 = primr_pmlem("vl-nfilvr bstp",
    parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, $blck, \X $phi)]]
             <-> ex $vl0. $tau0 and [: $vl2 | $tau1 ::- $beta \||nfb> $tau2 ::- [PL $phi0 and $phi]]"""),
      sparam_and(
        par_sparam_blockedp(blckmv),
        sparam_seq(
          sparam_stutter(taumv, true_op, tau3mv, true_op),
          par_ilv_stp_sparam(true_op, tau3mv, phimv, parse_patexpr("($tau1 -> [: $vl2 | $beta]) and $tau2"), vl0mv, tau0mv, phi0mv))))

  val excnfpar_nfilvr_bstp_h = new Tlrule[Tlseq, Tlseq](excnfpar_nfilvr_bstp_h0.primr_hash,
    excnfpar_nfilvr_bstp_h0.primr_name, anonfunExcnfparNfilvrBstpH1 _)

  // \||nf
  val excnfpar_nfilv_lem_10 = prims_lem("vl-nfilv lem 1",
    parse_patexpr("   \\E ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])\n           -> ([: $vl2 | $tau1 ::- $alpha1 \\||nf $tau2 ::- $beta] -> [: $vl2 | $tau1 ::- $alpha2 \\||nf $tau2 ::- $beta])"))

  val excnfpar_nfilv_lem_1 = new Strategy[Tlseq, Tlseq](hashval_vl_nfipar, anonfunExcnfparNfilvLem11 _)

  val excnfpar_nfilv_ctxtlem_1 = s_path_prefix(List(1), excnfpar_nfilv_lem_1)

  val excnfpar_nfilv_ctxtprimlem_1 = prims_path_prefix(List(1), excnfpar_nfilv_lem_10)

  /**
   * Lemma context for \||nf with the right program varying. Its strategies use prefix 3.
   */
  val excnfpar_nfilv_lem_20 = prims_lem("vl-nfilv lem 2",
    parse_patexpr("   \\E ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])\n           -> ([: $vl2 | $tau1 ::- $beta \\||nf $tau2 ::- $alpha1] -> [: $vl2 | $tau1 ::- $beta \\||nf $tau2 ::- $alpha2])"))

  val excnfpar_nfilv_lem_2 = new Strategy[Tlseq, Tlseq](hashval_vl_nfipar, anonfunExcnfparNfilvLem21 _)

  val excnfpar_nfilv_ctxtlem_2 = s_path_prefix(List(3), excnfpar_nfilv_lem_2)

  val excnfpar_nfilv_ctxtprimlem_2 = prims_path_prefix(List(3), excnfpar_nfilv_lem_20)

  /**
   * Label lemma. If \G (Phi2 -> Phi1) holds, the left label Phi1 may be replaced by Phi2. The
   * context variants use prefix 0, the position of the left label.
   */
  val excnfpar_nfilv_lem_lbl10 = prims_lem("vl-nfilv lem lbl1",
    parse_patexpr("   \\G ($Phi2 -> $Phi1)\n           -> ([: $vl2 | $Phi1 ::- $alpha \\||nf $tau2 ::- $beta] -> [: $vl2 | $Phi2 ::- $alpha \\||nf $tau2 ::- $beta])"))

  val excnfpar_nfilv_lem_lbl1 = new Strategy[Tlseq, Tlseq](hashval_vl_nfipar, anonfunExcnfparNfilvLemLbl11 _)

  val excnfpar_nfilv_ctxtlem_lbl1 = s_path_prefix(List(0), excnfpar_nfilv_lem_lbl1)

  val excnfpar_nfilv_ctxtprimlem_lbl1 = prims_path_prefix(List(0), excnfpar_nfilv_lem_lbl10)

  /**
   * Label lemma for the right label, with prefix 2.
   */
  val excnfpar_nfilv_lem_lbl20 = prims_lem("vl-nfilv lem lbl2",
    parse_patexpr("   \\G ($Phi2 -> $Phi1)\n           -> ([: $vl2 | $tau1 ::- $alpha \\||nf $Phi1 ::- $beta] -> [: $vl2 | $tau1 ::- $alpha \\||nf $Phi2 ::- $beta])"))

  val excnfpar_nfilv_lem_lbl2 = new Strategy[Tlseq, Tlseq](hashval_vl_nfipar, anonfunExcnfparNfilvLemLbl21 _)

  val excnfpar_nfilv_ctxtlem_lbl2 = s_path_prefix(List(2), excnfpar_nfilv_lem_lbl2)

  val excnfpar_nfilv_ctxtprimlem_lbl2 = prims_path_prefix(List(2), excnfpar_nfilv_lem_lbl20)

  /**
   * Splits \||nf into the disjunction of \<||nf and \||nf> on the same operands.
   * excnfpar_nfilv_weak_left and excnfpar_nfilv_weak_right are built on this rule.
   */
  val excnfpar_nfilv0 = primr_mlem("vl-nfilv",
    parse_patexpr("""    [: $vl2 | $tau1 ::- $alpha \||nf $tau2 ::- $beta]
            <->    [: $vl2 | $tau1 ::- $alpha \<||nf $tau2 ::- $beta]
                or [: $vl2 | $tau1 ::- $alpha \||nf> $tau2 ::- $beta]"""))

  val excnfpar_nfilv = new Tlrule[Tlseq, Tlseq](excnfpar_nfilv0.primr_hash, excnfpar_nfilv0.primr_name,
    anonfunExcnfparNfilv1 _)

  /**
   * Liveness split for the left program. sparam_marker binds vl and tau from the matched \||nf
   * term, and sparam_quantify_freeflex binds vl1 from [: vl2 | alpha]. The second disjunct runs
   * beta and requires \G (not last and not blocked) together with \E ex vl1 over alpha.
   */
  val excnfpar_nfilv_live_10 = primr_pmlem("vl-nfilv live 1",
    parse_patexpr("    [: $vl2 | $tau1 ::- $alpha \\||nf $tau2 ::- $beta]\n             <-> (ex $vl. \\F $tau and [: $vl2 | $tau \u2228 $tau1 ::- $alpha \\||nf $tau2 ::- $beta])\n                 or [: $vl2 | $beta ] and \\G (not last and not blocked) and \\E ex $vl1. [: $vl2 | $alpha]"),
      sparam_and(
        sparam_marker(parse_patexpr("[: $vl2 | $tau1 ::- $alpha \\||nf $tau2 ::- $beta]"), vlmv, taumv) ,
        sparam_quantify_freeflex(parse_patexpr("[: $vl2 | $alpha]"), vl1mv) ))

  val excnfpar_nfilv_live_1 = new Tlrule[Tlseq, Tlseq](excnfpar_nfilv_live_10.primr_hash,
    excnfpar_nfilv_live_10.primr_name, anonfunExcnfparNfilvLive11 _)

  /**
   * Mirror of live 1. Here tau is disjoined into the right label, and the fallback disjunct runs
   * alpha while quantifying over beta.
   */
  val excnfpar_nfilv_live_20 = primr_pmlem("vl-nfilv live 2",
    parse_patexpr("    [: $vl2 | $tau1 ::- $alpha \\||nf $tau2 ::- $beta]\n             <-> (ex $vl. \\F $tau and [: $vl2 |  $tau1 ::- $alpha \\||nf $tau \u2228 $tau2 ::- $beta])\n                  or [: $vl2 | $alpha] and \\G (not last and not blocked) and \\E ex $vl1. [: $vl2 | $beta]"),
      sparam_and(
        sparam_marker(parse_patexpr("[: $vl2 | $tau1 ::- $alpha \\||nf $tau2 ::- $beta]"), vlmv, taumv) ,
        sparam_quantify_freeflex(parse_patexpr("[: $vl2 | $beta]"), vl1mv) ))

  val excnfpar_nfilv_live_2 = new Tlrule[Tlseq, Tlseq](excnfpar_nfilv_live_20.primr_hash,
    excnfpar_nfilv_live_20.primr_name, anonfunExcnfparNfilvLive21 _)

  /**
   * Eventuality split for the left program [PL chi]. sparam_nonblocking must accept the chi
   * program. sparam_nfilv_ev then picks the eventuality conjunct of chi, and param_nfilv_ev_app
   * builds the counter formulas tau3, tau and tau0 with a fresh counter in vl.
   */
  val excnfpar_nfilv_ev_10 = primr_pmlem("vl-nfilv ev 1",
      parse_patexpr("""    [: $vl2 | $tau1 ::- [PL $chi] \||nf $tau2 ::- $beta]
             <-> ex $vl.     (\G $tau3)
                          and [: $vl2 |     $tau1 ::-  [PL ($tau until $phi) and $psi]
                                        \||nf $tau2 ::- [PL \G $tau0 and [: $vl2 | $beta]]]"""),
        sparam_and(sparam_nonblocking(parse_patprog("[PL $chi]")), sparam_nfilv_ev(chimv, vlmv, tau3mv, taumv, tau0mv, phimv, psimv)))

  val excnfpar_nfilv_ev_1 = new Tlrule[Tlseq, Tlseq](excnfpar_nfilv_ev_10.primr_hash, excnfpar_nfilv_ev_10.primr_name,
    anonfunExcnfparNfilvEv11 _)

  /**
   * Same eventuality split with [PL chi] as the right program. It uses the same nonblocking test
   * and the same parameter function.
   */
  val excnfpar_nfilv_ev_20 = primr_pmlem("vl-nfilv ev 2",
      parse_patexpr("""    [: $vl2 | $tau2 ::- $beta \||nf $tau1 ::- [PL $chi]]
             <-> ex $vl.     (\G $tau3)
                          and [: $vl2 |     $tau2 ::- [PL \G $tau0 and [: $vl2 | $beta]]
                                        \||nf $tau1 ::-  [PL ($tau until $phi) and $psi]]"""),
        sparam_and(sparam_nonblocking(parse_patprog("[PL $chi]")), sparam_nfilv_ev(chimv, vlmv, tau3mv, taumv, tau0mv, phimv, psimv)))

  val excnfpar_nfilv_ev_2 = new Tlrule[Tlseq, Tlseq](excnfpar_nfilv_ev_20.primr_hash, excnfpar_nfilv_ev_20.primr_name,
    anonfunExcnfparNfilvEv21 _)

  /**
   * Same left-hand side and result shape as vl-nfilv ev 1, but the counter formulas come from
   * sparam_nfilv_newev, and no nonblocking test is applied.
   */
  val excnfpar_nfilv_newev_10 = primr_pmlem("nfilv ev 1",
      parse_patexpr("""    [: $vl2 | $tau1 ::- [PL $chi] \||nf $tau2 ::- $beta]
             <-> ex $vl.     (\G $tau3)
                          and [: $vl2 |     $tau1 ::-  [PL ($tau until $phi) and $psi]
                                        \||nf $tau2 ::- [PL \G $tau0 and [: $vl2 | $beta]]]"""),
        sparam_nfilv_newev(chimv, vlmv, tau3mv, taumv, tau0mv, phimv, psimv))

  val excnfpar_nfilv_newev_1 = new Tlrule[Tlseq, Tlseq](excnfpar_nfilv_newev_10.primr_hash,
    excnfpar_nfilv_newev_10.primr_name, anonfunExcnfparNfilvNewev11 _)

  /**
   * Right-program version of the newev rule, also without the nonblocking test.
   */
  val excnfpar_nfilv_newev_20 = primr_pmlem("nfilv ev 2",
      parse_patexpr("""    [: $vl2 | $tau2 ::- $beta \||nf $tau1 ::- [PL $chi]]
             <-> ex $vl.     (\G $tau3)
                          and [: $vl2 |     $tau2 ::- [PL \G $tau0 and [: $vl2 | $beta]]
                                        \||nf $tau1 ::-  [PL ($tau until $phi) and $psi]]"""),
        sparam_nfilv_newev(chimv, vlmv, tau3mv, taumv, tau0mv, phimv, psimv))

  val excnfpar_nfilv_newev_2 = new Tlrule[Tlseq, Tlseq](excnfpar_nfilv_newev_20.primr_hash,
    excnfpar_nfilv_newev_20.primr_name, anonfunExcnfparNfilvNewev21 _)

  /**
   * A \||nf term with [PL false] as its left program rewrites to false.
   */
  val excnfpar_nfilv_false_10 = primr_mlem("vl-nfilv false 1",
    parse_patexpr("""[: $vl2 | $tau1 ::- [PL false] \||nf $tau2 ::- $beta] <-> false"""))

  val excnfpar_nfilv_false_1 = new Tlrule[Tlseq, Tlseq](excnfpar_nfilv_false_10.primr_hash,
    excnfpar_nfilv_false_10.primr_name, anonfunExcnfparNfilvFalse11 _)

  /**
   * A \||nf term with [PL false] as its right program rewrites to false.
   */
  val excnfpar_nfilv_false_20 = primr_mlem("vl-nfilv false 2",
    parse_patexpr("""[: $vl2 | $tau1 ::- $alpha \||nf $tau2 ::- [PL false]] <-> false"""))

  val excnfpar_nfilv_false_2 = new Tlrule[Tlseq, Tlseq](excnfpar_nfilv_false_20.primr_hash,
    excnfpar_nfilv_false_20.primr_name, anonfunExcnfparNfilvFalse21 _)

  /**
   * Two [PL true] programs in \||nf rewrite to true. The pattern has no labels, so it matches only
   * terms written without them.
   */
  val excnfpar_nfilv_true0 = primr_mlem("vl-nfilv true",
    parse_patexpr("""[: $vl2 | [PL true] \||nf [PL true]] <-> true"""))

  val excnfpar_nfilv_true = new Tlrule[Tlseq, Tlseq](excnfpar_nfilv_true0.primr_hash, excnfpar_nfilv_true0.primr_name,
    anonfunExcnfparNfilvTrue1 _)

  /**
   * Collapses a nested \||nf whose first two operands are [PL true] with false labels, leaving a
   * single [PL true] \||nf beta.
   */
  val excnfpar_nfilv_true_20 = primr_mlem("vl-nfilv true 2",
    parse_patexpr("""    [: $vl2 | false ::- [PL true] \||nf false ::- false ::- [PL true] \||nf false ::- $beta]
            <-> [: $vl2 | false ::- [PL true] \||nf false ::- $beta]"""))

  val excnfpar_nfilv_true_2 = new Tlrule[Tlseq, Tlseq](excnfpar_nfilv_true_20.primr_hash,
    excnfpar_nfilv_true_20.primr_name, anonfunExcnfparNfilvTrue21 _)

  /**
   * Commutes [PL true] to the left operand. The mksparam_tst check on alpha refuses the case where
   * alpha is itself an expression program with a true formula, where the swap would change
   * nothing.
   */
  val excnfpar_nfilv_true_com0 = primr_pmlem("vl-nfilv true com",
    parse_patexpr("[: $vl2 | false ::- $alpha \\||nf false ::- [PL true]] <-> [: $vl2 | false ::- [PL true] \\||nf false ::- $alpha]"),
      mksparam_tst(alphamv, anonfunExcnfparNfilvTrueCom01 _))

  val excnfpar_nfilv_true_com = new Tlrule[Tlseq, Tlseq](excnfpar_nfilv_true_com0.primr_hash,
    excnfpar_nfilv_true_com0.primr_name, anonfunExcnfparNfilvTrueCom1 _)

  /**
   * When the left program is [PL last], the term reduces to the right program beta running alone
   * under vl2.
   */
  val excnfpar_nfilv_last_10 = primr_mlem("vl-nfilv last 1",
    parse_patexpr("""[: $vl2 | $tau1 ::- [PL last] \||nf $tau2 ::- $beta] <-> [: $vl2 | $beta]"""))

  val excnfpar_nfilv_last_1 = new Tlrule[Tlseq, Tlseq](excnfpar_nfilv_last_10.primr_hash,
    excnfpar_nfilv_last_10.primr_name, anonfunExcnfparNfilvLast11 _)

  /**
   * When the right program is [PL last], the term reduces to the left program running alone.
   */
  val excnfpar_nfilv_last_20 = primr_mlem("vl-nfilv last 2",
    parse_patexpr("""[: $vl2 | $tau2 ::- $beta \||nf $tau1 ::- [PL last]] <-> [: $vl2 | $beta]"""))

  val excnfpar_nfilv_last_2 = new Tlrule[Tlseq, Tlseq](excnfpar_nfilv_last_20.primr_hash,
    excnfpar_nfilv_last_20.primr_name, anonfunExcnfparNfilvLast21 _)

  /**
   * Pulls an existential out of the left program of \||nf, using tau1 and (tau2 -> [: vl2 | beta])
   * as context for sparam_quant.
   */
  val excnfpar_nfilv_ex_10 = primr_pmlem("vl-nfilv ex 1",
    parse_patexpr("""    [: $vl2 | $tau1 ::- [PL ex $vl. $phi] \||nf $tau2 ::- $beta]
             <-> ex $vl0. [: $vl2 | $tau1 ::- [PL $phi0] \||nf $tau2 ::- $beta]"""),
      sparam_quant(vlmv, phimv, parse_patexpr("""$tau1 and ($tau2 -> [: $vl2 | $beta])"""), vl0mv, phi0mv))

  val excnfpar_nfilv_ex_1 = new Tlrule[Tlseq, Tlseq](excnfpar_nfilv_ex_10.primr_hash, excnfpar_nfilv_ex_10.primr_name,
    anonfunExcnfparNfilvEx11 _)

  /**
   * Pulls an existential out of the right program of \||nf, using (tau2 -> [: vl2 | beta]) and
   * tau1 as context.
   */
  val excnfpar_nfilv_ex_20 = primr_pmlem("vl-nfilv ex 2",
    parse_patexpr("""    [: $vl2 | $tau2 ::- $beta \||nf $tau1 ::- [PL ex $vl. $phi]]
             <-> ex $vl0. [: $vl2 | $tau2 ::- $beta \||nf $tau1 ::- [PL $phi0]]"""),
      sparam_quant(vlmv, phimv, parse_patexpr("""($tau2 -> [: $vl2 | $beta]) and $tau1"""), vl0mv, phi0mv))

  val excnfpar_nfilv_ex_2 = new Tlrule[Tlseq, Tlseq](excnfpar_nfilv_ex_20.primr_hash, excnfpar_nfilv_ex_20.primr_name,
    anonfunExcnfparNfilvEx21 _)

  /**
   * Splits a disjunctive left program of \||nf into two \||nf terms. The context variant admits it
   * under path 1.
   */
  val excnfpar_nfilv_dis_10 = primr_mlem("vl-nfilv dis 1",
    parse_patexpr("""    [: $vl2 | $tau1 ::- [PL $Phi1 or $Phi2] \||nf $tau2 ::- $beta]
            <->    [: $vl2 | $tau1 ::- [PL $Phi1] \||nf $tau2 ::- $beta]
                or [: $vl2 | $tau1 ::- [PL $Phi2] \||nf $tau2 ::- $beta] """))

  val excnfpar_nfilv_dis_1 = new Tlrule[Tlseq, Tlseq](excnfpar_nfilv_dis_10.primr_hash, excnfpar_nfilv_dis_10.primr_name,
    anonfunExcnfparNfilvDis11 _)

  val excnfpar_ctxt_nfilv_dis_1 = r_path_starts_with(excnfpar_nfilv_dis_1, 1)

  /**
   * Splits a disjunctive right program of \||nf into two \||nf terms. The context variant admits
   * it under path 3.
   */
  val excnfpar_nfilv_dis_20 = primr_mlem("vl-nfilv dis 2",
    parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \||nf $tau2 ::- [PL $Phi1 or $Phi2]]
            <->    [: $vl2 | $tau1 ::- $beta \||nf $tau2 ::- [PL $Phi1]]
                or [: $vl2 | $tau1 ::- $beta \||nf $tau2 ::- [PL $Phi2]] """))

  val excnfpar_nfilv_dis_2 = new Tlrule[Tlseq, Tlseq](excnfpar_nfilv_dis_20.primr_hash, excnfpar_nfilv_dis_20.primr_name,
    anonfunExcnfparNfilvDis21 _)

  val excnfpar_ctxt_nfilv_dis_2 = r_path_starts_with(excnfpar_nfilv_dis_2, 3)

  // not $phi -> ([: $vl2 | { await $phi; $alpha } \||nf $beta] <->
  //              [: $vl2 | { await $phi; $alpha } \||nf> $beta])
  val excnfpar_nfilv_blck_10 = PropSimp.prop_primmlem_pre("vl-nfilv blck 1",
    parse_patexpr("not $phi -> (    [: $vl2 | { await $phi; $alpha } \\||nf $beta]\n                                <-> [: $vl2 | { await $phi; $alpha } \\||nf> $beta] )"))

  val excnfpar_nfilv_blck_1 = new Tlrule[Tlseq, Tlseq](excnfpar_nfilv_blck_10.primr_hash,
    excnfpar_nfilv_blck_10.primr_name, anonfunExcnfparNfilvBlck11 _)

  // not $phi -> ([: $vl2 | $beta \||nf { await $phi; $alpha }] <->
  //              [: $vl2 | $beta \<||nf { await $phi; $alpha }])
  val excnfpar_nfilv_blck_20 = PropSimp.prop_primmlem_pre("vl-nfilv blck 2",
    parse_patexpr("not $phi -> (    [: $vl2 | $beta \\||nf { await $phi; $alpha }]\n                                <-> [: $vl2 | $beta \\<||nf { await $phi; $alpha }] )"))

  val excnfpar_nfilv_blck_2 = new Tlrule[Tlseq, Tlseq](excnfpar_nfilv_blck_20.primr_hash,
    excnfpar_nfilv_blck_20.primr_name, anonfunExcnfparNfilvBlck21 _)

  // (nfilv.com)
  val excnfpar_nfilv_com0 = primr_mlem("vl-nfilv com",
    parse_patexpr("""    [: $vl2 | $alpha1 \||nf $alpha2]
            <-> [: $vl2 | $alpha2 \||nf $alpha1]"""))

  val excnfpar_nfilv_com = new Tlrule[Tlseq, Tlseq](excnfpar_nfilv_com0.primr_hash, excnfpar_nfilv_com0.primr_name,
    anonfunExcnfparNfilvCom1 _)

  // (nfilv.ass)
  val excnfpar_nfilv_ass_10 = primr_mlem("vl-nfilv ass 1",
    parse_patexpr("""    [: $vl2 | { $alpha1 \|| $alpha2 } \|| $alpha3]
            <-> [: $vl2 | $alpha1 \|| { $alpha2 \|| $alpha3 }]"""))

  val excnfpar_nfilv_ass_1 = new Tlrule[Tlseq, Tlseq](excnfpar_nfilv_ass_10.primr_hash, excnfpar_nfilv_ass_10.primr_name,
    anonfunExcnfparNfilvAss11 _)

  val excnfpar_nfilv_ass_20 = primr_mlem("vl-nfilv ass 2",
    parse_patexpr("""    [: $vl2 | $alpha1 \|| { $alpha2 \|| $alpha3 }]
            <-> [: $vl2 | { $alpha1 \|| $alpha2 } \|| $alpha3]"""))

  val excnfpar_nfilv_ass_2 = new Tlrule[Tlseq, Tlseq](excnfpar_nfilv_ass_20.primr_hash, excnfpar_nfilv_ass_20.primr_name,
    anonfunExcnfparNfilvAss21 _)

  /**
   * Offers both directions as one rule via r_or2, combining the two reassociations.
   */
  val excnfpar_nfilv_ass = r_or2(excnfpar_nfilv_ass_1, excnfpar_nfilv_ass_2)

	/**
	 * Runs the vl-nfilv split and post-processes it with Prop.prop_weaken_dis_false_2, inside
	 * r_strengthenp, under the name "weak nfilv left". The right variant below differs only in
	 * using prop_weaken_dis_false_1.
	 */
	val excnfpar_nfilv_weak_left = r_set_name("weak nfilv left",
		r_strengthenp(r_post2(excnfpar_nfilv, Prop.prop_weaken_dis_false_2)))

	val excnfpar_nfilv_weak_right = r_set_name("weak nfilv right",
		r_strengthenp(r_post2(excnfpar_nfilv, Prop.prop_weaken_dis_false_1)))

	/**
	 * Rewrites alpha \||nf beta to a single program alpha0. mksparam_app computes alpha0 by
	 * applying anonfunExcnfparNfilvWeak01 to the matched program, which opens a dialog. The whole
	 * primitive is wrapped in primr_strengthenp.
	 */
	val excnfpar_nfilv_weak0 = primr_strengthenp(primr_pmlem("weak nfilv",
		parse_patexpr("[: $vl2 | $alpha \\||nf $beta] <-> [: $vl2 | $alpha0]"),
		mksparam_app(parse_patprog("$alpha \\||nf $beta"), alpha0mv, anonfunExcnfparNfilvWeak01 _)))

	val excnfpar_nfilv_weak = new Tlrule[Tlseq, Tlseq](excnfpar_nfilv_weak0.primr_hash, excnfpar_nfilv_weak0.primr_name,
		anonfunExcnfparNfilvWeak1 _)

	/**
	 * Offers live 1 or live 2 as one named rule.
	 */
	val excnfpar_nfilv_extract_live = r_set_name("vl-nfilv extract live",
		r_or2(excnfpar_nfilv_live_1, excnfpar_nfilv_live_2))

	/**
	 * Context version: live 1 is admitted only at path exactly [1] and live 2 only at [3].
	 * r_path_equal is used here, not a prefix test.
	 */
	val excnfpar_nfilv_extract_live_ctxt = r_set_name("vl-nfilv extract live ctxt",
		r_or2(r_path_equal(List(1), excnfpar_nfilv_live_1),
					r_path_equal(List(3), excnfpar_nfilv_live_2)))

	/**
	 * The three weak-execution rules: the left and right weakenings of the split, and the
	 * interactive single-process choice.
	 */
	val excnfpar_weak_execution = List(excnfpar_nfilv_weak_left,
		excnfpar_nfilv_weak_right,
		excnfpar_nfilv_weak)

	/**
	 * Each of the ten lemma strategies is paired with its hash through s_to_hs. Entry i here and
	 * entry i of excnfpar_lem_funs name the same lemma, so both lists must be kept in the same
	 * order.
	 */
	val excnfpar_lems = List(
		s_to_hs(hashval_vl_nfipar, excnfpar_nfilv_lem_1),
		s_to_hs(hashval_vl_nfipar, excnfpar_nfilv_lem_2),
		s_to_hs(hashval_vl_nfipar, excnfpar_nfilv_lem_lbl1),
		s_to_hs(hashval_vl_nfipar, excnfpar_nfilv_lem_lbl2),
		s_to_hs(hashval_vl_nfiparl, excnfpar_nfilvl_lem),
		s_to_hs(hashval_vl_nfiparl, excnfpar_nfilvl_lem_2),
		s_to_hs(hashval_vl_nfiparlb, excnfpar_nfilvlb_lem),
		s_to_hs(hashval_vl_nfiparr, excnfpar_nfilvr_lem),
		s_to_hs(hashval_vl_nfiparr, excnfpar_nfilvr_lem_2),
		s_to_hs(hashval_vl_nfiparrb, excnfpar_nfilvrb_lem))

	/**
	 * Function forms of excnfpar_lems, in the same order and with the same hashes. Each entry maps
	 * a state transformer to its lowered-and-lifted version.
	 */
	val excnfpar_lem_funs = List(
		(hashval_vl_nfipar, anonfunExcnfparLemFuns1 _),
		(hashval_vl_nfipar, anonfunExcnfparLemFuns2 _),
		(hashval_vl_nfipar, anonfunExcnfparLemFuns3 _),
		(hashval_vl_nfipar, anonfunExcnfparLemFuns4 _),
		(hashval_vl_nfiparl, anonfunExcnfparLemFuns5 _),
		(hashval_vl_nfiparl, anonfunExcnfparLemFuns6 _),
		(hashval_vl_nfiparlb, anonfunExcnfparLemFuns7 _),
		(hashval_vl_nfiparr, anonfunExcnfparLemFuns8 _),
		(hashval_vl_nfiparr, anonfunExcnfparLemFuns9 _),
		(hashval_vl_nfiparrb, anonfunExcnfparLemFuns10 _))

	/**
	 * Subset of excnfpar_lems with only the four one-sided lemmas (nfilvl, nfilvlb, nfilvr,
	 * nfilvrb), each taken in its first form.
	 */
	val excnfpar_first_lems =  List(
		s_to_hs(hashval_vl_nfiparl, excnfpar_nfilvl_lem),
		s_to_hs(hashval_vl_nfiparlb, excnfpar_nfilvlb_lem),
		s_to_hs(hashval_vl_nfiparr, excnfpar_nfilvr_lem),
		s_to_hs(hashval_vl_nfiparrb, excnfpar_nfilvrb_lem))

	/**
	 * Function forms matching excnfpar_first_lems entry by entry.
	 */
	val excnfpar_first_lem_funs = List(
		(hashval_vl_nfiparl, anonfunExcnfparFirstLemFuns1 _),
		(hashval_vl_nfiparlb, anonfunExcnfparFirstLemFuns2 _),
		(hashval_vl_nfiparr, anonfunExcnfparFirstLemFuns3 _),
		(hashval_vl_nfiparrb, anonfunExcnfparFirstLemFuns4 _))

	/**
	 * Path-prefixed lemma strategies, in the same ten-entry order as excnfpar_lems.
	 */
	val excnfpar_ctxtlems = List(
		s_to_hs(hashval_vl_nfipar, excnfpar_nfilv_ctxtlem_1),
		s_to_hs(hashval_vl_nfipar, excnfpar_nfilv_ctxtlem_2),
		s_to_hs(hashval_vl_nfipar, excnfpar_nfilv_ctxtlem_lbl1),
		s_to_hs(hashval_vl_nfipar, excnfpar_nfilv_ctxtlem_lbl2),
		s_to_hs(hashval_vl_nfiparl, excnfpar_nfilvl_ctxtlem),
		s_to_hs(hashval_vl_nfiparl, excnfpar_nfilvl_ctxtlem_2),
		s_to_hs(hashval_vl_nfiparlb, excnfpar_nfilvlb_ctxtlem),
		s_to_hs(hashval_vl_nfiparr, excnfpar_nfilvr_ctxtlem),
		s_to_hs(hashval_vl_nfiparr, excnfpar_nfilvr_ctxtlem_2),
		s_to_hs(hashval_vl_nfiparrb, excnfpar_nfilvrb_ctxtlem))

	/**
	 * Function forms of excnfpar_ctxtlems, in matching order.
	 */
	val excnfpar_ctxtlem_funs = List(
		(hashval_vl_nfipar, anonfunExcnfparCtxtlemFuns1 _),
		(hashval_vl_nfipar, anonfunExcnfparCtxtlemFuns2 _),
		(hashval_vl_nfipar, anonfunExcnfparCtxtlemFuns3 _),
		(hashval_vl_nfipar, anonfunExcnfparCtxtlemFuns4 _),
	  (hashval_vl_nfiparl, anonfunExcnfparCtxtlemFuns5 _),
    (hashval_vl_nfiparl, anonfunExcnfparCtxtlemFuns6 _),
    (hashval_vl_nfiparlb, anonfunExcnfparCtxtlemFuns7 _),
    (hashval_vl_nfiparr, anonfunExcnfparCtxtlemFuns8 _),
    (hashval_vl_nfiparr, anonfunExcnfparCtxtlemFuns9 _),
    (hashval_vl_nfiparrb, anonfunExcnfparCtxtlemFuns10 _))

	/**
	 * Path-prefixed versions of the four one-sided first lemmas.
	 */
	val excnfpar_first_ctxtlems = List(
		s_to_hs(hashval_vl_nfiparl, excnfpar_nfilvl_ctxtlem),
		s_to_hs(hashval_vl_nfiparlb, excnfpar_nfilvlb_ctxtlem),
		s_to_hs(hashval_vl_nfiparr, excnfpar_nfilvr_ctxtlem),
		s_to_hs(hashval_vl_nfiparrb, excnfpar_nfilvrb_ctxtlem))

	/**
	 * Function forms matching excnfpar_first_ctxtlems entry by entry.
	 */
	val excnfpar_first_ctxtlem_funs = List(
		(hashval_vl_nfiparl, anonfunExcnfparFirstCtxtlemFuns1 _),
		(hashval_vl_nfiparlb, anonfunExcnfparFirstCtxtlemFuns2 _),
		(hashval_vl_nfiparr, anonfunExcnfparFirstCtxtlemFuns3 _),
		(hashval_vl_nfiparrb, anonfunExcnfparFirstCtxtlemFuns4 _))

	/**
	 * The six disjunction splits, each registered with r_to_nhr under its hash and its lemma name.
	 * The names repeat the strings given to primr_mlem.
	 */
	val excnfpar_splits = List(
		r_to_nhr(hashval_vl_nfipar, "vl-nfilv dis 1", excnfpar_nfilv_dis_1),
		r_to_nhr(hashval_vl_nfipar, "vl-nfilv dis 2", excnfpar_nfilv_dis_2),
		r_to_nhr(hashval_vl_nfiparl, "vl-nfilvl dis", excnfpar_nfilvl_dis),
		r_to_nhr(hashval_vl_nfiparlb, "vl-nfilvlb dis", excnfpar_nfilvlb_dis),
		r_to_nhr(hashval_vl_nfiparr, "vl-nfilvr dis", excnfpar_nfilvr_dis),
		r_to_nhr(hashval_vl_nfiparrb, "vl-nfilvrb dis", excnfpar_nfilvrb_dis))

	/**
	 * Function forms of excnfpar_splits in the same six-entry order.
	 */
	val excnfpar_split_funs = List(
		(hashval_vl_nfipar, anonfunExcnfparSplitFuns1 _),
		(hashval_vl_nfipar, anonfunExcnfparSplitFuns2 _),
		(hashval_vl_nfiparl, anonfunExcnfparSplitFuns3 _),
		(hashval_vl_nfiparlb, anonfunExcnfparSplitFuns4 _),
		(hashval_vl_nfiparr, anonfunExcnfparSplitFuns5 _),
		(hashval_vl_nfiparrb, anonfunExcnfparSplitFuns6 _))

	/**
	 * Path-restricted versions of the six splits, under the same names and hashes as
	 * excnfpar_splits.
	 */
	val excnfpar_context_splits = List(
		r_to_nhr(hashval_vl_nfipar, "vl-nfilv dis 1", excnfpar_ctxt_nfilv_dis_1),
		r_to_nhr(hashval_vl_nfipar, "vl-nfilv dis 2", excnfpar_ctxt_nfilv_dis_2),
		r_to_nhr(hashval_vl_nfiparl, "vl-nfilvl dis", excnfpar_ctxt_nfilvl_dis),
		r_to_nhr(hashval_vl_nfiparlb, "vl-nfilvlb dis", excnfpar_ctxt_nfilvlb_dis),
		r_to_nhr(hashval_vl_nfiparr, "vl-nfilvr dis", excnfpar_ctxt_nfilvr_dis),
		r_to_nhr(hashval_vl_nfiparrb, "vl-nfilvrb dis", excnfpar_ctxt_nfilvrb_dis))

	/**
	 * Function forms of excnfpar_context_splits, in matching order.
	 */
	val excnfpar_context_split_funs = List(
		(hashval_vl_nfipar, anonfunExcnfparContextSplitFuns1 _),
		(hashval_vl_nfipar, anonfunExcnfparContextSplitFuns2 _),
		(hashval_vl_nfiparl, anonfunExcnfparContextSplitFuns3 _),
		(hashval_vl_nfiparlb, anonfunExcnfparContextSplitFuns4 _),
		(hashval_vl_nfiparr, anonfunExcnfparContextSplitFuns5 _),
		(hashval_vl_nfiparrb, anonfunExcnfparContextSplitFuns6 _))

	/**
	 * These four lists are empty, so anything iterating them adds no rules for this group.
	 */
	val excnfpar_extract_lives: List[Tlrule[Tlseq, Tlseq]] = Nil

	val excnfpar_extract_lives_ctxt: List[Tlrule[Tlseq, Tlseq]] = Nil

	val excnfpar_extract_safes: List[Tlrule[Tlseq, Tlseq]] = Nil

	val excnfpar_extract_safes_ctxt: List[Tlrule[Tlseq, Tlseq]] = Nil

  // The strategy's rule transformer. It returns an unnamed rule under hashval_vl_nfiparlb whose
  // option function is anonfunExcnfparNfilvlbLem2 with the inner rule bound.
  def anonfunExcnfparNfilvlbLem1(rule : Tlrule[Tlseq, Tlseq]) =
    Genrule.r_make("", (state : Tlstate[Tlseq]) => anonfunExcnfparNfilvlbLem2(rule, state), hashval_vl_nfiparlb)

  /* applies the rule to the lowered state; each result is lifted back with the match table */
  def anonfunExcnfparNfilvlbLem2(rule : Tlrule[Tlseq, Tlseq], state : Tlstate[Tlseq]) = {
    // prims_downfun yields the lowered state and the match table mt. mt must be carried to
    // prims_upfun, because the lift rebuilds the outer term from it.
    val (downstate, mt) = excnfpar_nfilvlb_lem0.prims_downfun(state)
    val opts = rule.r_func(downstate)
    // With no options from the inner rule, the lemma has nothing to offer, and the method stops
    // through fail instead of returning an empty list.
    if (opts.isEmpty)
      fail
    opts.map(opt => anonfunExcnfparNfilvlbLem3(mt, state, opt))
  }

  // Keeps the inner option's name and wraps the lift in a new thunk. The inner rule's work and the
  // lift both wait until a caller forces this choice.
  def anonfunExcnfparNfilvlbLem3(mt : Param.MT, state : Tlstate[Tlseq], opt : (String, () => Tlstate[Tlseq])) =
    (opt._1, () => anonfunExcnfparNfilvlbLem4(mt, state, opt))

  def anonfunExcnfparNfilvlbLem4(mt : Param.MT, state : Tlstate[Tlseq], opt : (String, () => Tlstate[Tlseq])) = {
    // Forcing the inner thunk runs the inner rule on the lowered state. Its result is then lifted
    // against the original state and mt.
    val rulestate = opt._2()
    excnfpar_nfilvlb_lem0.prims_upfun(state, mt, rulestate)
  }

  /* the primitive rule is offered as the only option; its argument is computed by the test function */
  def anonfunExcnfparNfilvlbDis1(state : Tlstate[Tlseq]) = {
    // The test runs as soon as options are requested. rulearg is computed once and captured by the
    // thunk, which then only calls primr_appfunc.
    val rulearg = excnfpar_nfilvlb_dis0.primr_testfunc(state)
    List((excnfpar_nfilvlb_dis0.primr_name, () => anonfunExcnfparNfilvlbDis2(rulearg, state)))
  }
  def anonfunExcnfparNfilvlbDis2(rulearg : Param.LTLMT, state : Tlstate[Tlseq]) =
    excnfpar_nfilvlb_dis0.primr_appfunc(state, rulearg)

  // Same single-option pattern as the dis wrapper above, for the ex primitive.
  def anonfunExcnfparNfilvlbEx1(state : Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvlb_ex0.primr_testfunc(state)
    List((excnfpar_nfilvlb_ex0.primr_name, () => anonfunExcnfparNfilvlbEx2(rulearg, state)))
  }
  def anonfunExcnfparNfilvlbEx2(rulearg : Param.LTLMT, state : Tlstate[Tlseq]) =
    excnfpar_nfilvlb_ex0.primr_appfunc(state, rulearg)

  // Single option for the false rule, with the test computed eagerly.
  def anonfunExcnfparNfilvlbFalse1(state : Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvlb_false0.primr_testfunc(state)
    List((excnfpar_nfilvlb_false0.primr_name, () => anonfunExcnfparNfilvlbFalse2(rulearg, state)))
  }
  def anonfunExcnfparNfilvlbFalse2(rulearg : Param.LTLMT, state : Tlstate[Tlseq]) =
    excnfpar_nfilvlb_false0.primr_appfunc(state, rulearg)

  // Single option for the last-case rule.
  def anonfunExcnfparNfilvlbLstH1(state : Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvlb_lst_h0.primr_testfunc(state)
    List((excnfpar_nfilvlb_lst_h0.primr_name, () => anonfunExcnfparNfilvlbLstH2(rulearg, state)))
  }
  def anonfunExcnfparNfilvlbLstH2(rulearg : Param.LTLMT, state : Tlstate[Tlseq]) =
    excnfpar_nfilvlb_lst_h0.primr_appfunc(state, rulearg)

  // Single option for the step rule.
  def anonfunExcnfparNfilvlbStpH1(state : Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvlb_stp_h0.primr_testfunc(state)
    List((excnfpar_nfilvlb_stp_h0.primr_name, () => anonfunExcnfparNfilvlbStpH2(rulearg, state)))
  }
  def anonfunExcnfparNfilvlbStpH2(rulearg : Param.LTLMT, state : Tlstate[Tlseq]) =
    excnfpar_nfilvlb_stp_h0.primr_appfunc(state, rulearg)

  // Single option for the \W rule.
  def anonfunExcnfparNfilvlbWstpH1(state : Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvlb_wstp_h0.primr_testfunc(state)
    List((excnfpar_nfilvlb_wstp_h0.primr_name, () => anonfunExcnfparNfilvlbWstpH2(rulearg, state)))
  }
  def anonfunExcnfparNfilvlbWstpH2(rulearg : Param.LTLMT, state : Tlstate[Tlseq]) =
    excnfpar_nfilvlb_wstp_h0.primr_appfunc(state, rulearg)

  // Rule transformer for the \||nfb> strategy. It lowers through excnfpar_nfilvrb_lem0 instead of
  // the \<||nfb lemma.
  def anonfunExcnfparNfilvrbLem1(rule : Tlrule[Tlseq, Tlseq]) =
    Genrule.r_make("", (state : Tlstate[Tlseq]) => anonfunExcnfparNfilvrbLem2(rule, state), hashval_vl_nfiparrb)

  def anonfunExcnfparNfilvrbLem2(rule : Tlrule[Tlseq, Tlseq], state : Tlstate[Tlseq]) = {
    // The lowering goes into the left program, matching the pattern of the nfilvrb lemma.
    val (downstate, mt) = excnfpar_nfilvrb_lem0.prims_downfun(state)
    val opts = rule.r_func(downstate)
    if (opts.isEmpty)
      fail
    opts.map(opt => anonfunExcnfparNfilvrbLem3(mt, state, opt))
  }

  // Keeps the inner option's name and defers the lift into the \||nfb> context.
  def anonfunExcnfparNfilvrbLem3(mt : Param.MT, state : Tlstate[Tlseq], opt : (String, () => Tlstate[Tlseq])) =
    (opt._1, () => anonfunExcnfparNfilvrbLem4(mt, state, opt))

  def anonfunExcnfparNfilvrbLem4(mt : Param.MT, state : Tlstate[Tlseq], opt : (String, () => Tlstate[Tlseq])) = {
    val rulestate = opt._2()
    excnfpar_nfilvrb_lem0.prims_upfun(state, mt, rulestate)
  }

  // Single-option wrappers for the \||nfb> primitives follow, each with the test evaluated eagerly
  // and the application deferred.
  def anonfunExcnfparNfilvrbDis1(state : Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvrb_dis0.primr_testfunc(state)
    List((excnfpar_nfilvrb_dis0.primr_name, () => anonfunExcnfparNfilvrbDis2(rulearg, state)))
  }
  def anonfunExcnfparNfilvrbDis2(rulearg : Param.LTLMT, state : Tlstate[Tlseq]) =
    excnfpar_nfilvrb_dis0.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvrbEx1(state : Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvrb_ex0.primr_testfunc(state)
    List((excnfpar_nfilvrb_ex0.primr_name, () => anonfunExcnfparNfilvrbEx2(rulearg, state)))
  }
  def anonfunExcnfparNfilvrbEx2(rulearg : Param.LTLMT, state : Tlstate[Tlseq]) =
    excnfpar_nfilvrb_ex0.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvrbFalse1(state : Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvrb_false0.primr_testfunc(state)
    List((excnfpar_nfilvrb_false0.primr_name, () => anonfunExcnfparNfilvrbFalse2(rulearg, state)))
  }
  def anonfunExcnfparNfilvrbFalse2(rulearg : Param.LTLMT, state : Tlstate[Tlseq]) =
    excnfpar_nfilvrb_false0.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvrbLstH1(state : Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvrb_lst_h0.primr_testfunc(state)
    List((excnfpar_nfilvrb_lst_h0.primr_name, () => anonfunExcnfparNfilvrbLstH2(rulearg, state)))
  }
  def anonfunExcnfparNfilvrbLstH2(rulearg : Param.LTLMT, state : Tlstate[Tlseq]) =
    excnfpar_nfilvrb_lst_h0.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvrbStpH1(state : Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvrb_stp_h0.primr_testfunc(state)
    List((excnfpar_nfilvrb_stp_h0.primr_name, () => anonfunExcnfparNfilvrbStpH2(rulearg, state)))
  }
  def anonfunExcnfparNfilvrbStpH2(rulearg : Param.LTLMT, state : Tlstate[Tlseq]) =
    excnfpar_nfilvrb_stp_h0.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvrbWstpH1(state : Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvrb_wstp_h0.primr_testfunc(state)
    List((excnfpar_nfilvrb_wstp_h0.primr_name, () => anonfunExcnfparNfilvrbWstpH2(rulearg, state)))
  }
  def anonfunExcnfparNfilvrbWstpH2(rulearg : Param.LTLMT, state : Tlstate[Tlseq]) =
    excnfpar_nfilvrb_wstp_h0.primr_appfunc(state, rulearg)

  // Rule transformer for the first \<||nf lemma, keyed by hashval_vl_nfiparl.
  def anonfunExcnfparNfilvlLem1(rule : Tlrule[Tlseq, Tlseq]) =
    Genrule.r_make("", (state : Tlstate[Tlseq]) => anonfunExcnfparNfilvlLem2(rule, state), hashval_vl_nfiparl)

  def anonfunExcnfparNfilvlLem2(rule : Tlrule[Tlseq, Tlseq], state : Tlstate[Tlseq]) = {
    val (downstate, mt) = excnfpar_nfilvl_lem0.prims_downfun(state)
    val opts = rule.r_func(downstate)
    if (opts.isEmpty)
      fail
    opts.map(opt => anonfunExcnfparNfilvlLem3(mt, state, opt))
  }

  def anonfunExcnfparNfilvlLem3(mt : Param.MT, state : Tlstate[Tlseq], opt : (String, () => Tlstate[Tlseq])) =
    (opt._1, () => anonfunExcnfparNfilvlLem4(mt, state, opt))

  def anonfunExcnfparNfilvlLem4(mt : Param.MT, state : Tlstate[Tlseq], opt : (String, () => Tlstate[Tlseq])) = {
    val rulestate = opt._2()
    excnfpar_nfilvl_lem0.prims_upfun(state, mt, rulestate)
  }

  // Rule transformer for the second \<||nf lemma. It is keyed by the same hash but lowers through
  // excnfpar_nfilvl_lem_20 into the right program.
  def anonfunExcnfparNfilvlLem21(rule : Tlrule[Tlseq, Tlseq]) =
    Genrule.r_make("", (state : Tlstate[Tlseq]) => anonfunExcnfparNfilvlLem22(rule, state), hashval_vl_nfiparl)

  def anonfunExcnfparNfilvlLem22(rule : Tlrule[Tlseq, Tlseq], state : Tlstate[Tlseq]) = {
    // This lowering uses the lem 2 primitive, so the lift below must use the same primitive and
    // the same mt.
    val (downstate, mt) = excnfpar_nfilvl_lem_20.prims_downfun(state)
    val opts = rule.r_func(downstate)
    if (opts.isEmpty)
      fail
    opts.map(opt => anonfunExcnfparNfilvlLem23(mt, state, opt))
  }

  def anonfunExcnfparNfilvlLem23(mt : Param.MT, state : Tlstate[Tlseq], opt : (String, () => Tlstate[Tlseq])) =
    (opt._1, () => anonfunExcnfparNfilvlLem24(mt, state, opt))

  def anonfunExcnfparNfilvlLem24(mt : Param.MT, state : Tlstate[Tlseq], opt : (String, () => Tlstate[Tlseq])) = {
    val rulestate = opt._2()
    excnfpar_nfilvl_lem_20.prims_upfun(state, mt, rulestate)
  }

  // Single-option wrappers for the \<||nf primitives follow.
  def anonfunExcnfparNfilvlDis1(state : Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvl_dis0.primr_testfunc(state)
    List((excnfpar_nfilvl_dis0.primr_name, () => anonfunExcnfparNfilvlDis2(rulearg, state)))
  }
  def anonfunExcnfparNfilvlDis2(rulearg : Param.LTLMT, state : Tlstate[Tlseq]) =
    excnfpar_nfilvl_dis0.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvlEx1(state : Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvl_ex0.primr_testfunc(state)
    List((excnfpar_nfilvl_ex0.primr_name, () => anonfunExcnfparNfilvlEx2(rulearg, state)))
  }
  def anonfunExcnfparNfilvlEx2(rulearg : Param.LTLMT, state : Tlstate[Tlseq]) =
    excnfpar_nfilvl_ex0.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvlFalse1(state : Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvl_false0.primr_testfunc(state)
    List((excnfpar_nfilvl_false0.primr_name, () => anonfunExcnfparNfilvlFalse2(rulearg, state)))
  }
  def anonfunExcnfparNfilvlFalse2(rulearg : Param.LTLMT, state : Tlstate[Tlseq]) =
    excnfpar_nfilvl_false0.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvlLstH1(state : Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvl_lst_h0.primr_testfunc(state)
    List((excnfpar_nfilvl_lst_h0.primr_name, () => anonfunExcnfparNfilvlLstH2(rulearg, state)))
  }
  def anonfunExcnfparNfilvlLstH2(rulearg : Param.LTLMT, state : Tlstate[Tlseq]) =
    excnfpar_nfilvl_lst_h0.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvlWstpH1(state : Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvl_wstp_h0.primr_testfunc(state)
    List((excnfpar_nfilvl_wstp_h0.primr_name, () => anonfunExcnfparNfilvlWstpH2(rulearg, state)))
  }
  def anonfunExcnfparNfilvlWstpH2(rulearg : Param.LTLMT, state : Tlstate[Tlseq]) =
    excnfpar_nfilvl_wstp_h0.primr_appfunc(state, rulearg)

  // The blck option offers the blocking split. The stp and bstp options after it match the two
  // copies that split produces.
  def anonfunExcnfparNfilvlBlckH1(state : Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvl_blck_h0.primr_testfunc(state)
    List((excnfpar_nfilvl_blck_h0.primr_name, () => anonfunExcnfparNfilvlBlckH2(rulearg, state)))
  }
  def anonfunExcnfparNfilvlBlckH2(rulearg : Param.LTLMT, state : Tlstate[Tlseq]) =
    excnfpar_nfilvl_blck_h0.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvlStpH1(state : Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvl_stp_h0.primr_testfunc(state)
    List((excnfpar_nfilvl_stp_h0.primr_name, () => anonfunExcnfparNfilvlStpH2(rulearg, state)))
  }
  def anonfunExcnfparNfilvlStpH2(rulearg : Param.LTLMT, state : Tlstate[Tlseq]) =
    excnfpar_nfilvl_stp_h0.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvlBstpH1(state : Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvl_bstp_h0.primr_testfunc(state)
    List((excnfpar_nfilvl_bstp_h0.primr_name, () => anonfunExcnfparNfilvlBstpH2(rulearg, state)))
  }
  def anonfunExcnfparNfilvlBstpH2(rulearg : Param.LTLMT, state : Tlstate[Tlseq]) =
    excnfpar_nfilvl_bstp_h0.primr_appfunc(state, rulearg)

  // Rule transformer for the first \||nf> lemma, keyed by hashval_vl_nfiparr.
  def anonfunExcnfparNfilvrLem1(rule : Tlrule[Tlseq, Tlseq]) =
    Genrule.r_make("", (state : Tlstate[Tlseq]) => anonfunExcnfparNfilvrLem2(rule, state), hashval_vl_nfiparr)

  def anonfunExcnfparNfilvrLem2(rule : Tlrule[Tlseq, Tlseq], state : Tlstate[Tlseq]) = {
    val (downstate, mt) = excnfpar_nfilvr_lem0.prims_downfun(state)
    val opts = rule.r_func(downstate)
    if (opts.isEmpty)
      fail
    opts.map(opt => anonfunExcnfparNfilvrLem3(mt, state, opt))
  }

  def anonfunExcnfparNfilvrLem3(mt : Param.MT, state : Tlstate[Tlseq], opt : (String, () => Tlstate[Tlseq])) =
    (opt._1, () => anonfunExcnfparNfilvrLem4(mt, state, opt))

  def anonfunExcnfparNfilvrLem4(mt : Param.MT, state : Tlstate[Tlseq], opt : (String, () => Tlstate[Tlseq])) = {
    val rulestate = opt._2()
    excnfpar_nfilvr_lem0.prims_upfun(state, mt, rulestate)
  }

  // Rule transformer for the second \||nf> lemma, which lowers into the left program through
  // excnfpar_nfilvr_lem_20.
  def anonfunExcnfparNfilvrLem21(rule : Tlrule[Tlseq, Tlseq]) =
    Genrule.r_make("", (state : Tlstate[Tlseq]) => anonfunExcnfparNfilvrLem22(rule, state), hashval_vl_nfiparr)

  def anonfunExcnfparNfilvrLem22(rule : Tlrule[Tlseq, Tlseq], state : Tlstate[Tlseq]) = {
    val (downstate, mt) = excnfpar_nfilvr_lem_20.prims_downfun(state)
    val opts = rule.r_func(downstate)
    if (opts.isEmpty)
      fail
    opts.map(opt => anonfunExcnfparNfilvrLem23(mt, state, opt))
  }

  def anonfunExcnfparNfilvrLem23(mt : Param.MT, state : Tlstate[Tlseq], opt : (String, () => Tlstate[Tlseq])) =
    (opt._1, () => anonfunExcnfparNfilvrLem24(mt, state, opt))

  def anonfunExcnfparNfilvrLem24(mt : Param.MT, state : Tlstate[Tlseq], opt : (String, () => Tlstate[Tlseq])) = {
    val rulestate = opt._2()
    excnfpar_nfilvr_lem_20.prims_upfun(state, mt, rulestate)
  }

  // Single-option wrappers for the \||nf> primitives follow.
  def anonfunExcnfparNfilvrDis1(state : Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvr_dis0.primr_testfunc(state)
    List((excnfpar_nfilvr_dis0.primr_name, () => anonfunExcnfparNfilvrDis2(rulearg, state)))
  }
  def anonfunExcnfparNfilvrDis2(rulearg : Param.LTLMT, state : Tlstate[Tlseq]) =
    excnfpar_nfilvr_dis0.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvrEx1(state : Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvr_ex0.primr_testfunc(state)
    List((excnfpar_nfilvr_ex0.primr_name, () => anonfunExcnfparNfilvrEx2(rulearg, state)))
  }
  def anonfunExcnfparNfilvrEx2(rulearg : Param.LTLMT, state : Tlstate[Tlseq]) =
    excnfpar_nfilvr_ex0.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvrFalse1(state : Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvr_false0.primr_testfunc(state)
    List((excnfpar_nfilvr_false0.primr_name, () => anonfunExcnfparNfilvrFalse2(rulearg, state)))
  }
  def anonfunExcnfparNfilvrFalse2(rulearg : Param.LTLMT, state : Tlstate[Tlseq]) =
    excnfpar_nfilvr_false0.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvrLstH1(state : Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvr_lst_h0.primr_testfunc(state)
    List((excnfpar_nfilvr_lst_h0.primr_name, () => anonfunExcnfparNfilvrLstH2(rulearg, state)))
  }
  def anonfunExcnfparNfilvrLstH2(rulearg : Param.LTLMT, state : Tlstate[Tlseq]) =
    excnfpar_nfilvr_lst_h0.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvrWstpH1(state : Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvr_wstp_h0.primr_testfunc(state)
    List((excnfpar_nfilvr_wstp_h0.primr_name, () => anonfunExcnfparNfilvrWstpH2(rulearg, state)))
  }
  def anonfunExcnfparNfilvrWstpH2(rulearg : Param.LTLMT, state : Tlstate[Tlseq]) =
    excnfpar_nfilvr_wstp_h0.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvrBlckH11(state : Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvr_blck_h_10.primr_testfunc(state)
    List((excnfpar_nfilvr_blck_h_10.primr_name, () => anonfunExcnfparNfilvrBlckH12(rulearg, state)))
  }
  def anonfunExcnfparNfilvrBlckH12(rulearg : Param.LTLMT, state : Tlstate[Tlseq]) =
    excnfpar_nfilvr_blck_h_10.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvrStpH1(state : Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvr_stp_h0.primr_testfunc(state)
    List((excnfpar_nfilvr_stp_h0.primr_name, () => anonfunExcnfparNfilvrStpH2(rulearg, state)))
  }
  def anonfunExcnfparNfilvrStpH2(rulearg : Param.LTLMT, state : Tlstate[Tlseq]) =
    excnfpar_nfilvr_stp_h0.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvrBstpH1(state : Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvr_bstp_h0.primr_testfunc(state)
    List((excnfpar_nfilvr_bstp_h0.primr_name, () => anonfunExcnfparNfilvrBstpH2(rulearg, state)))
  }
  def anonfunExcnfparNfilvrBstpH2(rulearg : Param.LTLMT, state : Tlstate[Tlseq]) =
    excnfpar_nfilvr_bstp_h0.primr_appfunc(state, rulearg)

  // Rule transformer for \||nf lemma 1 (left program). These four \||nf transformers are all keyed
  // by hashval_vl_nfipar.
  def anonfunExcnfparNfilvLem11(rule : Tlrule[Tlseq, Tlseq]) =
    Genrule.r_make("", (state : Tlstate[Tlseq]) => anonfunExcnfparNfilvLem12(rule, state), hashval_vl_nfipar)

  def anonfunExcnfparNfilvLem12(rule : Tlrule[Tlseq, Tlseq], state : Tlstate[Tlseq]) = {
    val (downstate, mt) = excnfpar_nfilv_lem_10.prims_downfun(state)
    val opts = rule.r_func(downstate)
    if (opts.isEmpty)
      fail
    opts.map(opt => anonfunExcnfparNfilvLem13(mt, state, opt))
  }

  def anonfunExcnfparNfilvLem13(mt : Param.MT, state : Tlstate[Tlseq], opt : (String, () => Tlstate[Tlseq])) =
    (opt._1, () => anonfunExcnfparNfilvLem14(mt, state, opt))

  def anonfunExcnfparNfilvLem14(mt : Param.MT, state : Tlstate[Tlseq], opt : (String, () => Tlstate[Tlseq])) = {
    val rulestate = opt._2()
    excnfpar_nfilv_lem_10.prims_upfun(state, mt, rulestate)
  }

  // Rule transformer for \||nf lemma 2 (right program).
  def anonfunExcnfparNfilvLem21(rule : Tlrule[Tlseq, Tlseq]) =
    Genrule.r_make("", (state : Tlstate[Tlseq]) => anonfunExcnfparNfilvLem22(rule, state), hashval_vl_nfipar)

  def anonfunExcnfparNfilvLem22(rule : Tlrule[Tlseq, Tlseq], state : Tlstate[Tlseq]) = {
    val (downstate, mt) = excnfpar_nfilv_lem_20.prims_downfun(state)
    val opts = rule.r_func(downstate)
    if (opts.isEmpty)
      fail
    opts.map(opt => anonfunExcnfparNfilvLem23(mt, state, opt))
  }

  def anonfunExcnfparNfilvLem23(mt : Param.MT, state : Tlstate[Tlseq], opt : (String, () => Tlstate[Tlseq])) =
    (opt._1, () => anonfunExcnfparNfilvLem24(mt, state, opt))

  def anonfunExcnfparNfilvLem24(mt : Param.MT, state : Tlstate[Tlseq], opt : (String, () => Tlstate[Tlseq])) = {
    val rulestate = opt._2()
    excnfpar_nfilv_lem_20.prims_upfun(state, mt, rulestate)
  }

  // Rule transformer for the left-label lemma. The inner rule then works on the label position
  // rather than on a program.
  def anonfunExcnfparNfilvLemLbl11(rule : Tlrule[Tlseq, Tlseq]) =
    Genrule.r_make("", (state : Tlstate[Tlseq]) => anonfunExcnfparNfilvLemLbl12(rule, state), hashval_vl_nfipar)

  def anonfunExcnfparNfilvLemLbl12(rule : Tlrule[Tlseq, Tlseq], state : Tlstate[Tlseq]) = {
    val (downstate, mt) = excnfpar_nfilv_lem_lbl10.prims_downfun(state)
    val opts = rule.r_func(downstate)
    if (opts.isEmpty)
      fail
    opts.map(opt => anonfunExcnfparNfilvLemLbl13(mt, state, opt))
  }

  def anonfunExcnfparNfilvLemLbl13(mt : Param.MT, state : Tlstate[Tlseq], opt : (String, () => Tlstate[Tlseq])) =
    (opt._1, () => anonfunExcnfparNfilvLemLbl14(mt, state, opt))

  def anonfunExcnfparNfilvLemLbl14(mt : Param.MT, state : Tlstate[Tlseq], opt : (String, () => Tlstate[Tlseq])) = {
    val rulestate = opt._2()
    excnfpar_nfilv_lem_lbl10.prims_upfun(state, mt, rulestate)
  }

  // Rule transformer for the right-label lemma.
  def anonfunExcnfparNfilvLemLbl21(rule : Tlrule[Tlseq, Tlseq]) =
    Genrule.r_make("", (state : Tlstate[Tlseq]) => anonfunExcnfparNfilvLemLbl22(rule, state), hashval_vl_nfipar)

  def anonfunExcnfparNfilvLemLbl22(rule : Tlrule[Tlseq, Tlseq], state : Tlstate[Tlseq]) = {
    val (downstate, mt) = excnfpar_nfilv_lem_lbl20.prims_downfun(state)
    val opts = rule.r_func(downstate)
    if (opts.isEmpty)
      fail
    opts.map(opt => anonfunExcnfparNfilvLemLbl23(mt, state, opt))
  }

  def anonfunExcnfparNfilvLemLbl23(mt : Param.MT, state : Tlstate[Tlseq], opt : (String, () => Tlstate[Tlseq])) =
    (opt._1, () => anonfunExcnfparNfilvLemLbl24(mt, state, opt))

  def anonfunExcnfparNfilvLemLbl24(mt : Param.MT, state : Tlstate[Tlseq], opt : (String, () => Tlstate[Tlseq])) = {
    val rulestate = opt._2()
    excnfpar_nfilv_lem_lbl20.prims_upfun(state, mt, rulestate)
  }

  // Single-option wrappers for the \||nf primitives, including the split into \<||nf and \||nf>,
  // follow.
  def anonfunExcnfparNfilv1(state : Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilv0.primr_testfunc(state)
    List((excnfpar_nfilv0.primr_name, () => anonfunExcnfparNfilv2(rulearg, state)))
  }
  def anonfunExcnfparNfilv2(rulearg : Param.LTLMT, state : Tlstate[Tlseq]) =
    excnfpar_nfilv0.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvLive11(state : Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilv_live_10.primr_testfunc(state)
    List((excnfpar_nfilv_live_10.primr_name, () => anonfunExcnfparNfilvLive12(rulearg, state)))
  }
  def anonfunExcnfparNfilvLive12(rulearg : Param.LTLMT, state : Tlstate[Tlseq]) =
    excnfpar_nfilv_live_10.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvLive21(state : Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilv_live_20.primr_testfunc(state)
    List((excnfpar_nfilv_live_20.primr_name, () => anonfunExcnfparNfilvLive22(rulearg, state)))
  }
  def anonfunExcnfparNfilvLive22(rulearg : Param.LTLMT, state : Tlstate[Tlseq]) =
    excnfpar_nfilv_live_20.primr_appfunc(state, rulearg)

  // The eventuality option. Its test runs sparam_nonblocking and the counter setup's test part
  // when options are listed.
  def anonfunExcnfparNfilvEv11(state : Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilv_ev_10.primr_testfunc(state)
    List((excnfpar_nfilv_ev_10.primr_name, () => anonfunExcnfparNfilvEv12(rulearg, state)))
  }
  def anonfunExcnfparNfilvEv12(rulearg : Param.LTLMT, state : Tlstate[Tlseq]) =
    excnfpar_nfilv_ev_10.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvEv21(state : Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilv_ev_20.primr_testfunc(state)
    List((excnfpar_nfilv_ev_20.primr_name, () => anonfunExcnfparNfilvEv22(rulearg, state)))
  }
  def anonfunExcnfparNfilvEv22(rulearg : Param.LTLMT, state : Tlstate[Tlseq]) =
    excnfpar_nfilv_ev_20.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvNewev11(state : Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilv_newev_10.primr_testfunc(state)
    List((excnfpar_nfilv_newev_10.primr_name, () => anonfunExcnfparNfilvNewev12(rulearg, state)))
  }
  def anonfunExcnfparNfilvNewev12(rulearg : Param.LTLMT, state : Tlstate[Tlseq]) =
    excnfpar_nfilv_newev_10.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvNewev21(state : Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilv_newev_20.primr_testfunc(state)
    List((excnfpar_nfilv_newev_20.primr_name, () => anonfunExcnfparNfilvNewev22(rulearg, state)))
  }
  def anonfunExcnfparNfilvNewev22(rulearg : Param.LTLMT, state : Tlstate[Tlseq]) =
    excnfpar_nfilv_newev_20.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvFalse11(state : Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilv_false_10.primr_testfunc(state)
    List((excnfpar_nfilv_false_10.primr_name, () => anonfunExcnfparNfilvFalse12(rulearg, state)))
  }
  def anonfunExcnfparNfilvFalse12(rulearg : Param.LTLMT, state : Tlstate[Tlseq]) =
    excnfpar_nfilv_false_10.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvFalse21(state : Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilv_false_20.primr_testfunc(state)
    List((excnfpar_nfilv_false_20.primr_name, () => anonfunExcnfparNfilvFalse22(rulearg, state)))
  }
  def anonfunExcnfparNfilvFalse22(rulearg : Param.LTLMT, state : Tlstate[Tlseq]) =
    excnfpar_nfilv_false_20.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvTrue1(state : Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilv_true0.primr_testfunc(state)
    List((excnfpar_nfilv_true0.primr_name, () => anonfunExcnfparNfilvTrue2(rulearg, state)))
  }
  def anonfunExcnfparNfilvTrue2(rulearg : Param.LTLMT, state : Tlstate[Tlseq]) =
    excnfpar_nfilv_true0.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvTrue21(state : Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilv_true_20.primr_testfunc(state)
    List((excnfpar_nfilv_true_20.primr_name, () => anonfunExcnfparNfilvTrue22(rulearg, state)))
  }
  def anonfunExcnfparNfilvTrue22(rulearg : Param.LTLMT, state : Tlstate[Tlseq]) =
    excnfpar_nfilv_true_20.primr_appfunc(state, rulearg)

  // The test here includes the mksparam_tst check on alpha, so this wrapper's option list can fail
  // on a [PL true] left operand.
  def anonfunExcnfparNfilvTrueCom1(state : Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilv_true_com0.primr_testfunc(state)
    List((excnfpar_nfilv_true_com0.primr_name, () => anonfunExcnfparNfilvTrueCom2(rulearg, state)))
  }
  def anonfunExcnfparNfilvTrueCom2(rulearg : Param.LTLMT, state : Tlstate[Tlseq]) =
    excnfpar_nfilv_true_com0.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvLast11(state : Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilv_last_10.primr_testfunc(state)
    List((excnfpar_nfilv_last_10.primr_name, () => anonfunExcnfparNfilvLast12(rulearg, state)))
  }
  def anonfunExcnfparNfilvLast12(rulearg : Param.LTLMT, state : Tlstate[Tlseq]) =
    excnfpar_nfilv_last_10.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvLast21(state : Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilv_last_20.primr_testfunc(state)
    List((excnfpar_nfilv_last_20.primr_name, () => anonfunExcnfparNfilvLast22(rulearg, state)))
  }
  def anonfunExcnfparNfilvLast22(rulearg : Param.LTLMT, state : Tlstate[Tlseq]) =
    excnfpar_nfilv_last_20.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvEx11(state : Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilv_ex_10.primr_testfunc(state)
    List((excnfpar_nfilv_ex_10.primr_name, () => anonfunExcnfparNfilvEx12(rulearg, state)))
  }
  def anonfunExcnfparNfilvEx12(rulearg : Param.LTLMT, state : Tlstate[Tlseq]) =
    excnfpar_nfilv_ex_10.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvEx21(state : Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilv_ex_20.primr_testfunc(state)
    List((excnfpar_nfilv_ex_20.primr_name, () => anonfunExcnfparNfilvEx22(rulearg, state)))
  }
  def anonfunExcnfparNfilvEx22(rulearg : Param.LTLMT, state : Tlstate[Tlseq]) =
    excnfpar_nfilv_ex_20.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvDis11(state : Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilv_dis_10.primr_testfunc(state)
    List((excnfpar_nfilv_dis_10.primr_name, () => anonfunExcnfparNfilvDis12(rulearg, state)))
  }
  def anonfunExcnfparNfilvDis12(rulearg : Param.LTLMT, state : Tlstate[Tlseq]) =
    excnfpar_nfilv_dis_10.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvDis21(state : Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilv_dis_20.primr_testfunc(state)
    List((excnfpar_nfilv_dis_20.primr_name, () => anonfunExcnfparNfilvDis22(rulearg, state)))
  }
  def anonfunExcnfparNfilvDis22(rulearg : Param.LTLMT, state : Tlstate[Tlseq]) =
    excnfpar_nfilv_dis_20.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvBlck11(state : Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilv_blck_10.primr_testfunc(state)
    List((excnfpar_nfilv_blck_10.primr_name, () => anonfunExcnfparNfilvBlck12(rulearg, state)))
  }
  def anonfunExcnfparNfilvBlck12(rulearg : Param.LTLMT, state : Tlstate[Tlseq]) =
    excnfpar_nfilv_blck_10.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvBlck21(state : Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilv_blck_20.primr_testfunc(state)
    List((excnfpar_nfilv_blck_20.primr_name, () => anonfunExcnfparNfilvBlck22(rulearg, state)))
  }
  def anonfunExcnfparNfilvBlck22(rulearg : Param.LTLMT, state : Tlstate[Tlseq]) =
    excnfpar_nfilv_blck_20.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvCom1(state : Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilv_com0.primr_testfunc(state)
    List((excnfpar_nfilv_com0.primr_name, () => anonfunExcnfparNfilvCom2(rulearg, state)))
  }
  def anonfunExcnfparNfilvCom2(rulearg : Param.LTLMT, state : Tlstate[Tlseq]) =
    excnfpar_nfilv_com0.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvAss11(state : Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilv_ass_10.primr_testfunc(state)
    List((excnfpar_nfilv_ass_10.primr_name, () => anonfunExcnfparNfilvAss12(rulearg, state)))
  }
  def anonfunExcnfparNfilvAss12(rulearg : Param.LTLMT, state : Tlstate[Tlseq]) =
    excnfpar_nfilv_ass_10.primr_appfunc(state, rulearg)

  def anonfunExcnfparNfilvAss21(state : Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilv_ass_20.primr_testfunc(state)
    List((excnfpar_nfilv_ass_20.primr_name, () => anonfunExcnfparNfilvAss22(rulearg, state)))
  }
  def anonfunExcnfparNfilvAss22(rulearg : Param.LTLMT, state : Tlstate[Tlseq]) =
    excnfpar_nfilv_ass_20.primr_appfunc(state, rulearg)

  // Adapter handed to mksparam_app. It returns the program produced by the interactive choice in
  // excnfpar_nfilv_weak_app.
  def anonfunExcnfparNfilvWeak01(in : Prog) : Prog = excnfpar_nfilv_weak_app(in)

  def anonfunExcnfparNfilvWeak1(state : Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilv_weak0.primr_testfunc(state)
    List((excnfpar_nfilv_weak0.primr_name, () => anonfunExcnfparNfilvWeak2(rulearg, state)))
  }
  def anonfunExcnfparNfilvWeak2(rulearg : Param.LTLMT, state : Tlstate[Tlseq]) =
    excnfpar_nfilv_weak0.primr_appfunc(state, rulearg)

  // LemFuns1 to LemFuns10 forward to the lemma _fun methods in the order that excnfpar_lem_funs
  // lists them.
  def anonfunExcnfparLemFuns1(ruf : (Tlstate[Tlseq] => Tlstate[Tlseq]))  = excnfpar_nfilv_lem_1_fun(ruf)
  def anonfunExcnfparLemFuns2(ruf : (Tlstate[Tlseq] => Tlstate[Tlseq]))  = excnfpar_nfilv_lem_2_fun(ruf)
  def anonfunExcnfparLemFuns3(ruf : (Tlstate[Tlseq] => Tlstate[Tlseq]))  = excnfpar_nfilv_lem_lbl1_fun(ruf)
  def anonfunExcnfparLemFuns4(ruf : (Tlstate[Tlseq] => Tlstate[Tlseq]))  = excnfpar_nfilv_lem_lbl2_fun(ruf)
  def anonfunExcnfparLemFuns5(ruf : (Tlstate[Tlseq] => Tlstate[Tlseq]))  = excnfpar_nfilvl_lem_fun(ruf)
  def anonfunExcnfparLemFuns6(ruf : (Tlstate[Tlseq] => Tlstate[Tlseq]))  = excnfpar_nfilvl_lem_2_fun(ruf)
  def anonfunExcnfparLemFuns7(ruf : (Tlstate[Tlseq] => Tlstate[Tlseq]))  = excnfpar_nfilvlb_lem_fun(ruf)
  def anonfunExcnfparLemFuns8(ruf : (Tlstate[Tlseq] => Tlstate[Tlseq]))  = excnfpar_nfilvr_lem_fun(ruf)
  def anonfunExcnfparLemFuns9(ruf : (Tlstate[Tlseq] => Tlstate[Tlseq]))  = excnfpar_nfilvr_lem_2_fun(ruf)
  def anonfunExcnfparLemFuns10(ruf : (Tlstate[Tlseq] => Tlstate[Tlseq]))  = excnfpar_nfilvrb_lem_fun(ruf)

  // These four forward to the one-sided first lemmas, in the order of excnfpar_first_lem_funs.
  def anonfunExcnfparFirstLemFuns1(ruf : (Tlstate[Tlseq] => Tlstate[Tlseq]))  = excnfpar_nfilvl_lem_fun(ruf)
  def anonfunExcnfparFirstLemFuns2(ruf : (Tlstate[Tlseq] => Tlstate[Tlseq]))  = excnfpar_nfilvlb_lem_fun(ruf)
  def anonfunExcnfparFirstLemFuns3(ruf : (Tlstate[Tlseq] => Tlstate[Tlseq]))  = excnfpar_nfilvr_lem_fun(ruf)
  def anonfunExcnfparFirstLemFuns4(ruf : (Tlstate[Tlseq] => Tlstate[Tlseq]))  = excnfpar_nfilvrb_lem_fun(ruf)

  // These ten forward to the path-prefixed _fun methods, in the order of excnfpar_ctxtlem_funs.
  def anonfunExcnfparCtxtlemFuns1(ruf : (Tlstate[Tlseq] => Tlstate[Tlseq]))  = excnfpar_nfilv_ctxtlem_1_fun(ruf)
  def anonfunExcnfparCtxtlemFuns2(ruf : (Tlstate[Tlseq] => Tlstate[Tlseq]))  = excnfpar_nfilv_ctxtlem_2_fun(ruf)
  def anonfunExcnfparCtxtlemFuns3(ruf : (Tlstate[Tlseq] => Tlstate[Tlseq]))  = excnfpar_nfilv_ctxtlem_lbl1_fun(ruf)
  def anonfunExcnfparCtxtlemFuns4(ruf : (Tlstate[Tlseq] => Tlstate[Tlseq]))  = excnfpar_nfilv_ctxtlem_lbl2_fun(ruf)
  def anonfunExcnfparCtxtlemFuns5(ruf : (Tlstate[Tlseq] => Tlstate[Tlseq]))  = excnfpar_nfilvl_ctxtlem_fun(ruf)
  def anonfunExcnfparCtxtlemFuns6(ruf : (Tlstate[Tlseq] => Tlstate[Tlseq]))  = excnfpar_nfilvl_ctxtlem_2_fun(ruf)
  def anonfunExcnfparCtxtlemFuns7(ruf : (Tlstate[Tlseq] => Tlstate[Tlseq]))  = excnfpar_nfilvlb_ctxtlem_fun(ruf)
  def anonfunExcnfparCtxtlemFuns8(ruf : (Tlstate[Tlseq] => Tlstate[Tlseq]))  = excnfpar_nfilvr_ctxtlem_fun(ruf)
  def anonfunExcnfparCtxtlemFuns9(ruf : (Tlstate[Tlseq] => Tlstate[Tlseq]))  = excnfpar_nfilvr_ctxtlem_2_fun(ruf)
  def anonfunExcnfparCtxtlemFuns10(ruf : (Tlstate[Tlseq] => Tlstate[Tlseq]))  = excnfpar_nfilvrb_ctxtlem_fun(ruf)

  /***** nfilvlb ****/

  def excnfpar_nfilvlb_lem_fun (ruf: Function1[Tlstate[Tlseq],Tlstate[Tlseq]]) =
    { (state: Tlstate[Tlseq]) =>
      // Lowers into the right program of \<||nfb, applies ruf once, and lifts with the same state
      // and mt. Unlike the strategy, there is no option list, so ruf must return exactly one
      // state.
      val (downstate, mt) = excnfpar_nfilvlb_lem0.prims_downfun.apply (state)
      val rulestate = ruf.apply (downstate)
      excnfpar_nfilvlb_lem0.prims_upfun.apply (state, mt, rulestate)
    }

  // The prefixed primitive is built once when this method is called. The returned closure reuses
  // it for every state it receives.
  def excnfpar_nfilvlb_ctxtlem_fun (ruf: Function1[Tlstate[Tlseq],Tlstate[Tlseq]]) = {
    val pstrat = prims_path_prefix (List(3), excnfpar_nfilvlb_lem0)
    (state: Tlstate[Tlseq]) =>
    val (downstate, mt) = pstrat.prims_downfun.apply (state)
    val rulestate = ruf.apply (downstate)
    pstrat.prims_upfun.apply (state, mt, rulestate)
  }

  // Runs the test and then the application at once, returning the rewritten state, or whatever
  // primr_appfunc returns for a failed match.
  def excnfpar_nfilvlb_dis_fun (state: Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvlb_dis0.primr_testfunc.apply (state)
    excnfpar_nfilvlb_dis0.primr_appfunc.apply (state, rulearg)
  }

  // rfun_path_starts_with with 3 admits the dis function only inside the right program, matching
  // excnfpar_ctxt_nfilvlb_dis.
  def excnfpar_ctxt_nfilvlb_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    rfun_path_starts_with  (excnfpar_nfilvlb_dis_fun _, 3)(state)

  def excnfpar_nfilvlb_ex_fun (state: Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvlb_ex0.primr_testfunc.apply (state)
    excnfpar_nfilvlb_ex0.primr_appfunc.apply (state, rulearg)
  }

  def excnfpar_nfilvlb_false_fun (state: Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvlb_false0.primr_testfunc.apply (state)
    excnfpar_nfilvlb_false0.primr_appfunc.apply (state, rulearg)
  }

  def excnfpar_nfilvlb_lst_h_fun (state: Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvlb_lst_h0.primr_testfunc.apply (state)
    excnfpar_nfilvlb_lst_h0.primr_appfunc.apply (state, rulearg)
  }

  // Builds a rule that first applies pre_rule optionally inside the right program (through the
  // \<||nfb lemma strategy and r_opt), then applies rw_rule to the result. The combined rule takes
  // rw_rule's name.
  def excnfpar_nfilvlb_rw[A] (pre_rule: Tlrule[Tlseq,Tlseq], rw_rule: Tlrule[Tlseq,A]): Tlrule[Tlseq,A] =
    r_set_name(rw_rule.r_name, r_seq2(s_apply(excnfpar_nfilvlb_lem, r_opt(pre_rule)), rw_rule))

  // Function form of the rule above. rfun_opt lets pre_rule be skipped, and rfun_seq2 runs the
  // lifted result into rw_rule.
  def excnfpar_nfilvlb_rw_fun[A] (pre_rule: Function1[Tlstate[Tlseq],Tlstate[Tlseq]], rw_rule: Function1[Tlstate[Tlseq],A]): Function1[Tlstate[Tlseq],A] =
    rfun_seq2 (excnfpar_nfilvlb_lem_fun(rfun_opt(pre_rule)), rw_rule)

  // The last-case rule after an optional preparation step on the right program. The stp and wstp
  // helpers below follow the same pattern.
  def excnfpar_nfilvlb_lst (pre_rule: Tlrule[Tlseq,Tlseq]): Tlrule[Tlseq,Tlseq] = excnfpar_nfilvlb_rw(pre_rule, excnfpar_nfilvlb_lst_h)

  def excnfpar_nfilvlb_lst_fun (pre_rule: Function1[Tlstate[Tlseq],Tlstate[Tlseq]]): Function1[Tlstate[Tlseq],Tlstate[Tlseq]] =
    excnfpar_nfilvlb_rw_fun (pre_rule, excnfpar_nfilvlb_lst_h_fun _)

  def excnfpar_nfilvlb_stp_h_fun(state: Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvlb_stp_h0.primr_testfunc.apply (state)
    excnfpar_nfilvlb_stp_h0.primr_appfunc.apply (state, rulearg)
  }

  def excnfpar_nfilvlb_stp (pre_rule: Tlrule[Tlseq,Tlseq]): Tlrule[Tlseq,Tlseq] = excnfpar_nfilvlb_rw(pre_rule, excnfpar_nfilvlb_stp_h)

  def excnfpar_nfilvlb_stp_fun (pre_rule: Function1[Tlstate[Tlseq],Tlstate[Tlseq]]): Function1[Tlstate[Tlseq],Tlstate[Tlseq]] =
    excnfpar_nfilvlb_rw_fun (pre_rule, excnfpar_nfilvlb_stp_h_fun _)

  def excnfpar_nfilvlb_wstp_h_fun(state: Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvlb_wstp_h0.primr_testfunc.apply (state)
    excnfpar_nfilvlb_wstp_h0.primr_appfunc.apply (state, rulearg)
  }

  def excnfpar_nfilvlb_wstp (pre_rule: Tlrule[Tlseq,Tlseq]): Tlrule[Tlseq,Tlseq] = excnfpar_nfilvlb_rw(pre_rule, excnfpar_nfilvlb_wstp_h)

  def excnfpar_nfilvlb_wstp_fun (pre_rule: Function1[Tlstate[Tlseq],Tlstate[Tlseq]]): Function1[Tlstate[Tlseq],Tlstate[Tlseq]] =
    excnfpar_nfilvlb_rw_fun (pre_rule, excnfpar_nfilvlb_wstp_h_fun _)

  /***** nfilvrb ****/

  def excnfpar_nfilvrb_lem_fun (ruf: Function1[Tlstate[Tlseq],Tlstate[Tlseq]]) =
    { (state: Tlstate[Tlseq]) =>
      // Lowers into the left program of \||nfb>, applies ruf, and lifts back with
      // excnfpar_nfilvrb_lem0.
      val (downstate, mt) = excnfpar_nfilvrb_lem0.prims_downfun.apply (state)
      val rulestate = ruf.apply (downstate)
      excnfpar_nfilvrb_lem0.prims_upfun.apply (state, mt, rulestate)
    }

  def excnfpar_nfilvrb_ctxtlem_fun(ruf: Function1[Tlstate[Tlseq], Tlstate[Tlseq]]) = {
    // Prefix 1, because the nfilvrb lemma varies the left program.
    val pstrat = prims_path_prefix(List(1), excnfpar_nfilvrb_lem0)
    (state: Tlstate[Tlseq]) =>
      val (downstate, mt) = pstrat.prims_downfun.apply(state)
      val rulestate = ruf.apply(downstate)
      pstrat.prims_upfun.apply(state, mt, rulestate)
  }

  def excnfpar_nfilvrb_dis_fun (state : Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvrb_dis0.primr_testfunc.apply (state)
    excnfpar_nfilvrb_dis0.primr_appfunc.apply (state, rulearg)
  }

  // Restricts the \||nfb> split to paths starting with 1, the left program.
  def excnfpar_ctxt_nfilvrb_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    rfun_path_starts_with (excnfpar_nfilvrb_dis_fun _, 1)(state)

  def excnfpar_nfilvrb_ex_fun (state: Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvrb_ex0.primr_testfunc.apply (state)
    excnfpar_nfilvrb_ex0.primr_appfunc.apply (state, rulearg)
  }

  def excnfpar_nfilvrb_false_fun (state: Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvrb_false0.primr_testfunc.apply (state)
    excnfpar_nfilvrb_false0.primr_appfunc.apply (state, rulearg)
  }

  def excnfpar_nfilvrb_lst_h_fun (state: Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvrb_lst_h0.primr_testfunc.apply (state)
    excnfpar_nfilvrb_lst_h0.primr_appfunc.apply (state, rulearg)
  }

  def excnfpar_nfilvrb_stp_h_fun (state: Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvrb_stp_h0.primr_testfunc.apply (state)
    excnfpar_nfilvrb_stp_h0.primr_appfunc.apply (state, rulearg)
  }

  def excnfpar_nfilvrb_wstp_h_fun (state: Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvrb_wstp_h0.primr_testfunc.apply (state)
    excnfpar_nfilvrb_wstp_h0.primr_appfunc.apply (state, rulearg)
  }

  /***** nfilvl ****/

   def excnfpar_nfilvl_lem_fun (ruf: Function1[Tlstate[Tlseq],Tlstate[Tlseq]]) =
     { (state: Tlstate[Tlseq]) =>
       // Lowers into the left program of \<||nf via the first lemma and lifts back after ruf.
       val (downstate, mt) = excnfpar_nfilvl_lem0.prims_downfun.apply (state)
       val rulestate = ruf.apply (downstate)
       excnfpar_nfilvl_lem0.prims_upfun.apply (state, mt, rulestate)
     }

   def excnfpar_nfilvl_ctxtlem_fun(ruf: Function1[Tlstate[Tlseq], Tlstate[Tlseq]]) = {
     // Prefix 1, matching the left program varied by excnfpar_nfilvl_lem0.
     val pstrat = prims_path_prefix(List(1), excnfpar_nfilvl_lem0)
     (state: Tlstate[Tlseq]) =>
       val (downstate, mt) = pstrat.prims_downfun.apply(state)
       val rulestate = ruf.apply(downstate)
       pstrat.prims_upfun.apply(state, mt, rulestate)
   }

  def excnfpar_nfilvl_lem_2_fun (ruf: Function1[Tlstate[Tlseq],Tlstate[Tlseq]]) =
    { (state: Tlstate[Tlseq]) =>
      // Lowers through lemma 2 into the right program of \<||nf.
      val (downstate, mt) = excnfpar_nfilvl_lem_20.prims_downfun.apply (state)
      val rulestate = ruf.apply (downstate)
      excnfpar_nfilvl_lem_20.prims_upfun.apply (state, mt, rulestate)
    }

  def excnfpar_nfilvl_ctxtlem_2_fun(ruf: Function1[Tlstate[Tlseq], Tlstate[Tlseq]]) = {
    // Prefix 3, matching the right program varied by excnfpar_nfilvl_lem_20.
    val pstrat = prims_path_prefix(List(3), excnfpar_nfilvl_lem_20)
    (state: Tlstate[Tlseq]) =>
      val (downstate, mt) = pstrat.prims_downfun.apply(state)
      val rulestate = ruf.apply(downstate)
      pstrat.prims_upfun.apply(state, mt, rulestate)
  }

  def excnfpar_nfilvl_dis_fun (state : Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvl_dis0.primr_testfunc.apply (state)
    excnfpar_nfilvl_dis0.primr_appfunc.apply (state, rulearg)
  }

  // Restricts the \<||nf split to paths starting with 1.
  def excnfpar_ctxt_nfilvl_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    rfun_path_starts_with (excnfpar_nfilvl_dis_fun _, 1)(state)

  def excnfpar_nfilvl_ex_fun (state: Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvl_ex0.primr_testfunc.apply (state)
    excnfpar_nfilvl_ex0.primr_appfunc.apply (state, rulearg)
  }

  def excnfpar_nfilvl_false_fun (state: Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvl_false0.primr_testfunc.apply (state)
    excnfpar_nfilvl_false0.primr_appfunc.apply (state, rulearg)
  }

  def excnfpar_nfilvl_lst_h_fun (state: Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvl_lst_h0.primr_testfunc.apply (state)
    excnfpar_nfilvl_lst_h0.primr_appfunc.apply (state, rulearg)
  }

  def excnfpar_nfilvl_wstp_h_fun (state: Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvl_wstp_h0.primr_testfunc.apply (state)
    excnfpar_nfilvl_wstp_h0.primr_appfunc.apply (state, rulearg)
  }

  def excnfpar_nfilvl_blck_h_fun (state: Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvl_blck_h0.primr_testfunc.apply (state)
    excnfpar_nfilvl_blck_h0.primr_appfunc.apply (state, rulearg)
  }

  def excnfpar_nfilvl_stp_h_fun (state: Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvl_stp_h0.primr_testfunc.apply (state)
    excnfpar_nfilvl_stp_h0.primr_appfunc.apply (state, rulearg)
  }

  def excnfpar_nfilvl_bstp_h_fun (state: Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvl_bstp_h0.primr_testfunc.apply (state)
    excnfpar_nfilvl_bstp_h0.primr_appfunc.apply (state, rulearg)
  }

  /***** nfilvr ****/

   def excnfpar_nfilvr_lem_fun (ruf: Function1[Tlstate[Tlseq],Tlstate[Tlseq]]) =
     { (state: Tlstate[Tlseq]) =>
       // Lowers into the right program of \||nf> and lifts back after ruf.
       val (downstate, mt) = excnfpar_nfilvr_lem0.prims_downfun.apply (state)
       val rulestate = ruf.apply (downstate)
       excnfpar_nfilvr_lem0.prims_upfun.apply (state, mt, rulestate)
     }

   def excnfpar_nfilvr_ctxtlem_fun(ruf: Function1[Tlstate[Tlseq], Tlstate[Tlseq]]) = {
     // Prefix 3 for the right program of \||nf>.
     val pstrat = prims_path_prefix(List(3), excnfpar_nfilvr_lem0)
     (state: Tlstate[Tlseq]) =>
       val (downstate, mt) = pstrat.prims_downfun.apply(state)
       val rulestate = ruf.apply(downstate)
       pstrat.prims_upfun.apply(state, mt, rulestate)
   }

  def excnfpar_nfilvr_lem_2_fun (ruf: Function1[Tlstate[Tlseq],Tlstate[Tlseq]]) =
    { (state: Tlstate[Tlseq]) =>
      // Lowers through the second \||nf> lemma into the left program.
      val (downstate, mt) = excnfpar_nfilvr_lem_20.prims_downfun.apply (state)
      val rulestate = ruf.apply (downstate)
      excnfpar_nfilvr_lem_20.prims_upfun.apply (state, mt, rulestate)
    }

  def excnfpar_nfilvr_ctxtlem_2_fun(ruf: Function1[Tlstate[Tlseq], Tlstate[Tlseq]]) = {
    // Prefix 1 for the left program varied by excnfpar_nfilvr_lem_20.
    val pstrat = prims_path_prefix(List(1), excnfpar_nfilvr_lem_20)
    (state: Tlstate[Tlseq]) =>
      val (downstate, mt) = pstrat.prims_downfun.apply(state)
      val rulestate = ruf.apply(downstate)
      pstrat.prims_upfun.apply(state, mt, rulestate)
  }

  def excnfpar_nfilvr_dis_fun (state : Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvr_dis0.primr_testfunc.apply (state)
    excnfpar_nfilvr_dis0.primr_appfunc.apply (state, rulearg)
  }

  // Restricts the \||nf> split to paths starting with 3.
  def excnfpar_ctxt_nfilvr_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    rfun_path_starts_with (excnfpar_nfilvr_dis_fun _, 3)(state)

  def excnfpar_nfilvr_ex_fun (state: Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvr_ex0.primr_testfunc.apply (state)
    excnfpar_nfilvr_ex0.primr_appfunc.apply (state, rulearg)
  }

  def excnfpar_nfilvr_false_fun (state: Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvr_false0.primr_testfunc.apply (state)
    excnfpar_nfilvr_false0.primr_appfunc.apply (state, rulearg)
  }

  def excnfpar_nfilvr_lst_h_fun (state: Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvr_lst_h0.primr_testfunc.apply (state)
    excnfpar_nfilvr_lst_h0.primr_appfunc.apply (state, rulearg)
  }

  def excnfpar_nfilvr_wstp_h_fun (state: Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvr_wstp_h0.primr_testfunc.apply (state)
    excnfpar_nfilvr_wstp_h0.primr_appfunc.apply (state, rulearg)
  }

  def excnfpar_nfilvr_blck_h_1_fun (state: Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvr_blck_h_10.primr_testfunc.apply (state)
    excnfpar_nfilvr_blck_h_10.primr_appfunc.apply (state, rulearg)
  }

  def excnfpar_nfilvr_stp_h_fun (state: Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvr_stp_h0.primr_testfunc.apply (state)
    excnfpar_nfilvr_stp_h0.primr_appfunc.apply (state, rulearg)
  }

  def excnfpar_nfilvr_bstp_h_fun (state: Tlstate[Tlseq]) = {
    val rulearg = excnfpar_nfilvr_bstp_h0.primr_testfunc.apply (state)
    excnfpar_nfilvr_bstp_h0.primr_appfunc.apply (state, rulearg)
  }

  /***** nfilv ****/

   def excnfpar_nfilv_lem_1_fun (ruf: Function1[Tlstate[Tlseq],Tlstate[Tlseq]]) =
     { (state: Tlstate[Tlseq]) =>
       // Lowers into the left program of \||nf through lemma 1.
       val (downstate, mt) = excnfpar_nfilv_lem_10.prims_downfun.apply (state)
       val rulestate = ruf.apply (downstate)
       excnfpar_nfilv_lem_10.prims_upfun.apply (state, mt, rulestate)
     }

   def excnfpar_nfilv_ctxtlem_1_fun(ruf: Function1[Tlstate[Tlseq], Tlstate[Tlseq]]) = {
     // Prefix 1 for the left program.
     val pstrat = prims_path_prefix(List(1), excnfpar_nfilv_lem_10)
     (state: Tlstate[Tlseq]) =>
       val (downstate, mt) = pstrat.prims_downfun.apply(state)
       val rulestate = ruf.apply(downstate)
       pstrat.prims_upfun.apply(state, mt, rulestate)
   }

  def excnfpar_nfilv_lem_2_fun (ruf: Function1[Tlstate[Tlseq],Tlstate[Tlseq]]) =
    { (state: Tlstate[Tlseq]) =>
      val (downstate, mt) = excnfpar_nfilv_lem_20.prims_downfun.apply (state)
      val rulestate = ruf.apply (downstate)
      excnfpar_nfilv_lem_20.prims_upfun.apply (state, mt, rulestate)
    }

  def excnfpar_nfilv_ctxtlem_2_fun(ruf: Function1[Tlstate[Tlseq], Tlstate[Tlseq]]) = {
    // Prefix 3 for the right program of \||nf.
    val pstrat = prims_path_prefix(List(3), excnfpar_nfilv_lem_20)
    (state: Tlstate[Tlseq]) =>
      val (downstate, mt) = pstrat.prims_downfun.apply(state)
      val rulestate = ruf.apply(downstate)
      pstrat.prims_upfun.apply(state, mt, rulestate)
  }

  def excnfpar_nfilv_lem_lbl1_fun (ruf: Function1[Tlstate[Tlseq],Tlstate[Tlseq]]) =
    { (state: Tlstate[Tlseq]) =>
      // Lowers into the left label position of \||nf, so ruf works on the label formula.
      val (downstate, mt) = excnfpar_nfilv_lem_lbl10.prims_downfun.apply (state)
      val rulestate = ruf.apply (downstate)
      excnfpar_nfilv_lem_lbl10.prims_upfun.apply (state, mt, rulestate)
    }

  def excnfpar_nfilv_ctxtlem_lbl1_fun(ruf: Function1[Tlstate[Tlseq], Tlstate[Tlseq]]) = {
    // Prefix 0, the left label.
    val pstrat = prims_path_prefix(List(0), excnfpar_nfilv_lem_lbl10)
    (state: Tlstate[Tlseq]) =>
      val (downstate, mt) = pstrat.prims_downfun.apply(state)
      val rulestate = ruf.apply(downstate)
      pstrat.prims_upfun.apply(state, mt, rulestate)
  }

  def excnfpar_nfilv_lem_lbl2_fun (ruf: Function1[Tlstate[Tlseq],Tlstate[Tlseq]]) =
    { (state: Tlstate[Tlseq]) =>
      val (downstate, mt) = excnfpar_nfilv_lem_lbl20.prims_downfun.apply (state)
      val rulestate = ruf.apply (downstate)
      excnfpar_nfilv_lem_lbl20.prims_upfun.apply (state, mt, rulestate)
    }

  def excnfpar_nfilv_ctxtlem_lbl2_fun(ruf: Function1[Tlstate[Tlseq], Tlstate[Tlseq]]) = {
    // Prefix 2, the right label.
    val pstrat = prims_path_prefix(List(2), excnfpar_nfilv_lem_lbl20)
    (state: Tlstate[Tlseq]) =>
      val (downstate, mt) = pstrat.prims_downfun.apply(state)
      val rulestate = ruf.apply(downstate)
      pstrat.prims_upfun.apply(state, mt, rulestate)
  }

  // ContextSplitFuns1 to 6 forward to the path-restricted dis functions, in the order of
  // excnfpar_context_split_funs.
  def anonfunExcnfparContextSplitFuns1(state : Tlstate[Tlseq]): Tlstate[Tlseq] = excnfpar_ctxt_nfilv_dis_1_fun(state)

  def anonfunExcnfparContextSplitFuns2(state: Tlstate[Tlseq]): Tlstate[Tlseq] = excnfpar_ctxt_nfilv_dis_2_fun(state)

  def anonfunExcnfparContextSplitFuns3(state: Tlstate[Tlseq]): Tlstate[Tlseq] = excnfpar_ctxt_nfilvl_dis_fun(state)

  def anonfunExcnfparContextSplitFuns4(state: Tlstate[Tlseq]): Tlstate[Tlseq] = excnfpar_ctxt_nfilvlb_dis_fun(state)

 def anonfunExcnfparContextSplitFuns5(state: Tlstate[Tlseq]): Tlstate[Tlseq] = excnfpar_ctxt_nfilvr_dis_fun(state)

 def anonfunExcnfparContextSplitFuns6(state: Tlstate[Tlseq]): Tlstate[Tlseq] = excnfpar_ctxt_nfilvrb_dis_fun(state)

  // FirstCtxtlemFuns1 to 4 forward to the four one-sided prefixed lemma functions.
  def anonfunExcnfparFirstCtxtlemFuns1(ruf: Function1[Tlstate[Tlseq], Tlstate[Tlseq]]): Function1[Tlstate[Tlseq], Tlstate[Tlseq]] = excnfpar_nfilvl_ctxtlem_fun(ruf)

  def anonfunExcnfparFirstCtxtlemFuns2(ruf: Function1[Tlstate[Tlseq], Tlstate[Tlseq]]): Function1[Tlstate[Tlseq], Tlstate[Tlseq]] = excnfpar_nfilvlb_ctxtlem_fun(ruf)

  def anonfunExcnfparFirstCtxtlemFuns3(ruf: Function1[Tlstate[Tlseq], Tlstate[Tlseq]]): Function1[Tlstate[Tlseq], Tlstate[Tlseq]] = excnfpar_nfilvr_ctxtlem_fun(ruf)

  def anonfunExcnfparFirstCtxtlemFuns4(ruf: Function1[Tlstate[Tlseq], Tlstate[Tlseq]]): Function1[Tlstate[Tlseq], Tlstate[Tlseq]] = excnfpar_nfilvrb_ctxtlem_fun(ruf)

  // SplitFuns1 to 6 forward to the unrestricted dis functions, in the order of
  // excnfpar_split_funs.
  def anonfunExcnfparSplitFuns1 (state : Tlstate[Tlseq]): Tlstate[Tlseq] = excnfpar_nfilv_dis_1_fun(state)

   def anonfunExcnfparSplitFuns2 (state : Tlstate[Tlseq]): Tlstate[Tlseq] = excnfpar_nfilv_dis_2_fun(state)

   def anonfunExcnfparSplitFuns3 (state : Tlstate[Tlseq]): Tlstate[Tlseq] = excnfpar_nfilvl_dis_fun(state)

   def anonfunExcnfparSplitFuns4 (state : Tlstate[Tlseq]): Tlstate[Tlseq] = excnfpar_nfilvlb_dis_fun(state)

   def anonfunExcnfparSplitFuns5 (state : Tlstate[Tlseq]): Tlstate[Tlseq] = excnfpar_nfilvr_dis_fun(state)

   def anonfunExcnfparSplitFuns6 (state : Tlstate[Tlseq]): Tlstate[Tlseq] = excnfpar_nfilvrb_dis_fun(state)

   // Function form of the vl-nfilv split: a \||nf term becomes the disjunction of its \<||nf and
   // \||nf> forms.
   def excnfpar_nfilv_fun(state : Tlstate[Tlseq]) = {
     val rulearg = excnfpar_nfilv0.primr_testfunc.apply (state)
     excnfpar_nfilv0.primr_appfunc.apply (state, rulearg)
   }

  // State test for sparam_nonblocking. It collects the procedure declarations of the current
  // unit's spec declarations and asks the matched program whether it is nonblocking with respect
  // to them, passing Nil as the second argument.
  def nonblocking_tst(state : Tlstate[Prog]): Boolean = {
    val mbeta = state.st_obj
    val pdecls = state.st_devinfo.devinfounit.specdecls.map((x: Anydeclaration) => x.declprocdecl)
    mbeta.nonblockingp(pdecls,Nil)
  }

  // Turns nonblocking_tst into a parameter test on the program matched by mbeta. The ev rules
  // apply it to [PL $chi].
  def sparam_nonblocking (mbeta : PatProg) = Param.mksparam_state_tst(mbeta, nonblocking_tst _)

  // true unless alpha is an expression program whose formula is true
  def anonfunExcnfparNfilvTrueCom01(alpha : Prog): Boolean = !alpha.exprprogp || !alpha.fma.truep

   def excnfpar_nfilv_live_1_fun (state : Tlstate[Tlseq]) = {
     val rulearg = excnfpar_nfilv_live_10.primr_testfunc.apply (state)
     excnfpar_nfilv_live_10.primr_appfunc.apply (state, rulearg)
   }

   def excnfpar_nfilv_live_2_fun (state : Tlstate[Tlseq]) = {
     val rulearg = excnfpar_nfilv_live_20.primr_testfunc.apply (state)
     excnfpar_nfilv_live_20.primr_appfunc.apply (state, rulearg)
   }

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
  // Introduces a fresh flexible counter variable cxp for the eventuality evphi
  def param_nfilv_ev_app[A](state : Tlstate[A], phis : List[Expr], evphi : Expr) : Tlstate[(((Expr, Expr), Expr), (List[Xov], (Expr, Expr)))] = {
    // Drops the eventuality conjunct, so that psi is built only from the remaining conjuncts.
    val restphis = Primitive.remove(evphi, phis)
    // Every variable of the state is put into both the candidate list and the forbidden list of
    // get_new_var_for_type.
    val forbidden = state.st_allvars
    val devinfo = state.st_devinfo
    // Spec variables come from the module's spec when the current unit is a module name. Otherwise
    // they are the determined union of the data spec's variables and BoolSpec's variables.
    val spec_patvs = if (devinfo.devinfocurrentunit.modulenamep) devinfo.devinfodvg.get_module_dvg(devinfo.devinfocurrentunit.name).modulespec.specvars else Primitive.detunion(devinfo.devinfosysinfo.sysdatas.dataspec.specvars, BoolSpec.specvars)
    val pats = forbidden ::: spec_patvs
    // Requests one new variable of nat_type. It becomes the single element of vl, so the rule's ex
    // $vl binds exactly this counter.
    val cxp = Variables.get_new_var_for_type(nat_type, true, pats, forbidden, true)
    // cxp1 and cxp2 are the primed and double-primed forms of the counter. The three formulas
    // below relate the counter's values across a step.
    val cxp1 = ExprConstrs.mkprime(cxp)
    val cxp2 = ExprConstrs.mkdprime(cxp)
    val phi = evphi.fma
    val psi = FormulaFct.mk_t_f_conjunction(restphis)
    val vl = List(cxp)
    // tau3 is cxp' = cxp''.
    val tau3 = Exprfuns.mkeq(cxp1, cxp2)
    // tau is cxp = succ(cxp'). For example, cxp = 5 holds only with cxp' = 4, so a counter value
    // of 0 can satisfy no instance of tau.
    val tau = Exprfuns.mkeq(cxp, ExprConstrs.mkap(nat_succ_op, List(cxp1)))
    // tau0 is cxp = cxp', which keeps the counter unchanged.
    val tau0 = Exprfuns.mkeq(cxp, cxp1)
    // The nesting ((tau3, tau), tau0), (vl, (phi, psi)) must match the PatPair built in
    // sparam_nfilv_ev, which binds each part to its metavariable.
    state.setSt_obj((((tau3, tau), tau0), (vl, (phi, psi))))
  }

  // The test half. It splits chi and finds the eventuality conjunct right away, while the
  // fresh-variable work in param_nfilv_ev_app is deferred in the returned thunk.
  def param_nfilv_ev_tst(state : Tlstate[Expr]) : () => Tlstate[(((Expr, Expr), Expr), (List[Xov], (Expr, Expr)))] = {
    val chi = state.st_obj
    // For chi = A and B and E, where only E satisfies evp, the conjuncts are [A, B, E]. find then
    // picks E, and psi is built from A and B.
    val phis = chi.split_conjunction
    // Takes the conjunct found by Primitive.find with evp, testing every conjunct of chi.
    val evphi = Primitive.find((x : Expr) =>  x.evp, phis)
    () => param_nfilv_ev_app(state, phis, evphi)
  }

  // Binds the pattern chi to the state's object and maps the nested tuple produced by
  // param_nfilv_ev_tst onto tau3, tau, tau0, vl, phi and psi.
  def sparam_nfilv_ev(chi : PatExpr, vl : PatVl, tau3 : PatExpr, tau : PatExpr, tau0 : PatExpr, phi : PatExpr, psi : PatExpr) : Tlstate[HashMap[MVentry, Any]] => () => Tlstate[HashMap[MVentry, Any]]
  = Param.mksparam_state(chi, PatPair.toPatPair((new PatPair(new PatPair(tau3, tau), tau0), new PatPair(vl, new PatPair(phi, psi)))), param_nfilv_ev_tst _)

  // Function form of vl-nfilv ev 1: test, then application.
  def excnfpar_nfilv_ev_1_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excnfpar_nfilv_ev_10.primr_testfunc(state)
    excnfpar_nfilv_ev_10.primr_appfunc(state, rulearg)
  }

  def excnfpar_nfilv_ev_2_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excnfpar_nfilv_ev_20.primr_testfunc(state)
    excnfpar_nfilv_ev_20.primr_appfunc(state, rulearg)
  }

  // Same counter setup as param_nfilv_ev_app. Only the three formulas built from cxp, cxp1 and
  // cxp2 differ.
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
    // Here tau is cxp' = succ(cxp''). For example, cxp' = 3 needs cxp'' = 2.
    val tau = Exprfuns.mkeq(cxp1, ExprConstrs.mkap(nat_succ_op, List(cxp2)))
    // tau3 is cxp = cxp' and not cxp' < cxp''. With cxp = cxp' = 3 and cxp'' = 2 it holds, because
    // 3 < 2 is false.
    val tau3 = Exprfuns.mkcon(Exprfuns.mkeq(cxp, cxp1), Exprfuns.mkneg(ExprConstrs.mkap(nat_less_op, List(cxp1, cxp2))))
    // tau0 is just not cxp' < cxp''. For cxp' = 2 and cxp'' = 3 it is false.
    val tau0 = Exprfuns.mkneg(ExprConstrs.mkap(nat_less_op, List(cxp1, cxp2)))
    state.setSt_obj((((tau3, tau), tau0), (vl, (phi, psi))))
  }

  // Test half of the newev parameter. It has the same split and evp search as param_nfilv_ev_tst,
  // and defers param_nfilv_newev_app.
  def param_nfilv_newev_tst(state : Tlstate[Expr]) : () => Tlstate[(((Expr, Expr), Expr), (List[Xov], (Expr, Expr)))] = {
    val chi = state.st_obj
    val phis = chi.split_conjunction
    val evphi = Primitive.find((x : Expr) =>  x.evp, phis)
    () => param_nfilv_newev_app(state, phis, evphi)
  }

  // Uses the same tuple layout as sparam_nfilv_ev, so both parameters bind identical metavariables
  // with different formulas.
  def sparam_nfilv_newev(chi : PatExpr, vl : PatVl, tau3 : PatExpr, tau : PatExpr, tau0 : PatExpr, phi : PatExpr, psi : PatExpr) : Tlstate[HashMap[MVentry, Any]] => () => Tlstate[HashMap[MVentry, Any]]
  = Param.mksparam_state(chi, PatPair.toPatPair((new PatPair(new PatPair(tau3, tau), tau0), new PatPair(vl, new PatPair(phi, psi)))), param_nfilv_newev_tst _)

  // Function form of the newev rule on the left program.
  def excnfpar_nfilv_newev_1_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excnfpar_nfilv_newev_10.primr_testfunc(state)
    excnfpar_nfilv_newev_10.primr_appfunc(state, rulearg)
  }

  def excnfpar_nfilv_newev_2_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excnfpar_nfilv_newev_20.primr_testfunc(state)
    excnfpar_nfilv_newev_20.primr_appfunc(state, rulearg)
  }

  // The remaining _fun methods each run their primitive's test and then its application in one
  // call, returning the resulting state.
  def excnfpar_nfilv_false_1_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excnfpar_nfilv_false_10.primr_testfunc(state)
    excnfpar_nfilv_false_10.primr_appfunc(state, rulearg)
  }

  def excnfpar_nfilv_false_2_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excnfpar_nfilv_false_20.primr_testfunc(state)
    excnfpar_nfilv_false_20.primr_appfunc(state, rulearg)
  }

  def excnfpar_nfilv_true_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excnfpar_nfilv_true0.primr_testfunc(state)
    excnfpar_nfilv_true0.primr_appfunc(state, rulearg)
  }

  def excnfpar_nfilv_true_2_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excnfpar_nfilv_true_20.primr_testfunc(state)
    excnfpar_nfilv_true_20.primr_appfunc(state, rulearg)
  }

  def excnfpar_nfilv_true_com_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excnfpar_nfilv_true_com0.primr_testfunc(state)
    excnfpar_nfilv_true_com0.primr_appfunc(state, rulearg)
  }

  def excnfpar_nfilv_last_1_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excnfpar_nfilv_last_10.primr_testfunc(state)
    excnfpar_nfilv_last_10.primr_appfunc(state, rulearg)
  }

  def excnfpar_nfilv_last_2_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excnfpar_nfilv_last_20.primr_testfunc(state)
    excnfpar_nfilv_last_20.primr_appfunc(state, rulearg)
  }

  def excnfpar_nfilv_ex_1_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excnfpar_nfilv_ex_10.primr_testfunc(state)
    excnfpar_nfilv_ex_10.primr_appfunc(state, rulearg)
  }

  def excnfpar_nfilv_ex_2_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excnfpar_nfilv_ex_20.primr_testfunc(state)
    excnfpar_nfilv_ex_20.primr_appfunc(state, rulearg)
  }

  def excnfpar_nfilv_dis_1_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excnfpar_nfilv_dis_10.primr_testfunc(state)
    excnfpar_nfilv_dis_10.primr_appfunc(state, rulearg)
  }

  // Admits the left-program split only at paths starting with 1.
  def excnfpar_ctxt_nfilv_dis_1_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    Genrule.rfun_path_starts_with(excnfpar_nfilv_dis_1_fun _, 1).apply(state)
  }

  def excnfpar_nfilv_dis_2_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excnfpar_nfilv_dis_20.primr_testfunc(state)
    excnfpar_nfilv_dis_20.primr_appfunc(state, rulearg)
  }

  def excnfpar_ctxt_nfilv_dis_2_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    // Admits the right-program split only at paths starting with 3.
    Genrule.rfun_path_starts_with(excnfpar_nfilv_dis_2_fun _, 3).apply(state)
  }

  def excnfpar_nfilv_blck_1_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excnfpar_nfilv_blck_10.primr_testfunc(state)
    excnfpar_nfilv_blck_10.primr_appfunc(state, rulearg)
  }

  def excnfpar_nfilv_blck_2_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excnfpar_nfilv_blck_20.primr_testfunc(state)
    excnfpar_nfilv_blck_20.primr_appfunc(state, rulearg)
  }

  def excnfpar_nfilv_com_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excnfpar_nfilv_com0.primr_testfunc(state)
    excnfpar_nfilv_com0.primr_appfunc(state, rulearg)
  }

  def excnfpar_nfilv_ass_1_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excnfpar_nfilv_ass_10.primr_testfunc(state)
    excnfpar_nfilv_ass_10.primr_appfunc(state, rulearg)
  }

  def excnfpar_nfilv_ass_2_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excnfpar_nfilv_ass_20.primr_testfunc(state)
    excnfpar_nfilv_ass_20.primr_appfunc(state, rulearg)
  }

  // Asks the user which interleaved process takes the step
  def excnfpar_nfilv_weak_app(in : Prog) : Prog = {
    // The interleaved subprograms, in the order that tl_split_interleave returns them, become the
    // choice list.
    val subs = ParprogsFct.tl_split_interleave(in)
    // Each subprogram is rendered with lformat and "~A" to label its button.
    val inputlist = subs.map(sub => Prettyprint.lformat("~A", sub))
    // The first component of print_buttonlist's result is taken as the chosen index.
    val no = OutputFunctions.print_buttonlist(
      "Nfilv",
      "Which process shall take a step?",
      inputlist)._1
    // That index must refer to the same order produced by tl_split_interleave, since
    // tl_choose_interleave applies it to the same program.
    ParprogsFct.tl_choose_interleave(no, in)
  }

  // Function form of the weak rule. Calling it opens the process-choice dialog through the
  // primitive's parameter function.
  def excnfpar_nfilv_weak_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excnfpar_nfilv_weak0.primr_testfunc(state)
    excnfpar_nfilv_weak0.primr_appfunc(state, rulearg)
  }
}
