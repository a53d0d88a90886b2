package kiv.tl

import kiv.parser.Parse._
import kiv.signature.GlobalSig._
import kiv.util.Hashval._
import kiv.tl.Genrule._
import kiv.tl.OperatorFct._
import kiv.tl.Param._
import kiv.tl.ParprogsFct._
import kiv.tl.StrategyFct._

/**
 * Rules for the nf interleaving operators. In [: $vl2 | $tau1 ::- $alpha \||nf $tau2 ::- $beta]
 * the operands sit at positions 0 (left label), 1 (left program), 2 (right label) and 3 (right
 * program). Every path argument below (List(n), r_path_starts_with, r_path_equal) uses these
 * positions.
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
   * Keyed by hashval_vl_nfiparlb, the operator its lemma rewrites. The excnfpar_lems lists below
   * repeat this key for the same strategy.
   */
  val excnfpar_nfilvlb_lem = new Strategy[Tlseq, Tlseq](hashval_vl_nfiparlb, anonfunExcnfpar_nfilvlb_lem1 _)

  /**
   * In \<||nfb all rules act on the right program, so the context lemma and the dis split are
   * restricted to position 3. The \||nfb> group mirrors this with position 1.
   */
  val excnfpar_nfilvlb_ctxtlem = s_path_prefix(List(3), excnfpar_nfilvlb_lem)

  val excnfpar_nfilvlb_ctxtprimlem = prims_path_prefix(List(3), excnfpar_nfilvlb_lem0)

  val excnfpar_nfilvlb_dis0 = primr_mlem("vl-nfilvlb dis",
    parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \<||nfb $tau2 ::- [PL $phi1 or $phi2]]
            <->    [: $vl2 | $tau1 ::- $beta \<||nfb $tau2 ::- [PL $phi1]]
                or [: $vl2 | $tau1 ::- $beta \<||nfb $tau2 ::- [PL $phi2]]"""))

  /**
   * Hash and name are copied from the primitive lemma, so the rule carries the lemma's identity.
   * Every Tlrule below is built this way.
   */
  val excnfpar_nfilvlb_dis = new Tlrule[Tlseq, Tlseq](excnfpar_nfilvlb_dis0.primr_hash, excnfpar_nfilvlb_dis0.primr_name,
    anonfunExcnfpar_nfilvlb_dis1 _)

  val excnfpar_ctxt_nfilvlb_dis = r_path_starts_with(excnfpar_nfilvlb_dis, 3)

  /**
   * Moves the quantifier out of the right program. sparam_quant derives $vl0 and $phi0 from $vl
   * and $phi, relative to the whole parallel expression given as its third argument.
   */
  val excnfpar_nfilvlb_ex0 = primr_pmlem("vl-nfilvlb ex",
    parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \<||nfb $tau2 ::- [PL ex $vl. $phi]]
             <-> ex $vl0. [: $vl2 | $tau1 ::- $beta \<||nfb $tau2 ::- [PL $phi0]]"""),
      sparam_quant(vlmv, phimv, parse_patexpr("[: $vl2 | $tau1 ::- $beta \\<||nfb $tau2 ::- [PL ex $vl. $phi]]"), vl0mv, phi0mv))

  val excnfpar_nfilvlb_ex = new Tlrule[Tlseq, Tlseq](excnfpar_nfilvlb_ex0.primr_hash, excnfpar_nfilvlb_ex0.primr_name,
    anonfunExcnfpar_nfilvlb_ex1 _)

  val excnfpar_nfilvlb_false0 = primr_mlem("vl-nfilvlb false",
    parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \<||nfb $tau2 ::- [PL false]]
            <-> false"""))

  val excnfpar_nfilvlb_false = new Tlrule[Tlseq, Tlseq](excnfpar_nfilvlb_false0.primr_hash,
    excnfpar_nfilvlb_false0.primr_name, anonfunExcnfpar_nfilvlb_false1 _)

  /**
   * If the right program terminates now (tl-dnf(..., last)), the \<||nfb formula is false. Only
   * the stp and wstp cases continue.
   */
  val excnfpar_nfilvlb_lst_h0 = primr_mlem("vl-nfilvlb lst",
    parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \<||nfb $tau2 ::- [PL tl-dnf($tau, true, last)]]
            <-> false"""))

  val excnfpar_nfilvlb_lst_h = new Tlrule[Tlseq, Tlseq](excnfpar_nfilvlb_lst_h0.primr_hash,
    excnfpar_nfilvlb_lst_h0.primr_name, anonfunExcnfpar_nfilvlb_lst_h1 _)

  /**
   * After the right program's step, the result goes back to the plain \||nf operator under \X. The
   * step's remainder $phi0 is conjoined with $phi.
   */
  val excnfpar_nfilvlb_stp_h0 = primr_pmlem("vl-nfilvlb stp",
    parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \<||nfb $tau2 ::- [PL tl-dnf($tau, $blck, \X $phi)]]
             <-> ex $vl0. tl-dnf($tau0, $blck,
                                 \X [: $vl2 | $tau1 ::- $beta \||nf $tau2 ::- [PL $phi0 and $phi]] )"""),
      par_ilv_stp_sparam(blckmv, taumv, phimv, parse_patexpr("""[: $vl2 |    $tau1 ::- $beta
                                 \||nf $tau2 ::- [PL tl-dnf($tau,$blck, \X $phi)] ]"""), vl0mv, tau0mv, phi0mv))

  val excnfpar_nfilvlb_stp_h = new Tlrule[Tlseq, Tlseq](excnfpar_nfilvlb_stp_h0.primr_hash,
    excnfpar_nfilvlb_stp_h0.primr_name, anonfunExcnfpar_nfilvlb_stp_h1 _)

  val excnfpar_nfilvlb_wstp_h0 = primr_pmlem("vl-nfilvlb wstp",
    parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \<||nfb $tau2 ::- [PL tl-dnf($tau, $blck, \W $phi)]]
             <-> ex $vl0. tl-dnf($tau0, $blck,
                                 \X [: $vl2 | $tau1 ::- $beta \||nf $tau2 ::- [PL $phi0 and $phi]] )"""),
      par_ilv_stp_sparam(blckmv, taumv, phimv, parse_patexpr("""[: $vl2 |    $tau1 ::- $beta
                                 \||nf $tau2 ::- [PL tl-dnf($tau, $blck, \X $phi)] ]"""), vl0mv, tau0mv, phi0mv))

  val excnfpar_nfilvlb_wstp_h = new Tlrule[Tlseq, Tlseq](excnfpar_nfilvlb_wstp_h0.primr_hash,
    excnfpar_nfilvlb_wstp_h0.primr_name, anonfunExcnfpar_nfilvlb_wstp_h1 _)

  // \||nfb>
  val excnfpar_nfilvrb_lem0 = prims_dnf(prims_lem("vl-nfilvrb lem",
    parse_patexpr("""   \E ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
            -> (   [: $vl2 | $tau1 ::- $alpha1 \||nfb> $tau2 ::- $beta]
                -> [: $vl2 | $tau1 ::- $alpha2 \||nfb> $tau2 ::- $beta] )""")))

  val excnfpar_nfilvrb_lem = new Strategy[Tlseq, Tlseq](hashval_vl_nfiparrb, anonfunExcnfpar_nfilvrb_lem1 _)

  val excnfpar_nfilvrb_ctxtlem = s_path_prefix(List(1), excnfpar_nfilvrb_lem)

  val excnfpar_nfilvrb_ctxtprimlem = prims_path_prefix(List(1), excnfpar_nfilvrb_lem0)

  val excnfpar_nfilvrb_dis0 = primr_mlem("vl-nfilvrb dis",
    parse_patexpr("""    [: $vl2 | $tau1 ::- [PL $phi1 or $phi2] \||nfb> $tau2 ::- $beta]
            <->    [: $vl2 | $tau1 ::- [PL $phi1] \||nfb> $tau2 ::- $beta]
                or [: $vl2 | $tau1 ::- [PL $phi2] \||nfb> $tau2 ::- $beta]"""))

  val excnfpar_nfilvrb_dis = new Tlrule[Tlseq, Tlseq](excnfpar_nfilvrb_dis0.primr_hash, excnfpar_nfilvrb_dis0.primr_name,
    anonfunExcnfpar_nfilvrb_dis1 _)

  val excnfpar_ctxt_nfilvrb_dis = r_path_starts_with(excnfpar_nfilvrb_dis, 1)

  val excnfpar_nfilvrb_ex0 = primr_pmlem("vl-nfilvrb ex",
    parse_patexpr("""    [: $vl2 | $tau1 ::- [PL ex $vl. $phi] \||nfb> $tau2 ::- $beta]
             <-> ex $vl0. [: $vl2 | $tau1 ::- [PL $phi0] \||nfb> $tau2 ::- $beta]"""),
      sparam_quant(vlmv, phimv, parse_patexpr("[: $vl2 | $tau1 ::- [PL ex $vl. $phi] \\||nfb> $tau2 ::- $beta]"), vl0mv, phi0mv))

  val excnfpar_nfilvrb_ex = new Tlrule[Tlseq, Tlseq](excnfpar_nfilvrb_ex0.primr_hash, excnfpar_nfilvrb_ex0.primr_name,
    anonfunExcnfpar_nfilvrb_ex1 _)

  val excnfpar_nfilvrb_false0 = primr_mlem("vl-nfilvrb false",
    parse_patexpr("""    [: $vl2 | $tau1 ::- [PL false] \||nfb> $tau2 ::- $beta]
            <-> false"""))

  val excnfpar_nfilvrb_false = new Tlrule[Tlseq, Tlseq](excnfpar_nfilvrb_false0.primr_hash,
    excnfpar_nfilvrb_false0.primr_name, anonfunExcnfpar_nfilvrb_false1 _)

  /**
   * Mirror of the \<||nfb lst rule. The metavariables $tau1 and $tau2 only swap names here; the
   * matched operand is still the left program at position 1.
   */
  val excnfpar_nfilvrb_lst_h0 = primr_mlem("vl-nfilvrb lst",
    parse_patexpr("""    [: $vl2 | $tau2 ::- [PL tl-dnf($tau, true, last)] \||nfb> $tau1 ::- $beta]
            <-> false"""))

  val excnfpar_nfilvrb_lst_h = new Tlrule[Tlseq, Tlseq](excnfpar_nfilvrb_lst_h0.primr_hash,
    excnfpar_nfilvrb_lst_h0.primr_name, anonfunExcnfpar_nfilvrb_lst_h1 _)

  val excnfpar_nfilvrb_stp_h0 = primr_pmlem("vl-nfilvrb stp",
    parse_patexpr("""    [: $vl2 | $tau2 ::- [PL tl-dnf($tau, $blck, \X $phi)] \||nfb> $tau1 ::- $beta]
             <-> ex $vl0. tl-dnf($tau0, $blck,
                                 \X [: $vl2 | $tau2 ::- [PL $phi0 and $phi] \||nf $tau1 ::- $beta] )"""),
      par_ilv_stp_sparam(blckmv, taumv, phimv, parse_patexpr("""[: $vl2 |    $tau2 ::- [PL tl-dnf($tau, $blck, \X $phi)]
                                 \||nf $tau1 ::- $beta ]"""), vl0mv, tau0mv, phi0mv))

  val excnfpar_nfilvrb_stp_h = new Tlrule[Tlseq, Tlseq](excnfpar_nfilvrb_stp_h0.primr_hash,
    excnfpar_nfilvrb_stp_h0.primr_name, anonfunExcnfpar_nfilvrb_stp_h1 _)

  val excnfpar_nfilvrb_wstp_h0 = primr_pmlem("vl-nfilvrb wstp",
    parse_patexpr("""    [: $vl2 | $tau2 ::- [PL tl-dnf($tau, $blck, \W $phi)] \||nfb> $tau1 ::- $beta]
             <-> ex $vl0. tl-dnf($tau0, $blck,
                                 \X [: $vl2 | $tau2 ::- [PL $phi0 and $phi] \||nf $tau1 ::- $beta] )"""),
      par_ilv_stp_sparam(blckmv, taumv, phimv, parse_patexpr("""[: $vl2 |    $tau2 ::- [PL tl-dnf($tau, $blck, \X $phi)]
                                 \||nf $tau1 ::- $beta ]"""), vl0mv, tau0mv, phi0mv))

  val excnfpar_nfilvrb_wstp_h = new Tlrule[Tlseq, Tlseq](excnfpar_nfilvrb_wstp_h0.primr_hash,
    excnfpar_nfilvrb_wstp_h0.primr_name, anonfunExcnfpar_nfilvrb_wstp_h1 _)

  // \<||nf
  val excnfpar_nfilvl_lem0 = prims_dnf(prims_lem("vl-nfilvl lem",
    parse_patexpr("""   \E ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
            -> (   [: $vl2 | $tau1 ::- $alpha1 \<||nf $tau2 ::- $beta]
                -> [: $vl2 | $tau1 ::- $alpha2 \<||nf $tau2 ::- $beta] )""")))

  val excnfpar_nfilvl_lem = new Strategy[Tlseq, Tlseq](hashval_vl_nfiparl, anonfunExcnfpar_nfilvl_lem1 _)

  val excnfpar_nfilvl_ctxtlem = s_path_prefix(List(1), excnfpar_nfilvl_lem)

  val excnfpar_nfilvl_ctxtprimlem = prims_path_prefix(List(1), excnfpar_nfilvl_lem0)

  /**
   * \<||nf has context lemmas for both programs (positions 1 and 3). \<||nfb and \||nfb> have one
   * each.
   */
  val excnfpar_nfilvl_lem_20 = prims_dnf(prims_lem("vl-nfilvl lem 2",
    parse_patexpr("""   \E ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
            -> (   [: $vl2 | $tau2 ::- $beta \<||nf $tau1 ::- $alpha1]
                -> [: $vl2 | $tau2 ::- $beta \<||nf $tau1 ::- $alpha2] )""")))

  val excnfpar_nfilvl_lem_2 = new Strategy[Tlseq, Tlseq](hashval_vl_nfiparl, anonfunExcnfpar_nfilvl_lem_21 _)

  val excnfpar_nfilvl_ctxtlem_2 = s_path_prefix(List(3), excnfpar_nfilvl_lem_2)

  val excnfpar_nfilvl_ctxtprimlem_2 = prims_path_prefix(List(3), excnfpar_nfilvl_lem_20)

  val excnfpar_nfilvl_dis0 = primr_mlem("vl-nfilvl dis",
    parse_patexpr("""    [: $vl2 | $tau1 ::- [PL $phi1 or $phi2] \<||nf $tau2 ::- $beta]
            <->    [: $vl2 | $tau1 ::- [PL $phi1] \<||nf $tau2 ::- $beta]
                or [: $vl2 | $tau1 ::- [PL $phi2] \<||nf $tau2 ::- $beta]"""))

  val excnfpar_nfilvl_dis = new Tlrule[Tlseq, Tlseq](excnfpar_nfilvl_dis0.primr_hash, excnfpar_nfilvl_dis0.primr_name,
    anonfunExcnfpar_nfilvl_dis1 _)

  val excnfpar_ctxt_nfilvl_dis = r_path_starts_with(excnfpar_nfilvl_dis, 1)

  val excnfpar_nfilvl_ex0 = primr_pmlem("vl-nfilvl ex",
    parse_patexpr("""    [: $vl2 | $tau1 ::- [PL ex $vl. $phi] \<||nf $tau2 ::- $beta]
             <-> ex $vl0. [: $vl2 | $tau1 ::- [PL $phi0] \<||nf $tau2 ::- $beta] """),
      sparam_quant(vlmv, phimv, parse_patexpr("[: $vl2 | $tau1 ::- [PL ex $vl. $phi] \\<||nf $tau2 ::- $beta]"), vl0mv, phi0mv))

  val excnfpar_nfilvl_ex = new Tlrule[Tlseq, Tlseq](excnfpar_nfilvl_ex0.primr_hash, excnfpar_nfilvl_ex0.primr_name,
    anonfunExcnfpar_nfilvl_ex1 _)

  val excnfpar_nfilvl_false0 = primr_mlem("vl-nfilvl false",
    parse_patexpr("""    [: $vl2 | $tau1 ::- [PL false] \<||nf $tau2 ::- $beta]
            <-> false"""))

  val excnfpar_nfilvl_false = new Tlrule[Tlseq, Tlseq](excnfpar_nfilvl_false0.primr_hash,
    excnfpar_nfilvl_false0.primr_name, anonfunExcnfpar_nfilvl_false1 _)

  /**
   * The left program terminates. sparam_stp extracts $tau and $blck from its step, and sparam_last
   * derives $tau0 and $blck0 from them. The parallel then reduces to [: $vl2 | $beta] alone, and
   * the right label is dropped.
   */
  val excnfpar_nfilvl_lst_h0 = primr_pmlem("vl-nfilvl lst",
    parse_patexpr("""    [: $vl2 | $tau1 ::- [PL tl-dnf($tau, $blck, last)] \<||nf $tau2 ::- $beta]
             <-> tl-dnf($tau0 and true and $blck0, true, \W true) and [: $vl2 | $beta]"""),
      sparam_and(
        sparam_stp(taumv, blckmv),
      sparam_last(taumv, blckmv, tau0mv, blck0mv) ))

  val excnfpar_nfilvl_lst_h = new Tlrule[Tlseq, Tlseq](excnfpar_nfilvl_lst_h0.primr_hash,
    excnfpar_nfilvl_lst_h0.primr_name, anonfunExcnfpar_nfilvl_lst_h1 _)

  /**
   * Splits \W into its last case and its \X case, so that the lst rule and the blck/stp/bstp rules
   * can each handle one.
   */
  val excnfpar_nfilvl_wstp_h0 = primr_mlem("vl-nfilvl wstp",
    parse_patexpr("""    [: $vl2 | $tau1 ::- [PL tl-dnf($tau, $blck, \W $phi)] \<||nf $tau2 ::- $beta]
            <->    [: $vl2 | $tau1 ::- [PL tl-dnf($tau, $blck, last)] \<||nf $tau2 ::- $beta]
                or [: $vl2 | $tau1 ::- [PL tl-dnf($tau, $blck, \X $phi)] \<||nf $tau2 ::- $beta] """))

  val excnfpar_nfilvl_wstp_h = new Tlrule[Tlseq, Tlseq](excnfpar_nfilvl_wstp_h0.primr_hash,
    excnfpar_nfilvl_wstp_h0.primr_name, anonfunExcnfpar_nfilvl_wstp_h1 _)

  /**
   * A step whose blocking flag is still true is split into not blocked and blocked. The stp rule
   * then takes the first case and the bstp rule the second.
   */
  val excnfpar_nfilvl_blck_h0 = primr_mlem("vl-nfilvl blck",
    parse_patexpr("""    [: $vl2 | $tau1 ::- [PL tl-dnf($tau, true, \X $phi)] \<||nf $tau2 ::- $beta]
            <->    [: $vl2 | $tau1 ::- [PL tl-dnf($tau, not blocked, \X $phi)] \<||nf $tau2 ::- $beta]
                or [: $vl2 | $tau1 ::- [PL tl-dnf($tau, blocked, \X $phi)] \<||nf $tau2 ::- $beta] """))

  val excnfpar_nfilvl_blck_h = new Tlrule[Tlseq, Tlseq](excnfpar_nfilvl_blck_h0.primr_hash,
    excnfpar_nfilvl_blck_h0.primr_name, anonfunExcnfpar_nfilvl_blck_h1 _)

  /**
   * The left program steps. The step condition gets "not $tau2", so the left program only moves
   * where the right label does not hold. false_op is passed as the blocking argument for this
   * not-blocked case. The third argument covers the left label and the right side, and $vl0, $tau0
   * and $phi0 are derived relative to it.
   */
  val excnfpar_nfilvl_stp_h0 = primr_pmlem("vl-nfilvl stp",
    parse_patexpr("""    [: $vl2 | $tau1 ::- [PL tl-dnf($tau, not blocked, \X $phi)] \<||nf $tau2 ::- $beta]
             <-> ex $vl0. tl-dnf(not $tau2 and $tau0, not blocked,
                                 \X [: $vl2 | $tau1 ::- [PL $phi0 and $phi] \||nf $tau2 ::- $beta] )"""),
      par_ilv_stp_sparam(false_op, taumv, phimv, parse_patexpr("$tau1 and ($tau2 -> [: $vl2 | $beta])"), vl0mv, tau0mv, phi0mv))

  val excnfpar_nfilvl_stp_h = new Tlrule[Tlseq, Tlseq](excnfpar_nfilvl_stp_h0.primr_hash,
    excnfpar_nfilvl_stp_h0.primr_name, anonfunExcnfpar_nfilvl_stp_h1 _)

  /**
   * The left step is blocked. This rule fires only when par_sparam_blockedp accepts $blck.
   * sparam_seq first stutters $tau into $tau3, and then computes the step parameters from $tau3
   * with true_op as the blocking argument. No \X is added. The step is handed to \<||nfb, whose
   * rules take it from the right program.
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
    excnfpar_nfilvl_bstp_h0.primr_name, anonfunExcnfpar_nfilvl_bstp_h1 _)

  // \||nf>
  val excnfpar_nfilvr_lem0 = prims_dnf(prims_lem("vl-nfilvr lem",
    parse_patexpr("""   \E ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
            -> (   [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- $alpha1]
                -> [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- $alpha2] )""")))

  val excnfpar_nfilvr_lem = new Strategy[Tlseq, Tlseq](hashval_vl_nfiparr, anonfunExcnfpar_nfilvr_lem1 _)

  val excnfpar_nfilvr_ctxtlem = s_path_prefix(List(3), excnfpar_nfilvr_lem)

  val excnfpar_nfilvr_ctxtprimlem = prims_path_prefix(List(3), excnfpar_nfilvr_lem0)

  val excnfpar_nfilvr_lem_20 = prims_dnf(prims_lem("vl-nfilvr lem 2",
    parse_patexpr("""   \E ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
            -> (   [: $vl2 | $tau1 ::- $alpha1 \||nf> $tau2 ::- $beta]
                -> [: $vl2 | $tau1 ::- $alpha2 \||nf> $tau2 ::- $beta] )""")))

  val excnfpar_nfilvr_lem_2 = new Strategy[Tlseq, Tlseq](hashval_vl_nfiparr, anonfunExcnfpar_nfilvr_lem_21 _)

  val excnfpar_nfilvr_ctxtlem_2 = s_path_prefix(List(1), excnfpar_nfilvr_lem_2)

  val excnfpar_nfilvr_ctxtprimlem_2 = prims_path_prefix(List(1), excnfpar_nfilvr_lem_20)

  val excnfpar_nfilvr_dis0 = primr_mlem("vl-nfilvr dis",
    parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL $phi1 or $phi2]]
            <->    [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL $phi1]]
                or [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL $phi2]]"""))

  val excnfpar_nfilvr_dis = new Tlrule[Tlseq, Tlseq](excnfpar_nfilvr_dis0.primr_hash, excnfpar_nfilvr_dis0.primr_name,
    anonfunExcnfpar_nfilvr_dis1 _)

  val excnfpar_ctxt_nfilvr_dis = r_path_starts_with(excnfpar_nfilvr_dis, 3)

  val excnfpar_nfilvr_ex0 = primr_pmlem("vl-nfilvr ex",
    parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL ex $vl. $phi]]
             <-> ex $vl0. [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL $phi0]]"""),
      sparam_quant(vlmv, phimv, parse_patexpr("($tau1 -> [: $vl2 | $beta]) and $tau2"), vl0mv, phi0mv))

  val excnfpar_nfilvr_ex = new Tlrule[Tlseq, Tlseq](excnfpar_nfilvr_ex0.primr_hash, excnfpar_nfilvr_ex0.primr_name,
    anonfunExcnfpar_nfilvr_ex1 _)

  val excnfpar_nfilvr_false0 = primr_mlem("vl-nfilvr false",
    parse_patexpr("""[: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL false]] <-> false"""))

  val excnfpar_nfilvr_false = new Tlrule[Tlseq, Tlseq](excnfpar_nfilvr_false0.primr_hash,
    excnfpar_nfilvr_false0.primr_name, anonfunExcnfpar_nfilvr_false1 _)

  val excnfpar_nfilvr_lst_h0 = primr_pmlem("vl-nfilvr lst",
    parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, $blck, last)]]
             <-> tl-dnf($tau0 and $blck0, true, \W true) and [: $vl2 | $beta]"""),
      sparam_and(
        sparam_stp(taumv, blckmv),
        sparam_last(taumv, blckmv, tau0mv, blck0mv) ))

  val excnfpar_nfilvr_lst_h = new Tlrule[Tlseq, Tlseq](excnfpar_nfilvr_lst_h0.primr_hash,
    excnfpar_nfilvr_lst_h0.primr_name, anonfunExcnfpar_nfilvr_lst_h1 _)

  val excnfpar_nfilvr_wstp_h0 = primr_mlem("vl-nfilvr wstp",
    parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, $blck, \W $phi)]]
            <->    [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, $blck, last)]]
                or [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, $blck, \X $phi)]] """))

  val excnfpar_nfilvr_wstp_h = new Tlrule[Tlseq, Tlseq](excnfpar_nfilvr_wstp_h0.primr_hash,
    excnfpar_nfilvr_wstp_h0.primr_name, anonfunExcnfpar_nfilvr_wstp_h1 _)

  /**
   * Same not blocked / blocked split as vl-nfilvl blck, applied to the right program.
   */
  val excnfpar_nfilvr_blck_h_10 = primr_mlem("vl-nfilvr blck 1",
    parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, true, \X $phi)]]
            <->    [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, not blocked, \X $phi)]]
                or [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, blocked, \X $phi)]] """))

  val excnfpar_nfilvr_blck_h_1 = new Tlrule[Tlseq, Tlseq](excnfpar_nfilvr_blck_h_10.primr_hash,
    excnfpar_nfilvr_blck_h_10.primr_name, anonfunExcnfpar_nfilvr_blck_h_11 _)

  /**
   * Mirror of vl-nfilvl stp. The right program only moves where "not $tau1" holds.
   */
  val excnfpar_nfilvr_stp_h0 = primr_pmlem("vl-nfilvr stp",
    parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, not blocked, \X $phi)]]
             <-> ex $vl0. tl-dnf(not $tau1 and $tau0, not blocked,
                                 \X [: $vl2 | $tau1 ::- $beta \||nf $tau2 ::- [PL $phi0 and $phi]] )"""),
      par_ilv_stp_sparam(false_op, taumv, phimv, parse_patexpr("($tau1 -> [: $vl2 | $beta]) and $tau2"), vl0mv, tau0mv, phi0mv))

  val excnfpar_nfilvr_stp_h = new Tlrule[Tlseq, Tlseq](excnfpar_nfilvr_stp_h0.primr_hash,
    excnfpar_nfilvr_stp_h0.primr_name, anonfunExcnfpar_nfilvr_stp_h1 _)

  /**
   * Mirror of vl-nfilvl bstp. A blocked right step is handed to \||nfb>, whose rules take the step
   * from the left program.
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
    excnfpar_nfilvr_bstp_h0.primr_name, anonfunExcnfpar_nfilvr_bstp_h1 _)

  // \||nf
  val excnfpar_nfilv_lem_10 = prims_lem("vl-nfilv lem 1",
    parse_patexpr("   \\E ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])\n           -> ([: $vl2 | $tau1 ::- $alpha1 \\||nf $tau2 ::- $beta] -> [: $vl2 | $tau1 ::- $alpha2 \\||nf $tau2 ::- $beta])"))

  val excnfpar_nfilv_lem_1 = new Strategy[Tlseq, Tlseq](hashval_vl_nfipar, anonfunExcnfpar_nfilv_lem_11 _)

  val excnfpar_nfilv_ctxtlem_1 = s_path_prefix(List(1), excnfpar_nfilv_lem_1)

  val excnfpar_nfilv_ctxtprimlem_1 = prims_path_prefix(List(1), excnfpar_nfilv_lem_10)

  val excnfpar_nfilv_lem_20 = prims_lem("vl-nfilv lem 2",
    parse_patexpr("   \\E ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])\n           -> ([: $vl2 | $tau1 ::- $beta \\||nf $tau2 ::- $alpha1] -> [: $vl2 | $tau1 ::- $beta \\||nf $tau2 ::- $alpha2])"))

  val excnfpar_nfilv_lem_2 = new Strategy[Tlseq, Tlseq](hashval_vl_nfipar, anonfunExcnfpar_nfilv_lem_21 _)

  val excnfpar_nfilv_ctxtlem_2 = s_path_prefix(List(3), excnfpar_nfilv_lem_2)

  val excnfpar_nfilv_ctxtprimlem_2 = prims_path_prefix(List(3), excnfpar_nfilv_lem_20)

  /**
   * A label may only be replaced by one that always implies it (\G ($Phi2 -> $Phi1)). This lemma
   * acts on position 0; the lbl2 lemma acts on position 2.
   */
  val excnfpar_nfilv_lem_lbl10 = prims_lem("vl-nfilv lem lbl1",
    parse_patexpr("   \\G ($Phi2 -> $Phi1)\n           -> ([: $vl2 | $Phi1 ::- $alpha \\||nf $tau2 ::- $beta] -> [: $vl2 | $Phi2 ::- $alpha \\||nf $tau2 ::- $beta])"))

  val excnfpar_nfilv_lem_lbl1 = new Strategy[Tlseq, Tlseq](hashval_vl_nfipar, anonfunExcnfpar_nfilv_lem_lbl11 _)

  val excnfpar_nfilv_ctxtlem_lbl1 = s_path_prefix(List(0), excnfpar_nfilv_lem_lbl1)

  val excnfpar_nfilv_ctxtprimlem_lbl1 = prims_path_prefix(List(0), excnfpar_nfilv_lem_lbl10)

  val excnfpar_nfilv_lem_lbl20 = prims_lem("vl-nfilv lem lbl2",
    parse_patexpr("   \\G ($Phi2 -> $Phi1)\n           -> ([: $vl2 | $tau1 ::- $alpha \\||nf $Phi1 ::- $beta] -> [: $vl2 | $tau1 ::- $alpha \\||nf $Phi2 ::- $beta])"))

  val excnfpar_nfilv_lem_lbl2 = new Strategy[Tlseq, Tlseq](hashval_vl_nfipar, anonfunExcnfpar_nfilv_lem_lbl21 _)

  val excnfpar_nfilv_ctxtlem_lbl2 = s_path_prefix(List(2), excnfpar_nfilv_lem_lbl2)

  val excnfpar_nfilv_ctxtprimlem_lbl2 = prims_path_prefix(List(2), excnfpar_nfilv_lem_lbl20)

  /**
   * The central split: either the left program moves next (\<||nf) or the right one does (\||nf>).
   */
  val excnfpar_nfilv0 = primr_mlem("vl-nfilv",
    parse_patexpr("""    [: $vl2 | $tau1 ::- $alpha \||nf $tau2 ::- $beta]
            <->    [: $vl2 | $tau1 ::- $alpha \<||nf $tau2 ::- $beta]
                or [: $vl2 | $tau1 ::- $alpha \||nf> $tau2 ::- $beta]"""))

  val excnfpar_nfilv = new Tlrule[Tlseq, Tlseq](excnfpar_nfilv0.primr_hash, excnfpar_nfilv0.primr_name,
    anonfunExcnfpar_nfilv1 _)

  /**
   * Liveness split for the left program. sparam_marker introduces $vl and the marker $tau. In the
   * first disjunct, the marker eventually holds and is added to the left label. In the second,
   * $beta never ends or blocks (\G (not last and not blocked)), and $alpha survives only under \E,
   * with its free flexible variables $vl1 quantified by sparam_quantify_freeflex.
   */
  val excnfpar_nfilv_live_10 = primr_pmlem("vl-nfilv live 1",
    parse_patexpr("    [: $vl2 | $tau1 ::- $alpha \\||nf $tau2 ::- $beta]\n             <-> (ex $vl. \\F $tau and [: $vl2 | $tau \u2228 $tau1 ::- $alpha \\||nf $tau2 ::- $beta])\n                 or [: $vl2 | $beta ] and \\G (not last and not blocked) and \\E ex $vl1. [: $vl2 | $alpha]"),
      sparam_and(
        sparam_marker(parse_patexpr("[: $vl2 | $tau1 ::- $alpha \\||nf $tau2 ::- $beta]"), vlmv, taumv) ,
        sparam_quantify_freeflex(parse_patexpr("[: $vl2 | $alpha]"), vl1mv) ))

  val excnfpar_nfilv_live_1 = new Tlrule[Tlseq, Tlseq](excnfpar_nfilv_live_10.primr_hash,
    excnfpar_nfilv_live_10.primr_name, anonfunExcnfpar_nfilv_live_11 _)

  /**
   * Mirror of live 1. The marker is added to the right label, and $alpha and $beta swap roles.
   */
  val excnfpar_nfilv_live_20 = primr_pmlem("vl-nfilv live 2",
    parse_patexpr("    [: $vl2 | $tau1 ::- $alpha \\||nf $tau2 ::- $beta]\n             <-> (ex $vl. \\F $tau and [: $vl2 |  $tau1 ::- $alpha \\||nf $tau \u2228 $tau2 ::- $beta])\n                  or [: $vl2 | $alpha] and \\G (not last and not blocked) and \\E ex $vl1. [: $vl2 | $beta]"),
      sparam_and(
        sparam_marker(parse_patexpr("[: $vl2 | $tau1 ::- $alpha \\||nf $tau2 ::- $beta]"), vlmv, taumv) ,
        sparam_quantify_freeflex(parse_patexpr("[: $vl2 | $beta]"), vl1mv) ))

  val excnfpar_nfilv_live_2 = new Tlrule[Tlseq, Tlseq](excnfpar_nfilv_live_20.primr_hash,
    excnfpar_nfilv_live_20.primr_name, anonfunExcnfpar_nfilv_live_21 _)

  /**
   * Fires only when [PL $chi] passes sparam_nonblocking. sparam_nfilv_ev then supplies $vl, $tau3,
   * $tau, $tau0, $phi and $psi.
   */
  val excnfpar_nfilv_ev_10 = primr_pmlem("vl-nfilv ev 1",
      parse_patexpr("""    [: $vl2 | $tau1 ::- [PL $chi] \||nf $tau2 ::- $beta]
             <-> ex $vl.     (\G $tau3)
                          and [: $vl2 |     $tau1 ::-  [PL ($tau until $phi) and $psi]
                                        \||nf $tau2 ::- [PL \G $tau0 and [: $vl2 | $beta]]]"""),
        sparam_and(sparam_nonblocking(parse_patprog("[PL $chi]")), sparam_nfilv_ev(chimv, vlmv, tau3mv, taumv, tau0mv, phimv, psimv)))

  val excnfpar_nfilv_ev_1 = new Tlrule[Tlseq, Tlseq](excnfpar_nfilv_ev_10.primr_hash, excnfpar_nfilv_ev_10.primr_name,
    anonfunExcnfpar_nfilv_ev_11 _)

  val excnfpar_nfilv_ev_20 = primr_pmlem("vl-nfilv ev 2",
      parse_patexpr("""    [: $vl2 | $tau2 ::- $beta \||nf $tau1 ::- [PL $chi]]
             <-> ex $vl.     (\G $tau3)
                          and [: $vl2 |     $tau2 ::- [PL \G $tau0 and [: $vl2 | $beta]]
                                        \||nf $tau1 ::-  [PL ($tau until $phi) and $psi]]"""),
        sparam_and(sparam_nonblocking(parse_patprog("[PL $chi]")), sparam_nfilv_ev(chimv, vlmv, tau3mv, taumv, tau0mv, phimv, psimv)))

  val excnfpar_nfilv_ev_2 = new Tlrule[Tlseq, Tlseq](excnfpar_nfilv_ev_20.primr_hash, excnfpar_nfilv_ev_20.primr_name,
    anonfunExcnfpar_nfilv_ev_21 _)

  /**
   * Same equivalence as vl-nfilv ev 1, but without the sparam_nonblocking check; all parameters
   * come from sparam_nfilv_newev. Its name "nfilv ev 1" differs from "vl-nfilv ev 1", so the two
   * are separate rules.
   */
  val excnfpar_nfilv_newev_10 = primr_pmlem("nfilv ev 1",
      parse_patexpr("""    [: $vl2 | $tau1 ::- [PL $chi] \||nf $tau2 ::- $beta]
             <-> ex $vl.     (\G $tau3)
                          and [: $vl2 |     $tau1 ::-  [PL ($tau until $phi) and $psi]
                                        \||nf $tau2 ::- [PL \G $tau0 and [: $vl2 | $beta]]]"""),
        sparam_nfilv_newev(chimv, vlmv, tau3mv, taumv, tau0mv, phimv, psimv))

  val excnfpar_nfilv_newev_1 = new Tlrule[Tlseq, Tlseq](excnfpar_nfilv_newev_10.primr_hash,
    excnfpar_nfilv_newev_10.primr_name, anonfunExcnfpar_nfilv_newev_11 _)

  val excnfpar_nfilv_newev_20 = primr_pmlem("nfilv ev 2",
      parse_patexpr("""    [: $vl2 | $tau2 ::- $beta \||nf $tau1 ::- [PL $chi]]
             <-> ex $vl.     (\G $tau3)
                          and [: $vl2 |     $tau2 ::- [PL \G $tau0 and [: $vl2 | $beta]]
                                        \||nf $tau1 ::-  [PL ($tau until $phi) and $psi]]"""),
        sparam_nfilv_newev(chimv, vlmv, tau3mv, taumv, tau0mv, phimv, psimv))

  val excnfpar_nfilv_newev_2 = new Tlrule[Tlseq, Tlseq](excnfpar_nfilv_newev_20.primr_hash,
    excnfpar_nfilv_newev_20.primr_name, anonfunExcnfpar_nfilv_newev_21 _)

  val excnfpar_nfilv_false_10 = primr_mlem("vl-nfilv false 1",
    parse_patexpr("""[: $vl2 | $tau1 ::- [PL false] \||nf $tau2 ::- $beta] <-> false"""))

  val excnfpar_nfilv_false_1 = new Tlrule[Tlseq, Tlseq](excnfpar_nfilv_false_10.primr_hash,
    excnfpar_nfilv_false_10.primr_name, anonfunExcnfpar_nfilv_false_11 _)

  val excnfpar_nfilv_false_20 = primr_mlem("vl-nfilv false 2",
    parse_patexpr("""[: $vl2 | $tau1 ::- $alpha \||nf $tau2 ::- [PL false]] <-> false"""))

  val excnfpar_nfilv_false_2 = new Tlrule[Tlseq, Tlseq](excnfpar_nfilv_false_20.primr_hash,
    excnfpar_nfilv_false_20.primr_name, anonfunExcnfpar_nfilv_false_21 _)

  val excnfpar_nfilv_true0 = primr_mlem("vl-nfilv true",
    parse_patexpr("""[: $vl2 | [PL true] \||nf [PL true]] <-> true"""))

  val excnfpar_nfilv_true = new Tlrule[Tlseq, Tlseq](excnfpar_nfilv_true0.primr_hash, excnfpar_nfilv_true0.primr_name,
    anonfunExcnfpar_nfilv_true1 _)

  /**
   * Two nested interleavings of [PL true], all with false labels, collapse into one.
   */
  val excnfpar_nfilv_true_20 = primr_mlem("vl-nfilv true 2",
    parse_patexpr("""    [: $vl2 | false ::- [PL true] \||nf false ::- false ::- [PL true] \||nf false ::- $beta]
            <-> [: $vl2 | false ::- [PL true] \||nf false ::- $beta]"""))

  val excnfpar_nfilv_true_2 = new Tlrule[Tlseq, Tlseq](excnfpar_nfilv_true_20.primr_hash,
    excnfpar_nfilv_true_20.primr_name, anonfunExcnfpar_nfilv_true_21 _)

  /**
   * Moves [PL true] into the left operand. This happens only when the mksparam_tst test on $alpha
   * succeeds.
   */
  val excnfpar_nfilv_true_com0 = primr_pmlem("vl-nfilv true com",
    parse_patexpr("[: $vl2 | false ::- $alpha \\||nf false ::- [PL true]] <-> [: $vl2 | false ::- [PL true] \\||nf false ::- $alpha]"),
      mksparam_tst(alphamv, anonfunExcnfpar_nfilv_true_com01 _))

  val excnfpar_nfilv_true_com = new Tlrule[Tlseq, Tlseq](excnfpar_nfilv_true_com0.primr_hash,
    excnfpar_nfilv_true_com0.primr_name, anonfunExcnfpar_nfilv_true_com1 _)

  /**
   * A terminated left program drops out together with its label, leaving [: $vl2 | $beta].
   */
  val excnfpar_nfilv_last_10 = primr_mlem("vl-nfilv last 1",
    parse_patexpr("""[: $vl2 | $tau1 ::- [PL last] \||nf $tau2 ::- $beta] <-> [: $vl2 | $beta]"""))

  val excnfpar_nfilv_last_1 = new Tlrule[Tlseq, Tlseq](excnfpar_nfilv_last_10.primr_hash,
    excnfpar_nfilv_last_10.primr_name, anonfunExcnfpar_nfilv_last_11 _)

  val excnfpar_nfilv_last_20 = primr_mlem("vl-nfilv last 2",
    parse_patexpr("""[: $vl2 | $tau2 ::- $beta \||nf $tau1 ::- [PL last]] <-> [: $vl2 | $beta]"""))

  val excnfpar_nfilv_last_2 = new Tlrule[Tlseq, Tlseq](excnfpar_nfilv_last_20.primr_hash,
    excnfpar_nfilv_last_20.primr_name, anonfunExcnfpar_nfilv_last_21 _)

  /**
   * The third argument of sparam_quant is the left label plus the right side as "$tau2 -> [: $vl2
   * | $beta]". $vl0 and $phi0 are derived relative to it.
   */
  val excnfpar_nfilv_ex_10 = primr_pmlem("vl-nfilv ex 1",
    parse_patexpr("""    [: $vl2 | $tau1 ::- [PL ex $vl. $phi] \||nf $tau2 ::- $beta]
             <-> ex $vl0. [: $vl2 | $tau1 ::- [PL $phi0] \||nf $tau2 ::- $beta]"""),
      sparam_quant(vlmv, phimv, parse_patexpr("""$tau1 and ($tau2 -> [: $vl2 | $beta])"""), vl0mv, phi0mv))

  val excnfpar_nfilv_ex_1 = new Tlrule[Tlseq, Tlseq](excnfpar_nfilv_ex_10.primr_hash, excnfpar_nfilv_ex_10.primr_name,
    anonfunExcnfpar_nfilv_ex_11 _)

  /**
   * Mirror of vl-nfilv ex 1 for the right program. The context formula mirrors it as well.
   */
  val excnfpar_nfilv_ex_20 = primr_pmlem("vl-nfilv ex 2",
    parse_patexpr("""    [: $vl2 | $tau2 ::- $beta \||nf $tau1 ::- [PL ex $vl. $phi]]
             <-> ex $vl0. [: $vl2 | $tau2 ::- $beta \||nf $tau1 ::- [PL $phi0]]"""),
      sparam_quant(vlmv, phimv, parse_patexpr("""($tau2 -> [: $vl2 | $beta]) and $tau1"""), vl0mv, phi0mv))

  val excnfpar_nfilv_ex_2 = new Tlrule[Tlseq, Tlseq](excnfpar_nfilv_ex_20.primr_hash, excnfpar_nfilv_ex_20.primr_name,
    anonfunExcnfpar_nfilv_ex_21 _)

  val excnfpar_nfilv_dis_10 = primr_mlem("vl-nfilv dis 1",
    parse_patexpr("""    [: $vl2 | $tau1 ::- [PL $Phi1 or $Phi2] \||nf $tau2 ::- $beta]
            <->    [: $vl2 | $tau1 ::- [PL $Phi1] \||nf $tau2 ::- $beta]
                or [: $vl2 | $tau1 ::- [PL $Phi2] \||nf $tau2 ::- $beta] """))

  val excnfpar_nfilv_dis_1 = new Tlrule[Tlseq, Tlseq](excnfpar_nfilv_dis_10.primr_hash, excnfpar_nfilv_dis_10.primr_name,
    anonfunExcnfpar_nfilv_dis_11 _)

  val excnfpar_ctxt_nfilv_dis_1 = r_path_starts_with(excnfpar_nfilv_dis_1, 1)

  val excnfpar_nfilv_dis_20 = primr_mlem("vl-nfilv dis 2",
    parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \||nf $tau2 ::- [PL $Phi1 or $Phi2]]
            <->    [: $vl2 | $tau1 ::- $beta \||nf $tau2 ::- [PL $Phi1]]
                or [: $vl2 | $tau1 ::- $beta \||nf $tau2 ::- [PL $Phi2]] """))

  val excnfpar_nfilv_dis_2 = new Tlrule[Tlseq, Tlseq](excnfpar_nfilv_dis_20.primr_hash, excnfpar_nfilv_dis_20.primr_name,
    anonfunExcnfpar_nfilv_dis_21 _)

  val excnfpar_ctxt_nfilv_dis_2 = r_path_starts_with(excnfpar_nfilv_dis_2, 3)

  // not $phi -> ([: $vl2 | { await $phi; $alpha } \||nf $beta] <->
  //              [: $vl2 | { await $phi; $alpha } \||nf> $beta])
  val excnfpar_nfilv_blck_10 = PropSimp.prop_primmlem_pre("vl-nfilv blck 1",
    parse_patexpr("not $phi -> (    [: $vl2 | { await $phi; $alpha } \\||nf $beta]\n                                <-> [: $vl2 | { await $phi; $alpha } \\||nf> $beta] )"))

  val excnfpar_nfilv_blck_1 = new Tlrule[Tlseq, Tlseq](excnfpar_nfilv_blck_10.primr_hash,
    excnfpar_nfilv_blck_10.primr_name, anonfunExcnfpar_nfilv_blck_11 _)

  // not $phi -> ([: $vl2 | $beta \||nf { await $phi; $alpha }] <->
  //              [: $vl2 | $beta \<||nf { await $phi; $alpha }])
  val excnfpar_nfilv_blck_20 = PropSimp.prop_primmlem_pre("vl-nfilv blck 2",
    parse_patexpr("not $phi -> (    [: $vl2 | $beta \\||nf { await $phi; $alpha }]\n                                <-> [: $vl2 | $beta \\<||nf { await $phi; $alpha }] )"))

  val excnfpar_nfilv_blck_2 = new Tlrule[Tlseq, Tlseq](excnfpar_nfilv_blck_20.primr_hash,
    excnfpar_nfilv_blck_20.primr_name, anonfunExcnfpar_nfilv_blck_21 _)

  // (nfilv.com)
  val excnfpar_nfilv_com0 = primr_mlem("vl-nfilv com",
    parse_patexpr("""    [: $vl2 | $alpha1 \||nf $alpha2]
            <-> [: $vl2 | $alpha2 \||nf $alpha1]"""))

  val excnfpar_nfilv_com = new Tlrule[Tlseq, Tlseq](excnfpar_nfilv_com0.primr_hash, excnfpar_nfilv_com0.primr_name,
    anonfunExcnfpar_nfilv_com1 _)

  // (nfilv.ass)
  val excnfpar_nfilv_ass_10 = primr_mlem("vl-nfilv ass 1",
    parse_patexpr("""    [: $vl2 | { $alpha1 \|| $alpha2 } \|| $alpha3]
            <-> [: $vl2 | $alpha1 \|| { $alpha2 \|| $alpha3 }]"""))

  val excnfpar_nfilv_ass_1 = new Tlrule[Tlseq, Tlseq](excnfpar_nfilv_ass_10.primr_hash, excnfpar_nfilv_ass_10.primr_name,
    anonfunExcnfpar_nfilv_ass_11 _)

  val excnfpar_nfilv_ass_20 = primr_mlem("vl-nfilv ass 2",
    parse_patexpr("""    [: $vl2 | $alpha1 \|| { $alpha2 \|| $alpha3 }]
            <-> [: $vl2 | { $alpha1 \|| $alpha2 } \|| $alpha3]"""))

  val excnfpar_nfilv_ass_2 = new Tlrule[Tlseq, Tlseq](excnfpar_nfilv_ass_20.primr_hash, excnfpar_nfilv_ass_20.primr_name,
    anonfunExcnfpar_nfilv_ass_21 _)

  /**
   * ass 1 and ass 2 are inverses of each other, so the combined rule can undo its own result.
   */
  val excnfpar_nfilv_ass = r_or2(excnfpar_nfilv_ass_1, excnfpar_nfilv_ass_2)

	/**
	 * Built on the vl-nfilv split, with Prop.prop_weaken_dis_false_2 applied to the resulting
	 * disjunction. The right variant differs only in using prop_weaken_dis_false_1. Both fire only
	 * where vl-nfilv fires.
	 */
	val excnfpar_nfilv_weak_left = r_set_name("weak nfilv left",
		r_strengthenp(r_post2(excnfpar_nfilv, Prop.prop_weaken_dis_false_2)))

	val excnfpar_nfilv_weak_right = r_set_name("weak nfilv right",
		r_strengthenp(r_post2(excnfpar_nfilv, Prop.prop_weaken_dis_false_1)))

	/**
	 * The whole parallel is replaced by $alpha0. The function given to mksparam_app computes it
	 * from the matched "$alpha \||nf $beta".
	 */
	val excnfpar_nfilv_weak0 = primr_strengthenp(primr_pmlem("weak nfilv",
		parse_patexpr("[: $vl2 | $alpha \\||nf $beta] <-> [: $vl2 | $alpha0]"),
		mksparam_app(parse_patprog("$alpha \\||nf $beta"), alpha0mv, anonfunExcnfpar_nfilv_weak01 _)))

	val excnfpar_nfilv_weak = new Tlrule[Tlseq, Tlseq](excnfpar_nfilv_weak0.primr_hash, excnfpar_nfilv_weak0.primr_name,
		anonfunExcnfpar_nfilv_weak1 _)

	val excnfpar_nfilv_extract_live = r_set_name("vl-nfilv extract live",
		r_or2(excnfpar_nfilv_live_1, excnfpar_nfilv_live_2))

	/**
	 * live 1 is tried only at path List(1), and live 2 only at List(3).
	 */
	val excnfpar_nfilv_extract_live_ctxt = r_set_name("vl-nfilv extract live ctxt",
		r_or2(r_path_equal(List(1), excnfpar_nfilv_live_1),
					r_path_equal(List(3), excnfpar_nfilv_live_2)))

	val excnfpar_weak_execution = List(excnfpar_nfilv_weak_left,
		excnfpar_nfilv_weak_right,
		excnfpar_nfilv_weak)

	/**
	 * Holds the four general \||nf lemmas and both lemma variants of \<||nf and \||nf>.
	 * excnfpar_first_lems holds only the first lemma of each directional operator.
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
	 * Mirrors excnfpar_lems entry by entry, with the same hash keys in the same order. Keep both
	 * lists aligned when adding an entry.
	 */
	val excnfpar_lem_funs = List(
		(hashval_vl_nfipar, anonfunExcnfpar_lem_funs1 _),
		(hashval_vl_nfipar, anonfunExcnfpar_lem_funs2 _),
		(hashval_vl_nfipar, anonfunExcnfpar_lem_funs3 _),
		(hashval_vl_nfipar, anonfunExcnfpar_lem_funs4 _),
		(hashval_vl_nfiparl, anonfunExcnfpar_lem_funs5 _),
		(hashval_vl_nfiparl, anonfunExcnfpar_lem_funs6 _),
		(hashval_vl_nfiparlb, anonfunExcnfpar_lem_funs7 _),
		(hashval_vl_nfiparr, anonfunExcnfpar_lem_funs8 _),
		(hashval_vl_nfiparr, anonfunExcnfpar_lem_funs9 _),
		(hashval_vl_nfiparrb, anonfunExcnfpar_lem_funs10 _))

	/**
	 * Only the first lemma of each directional operator. The lem 2 variants and the \||nf lemmas
	 * are left out.
	 */
	val excnfpar_first_lems =  List(
		s_to_hs(hashval_vl_nfiparl, excnfpar_nfilvl_lem),
		s_to_hs(hashval_vl_nfiparlb, excnfpar_nfilvlb_lem),
		s_to_hs(hashval_vl_nfiparr, excnfpar_nfilvr_lem),
		s_to_hs(hashval_vl_nfiparrb, excnfpar_nfilvrb_lem))

	/**
	 * Mirrors excnfpar_first_lems entry by entry, with the same hash keys in the same order.
	 */
	val excnfpar_first_lem_funs = List(
		(hashval_vl_nfiparl, anonfunExcnfpar_first_lem_funs1 _),
		(hashval_vl_nfiparlb, anonfunExcnfpar_first_lem_funs2 _),
		(hashval_vl_nfiparr, anonfunExcnfpar_first_lem_funs3 _),
		(hashval_vl_nfiparrb, anonfunExcnfpar_first_lem_funs4 _))

	/**
	 * The context versions of excnfpar_lems, in the same order.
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
	 * Mirrors excnfpar_ctxtlems entry by entry, with the same hash keys in the same order.
	 */
	val excnfpar_ctxtlem_funs = List(
		(hashval_vl_nfipar, anonfunExcnfpar_ctxtlem_funs1 _),
		(hashval_vl_nfipar, anonfunExcnfpar_ctxtlem_funs2 _),
		(hashval_vl_nfipar, anonfunExcnfpar_ctxtlem_funs3 _),
		(hashval_vl_nfipar, anonfunExcnfpar_ctxtlem_funs4 _),
	  (hashval_vl_nfiparl, anonfunExcnfpar_ctxtlem_funs5 _),
    (hashval_vl_nfiparl, anonfunExcnfpar_ctxtlem_funs6 _),
    (hashval_vl_nfiparlb, anonfunExcnfpar_ctxtlem_funs7 _),
    (hashval_vl_nfiparr, anonfunExcnfpar_ctxtlem_funs8 _),
    (hashval_vl_nfiparr, anonfunExcnfpar_ctxtlem_funs9 _),
    (hashval_vl_nfiparrb, anonfunExcnfpar_ctxtlem_funs10 _))

	/**
	 * The context counterpart of excnfpar_first_lems, in the same order.
	 */
	val excnfpar_first_ctxtlems = List(
		s_to_hs(hashval_vl_nfiparl, excnfpar_nfilvl_ctxtlem),
		s_to_hs(hashval_vl_nfiparlb, excnfpar_nfilvlb_ctxtlem),
		s_to_hs(hashval_vl_nfiparr, excnfpar_nfilvr_ctxtlem),
		s_to_hs(hashval_vl_nfiparrb, excnfpar_nfilvrb_ctxtlem))

	val excnfpar_first_ctxtlem_funs = List(
		(hashval_vl_nfiparl, anonfunExcnfpar_first_ctxtlem_funs1 _),
		(hashval_vl_nfiparlb, anonfunExcnfpar_first_ctxtlem_funs2 _),
		(hashval_vl_nfiparr, anonfunExcnfpar_first_ctxtlem_funs3 _),
		(hashval_vl_nfiparrb, anonfunExcnfpar_first_ctxtlem_funs4 _))

	/**
	 * Each name string repeats the name given to the corresponding dis lemma.
	 */
	val excnfpar_splits = List(
		r_to_nhr(hashval_vl_nfipar, "vl-nfilv dis 1", excnfpar_nfilv_dis_1),
		r_to_nhr(hashval_vl_nfipar, "vl-nfilv dis 2", excnfpar_nfilv_dis_2),
		r_to_nhr(hashval_vl_nfiparl, "vl-nfilvl dis", excnfpar_nfilvl_dis),
		r_to_nhr(hashval_vl_nfiparlb, "vl-nfilvlb dis", excnfpar_nfilvlb_dis),
		r_to_nhr(hashval_vl_nfiparr, "vl-nfilvr dis", excnfpar_nfilvr_dis),
		r_to_nhr(hashval_vl_nfiparrb, "vl-nfilvrb dis", excnfpar_nfilvrb_dis))

	val excnfpar_split_funs = List(
		(hashval_vl_nfipar, anonfunExcnfpar_split_funs1 _),
		(hashval_vl_nfipar, anonfunExcnfpar_split_funs2 _),
		(hashval_vl_nfiparl, anonfunExcnfpar_split_funs3 _),
		(hashval_vl_nfiparlb, anonfunExcnfpar_split_funs4 _),
		(hashval_vl_nfiparr, anonfunExcnfpar_split_funs5 _),
		(hashval_vl_nfiparrb, anonfunExcnfpar_split_funs6 _))

	/**
	 * The same dis rules as excnfpar_splits, limited by r_path_starts_with to the operand each one
	 * splits (1 = left program, 3 = right program).
	 */
	val excnfpar_context_splits = List(
		r_to_nhr(hashval_vl_nfipar, "vl-nfilv dis 1", excnfpar_ctxt_nfilv_dis_1),
		r_to_nhr(hashval_vl_nfipar, "vl-nfilv dis 2", excnfpar_ctxt_nfilv_dis_2),
		r_to_nhr(hashval_vl_nfiparl, "vl-nfilvl dis", excnfpar_ctxt_nfilvl_dis),
		r_to_nhr(hashval_vl_nfiparlb, "vl-nfilvlb dis", excnfpar_ctxt_nfilvlb_dis),
		r_to_nhr(hashval_vl_nfiparr, "vl-nfilvr dis", excnfpar_ctxt_nfilvr_dis),
		r_to_nhr(hashval_vl_nfiparrb, "vl-nfilvrb dis", excnfpar_ctxt_nfilvrb_dis))

	val excnfpar_context_split_funs = List(
		(hashval_vl_nfipar, anonfunExcnfpar_context_split_funs1 _),
		(hashval_vl_nfipar, anonfunExcnfpar_context_split_funs2 _),
		(hashval_vl_nfiparl, anonfunExcnfpar_context_split_funs3 _),
		(hashval_vl_nfiparlb, anonfunExcnfpar_context_split_funs4 _),
		(hashval_vl_nfiparr, anonfunExcnfpar_context_split_funs5 _),
		(hashval_vl_nfiparrb, anonfunExcnfpar_context_split_funs6 _))

	/**
	 * Empty. These four lists supply no extraction rules, and excnfpar_nfilv_extract_live and its
	 * ctxt variant are not added to them.
	 */
	val excnfpar_extract_lives: List[Tlrule[Tlseq, Tlseq]] = Nil

	val excnfpar_extract_lives_ctxt: List[Tlrule[Tlseq, Tlseq]] = Nil

	val excnfpar_extract_safes: List[Tlrule[Tlseq, Tlseq]] = Nil

	val excnfpar_extract_safes_ctxt: List[Tlrule[Tlseq, Tlseq]] = Nil
}
