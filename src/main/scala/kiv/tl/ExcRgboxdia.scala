/*
 * Defines proof rules that rewrite rely-guarantee box and diamond formulas over a program with an
 * exception list ($esl). Each rule starts as a parsed equivalence pattern, turned into a lemma by
 * OperatorFct.primr_pmlem (with a parameter function that supplies right-side-only metavariables)
 * or by primr_mlem (pattern only). Every lemma is exposed twice: as a Tlrule that tests now and
 * applies later through a thunk, and as a *_fun that tests and applies in one call. Disjunction
 * splits also get context forms tied to a path index or prefix. The closing tables tag the
 * imported lemma lists, these splits and the safety extractor with Hashval keys so callers can
 * choose by program form.
 */
package kiv.tl

import kiv.signature.GlobalSig
import kiv.util.Hashval

import Genrule._
import RGbasic._

/**
 * Object vals are initialized top to bottom on first access, so every Parse.parse_patexpr call
 * runs at that point. Each Tlrule reads the lemma val defined just before it; moving a rule above
 * its lemma would make it see null.
 */
object ExcRgboxdia {
  // rgdia expand
  private val parsedvalue_excrg_dia_expand_old = {
    import kiv.parser._; Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha \\> ($Phi; $esl)\n            <-> (   [: $vl2 | $alpha ] and (last -> not lastexc())\n                 -> (          ($Rely and ($INVp -> $INVd))\n                         -+-> (last :: $Phi0; $Guar and ($INV -> $INVp) and ($Run -> not blocked)))\n                     and ((\\G ($Rely and $INV and $INVp)) -> (\\F (last or \\G not $Run) )))")
  }

  /**
   * Diamond expansion. Under the program step [: $vl2 | $alpha], rely plus ($INVp -> $INVd) is
   * linked by -+-> to a step where last gives $Phi0 and the guarantee, $INV -> $INVp and $Run ->
   * not blocked hold. A liveness clause is added: if rely and both invariants hold globally, then
   * eventually last, or globally not $Run. $INVp, $INVd and $Phi0 appear only on the right.
   */
  private val parsedvalue_excrg_dia_expand = {
    import kiv.parser._;
    // The pattern is one escaped Scala string. Each \\ becomes a single backslash, so the parser
    // sees \<: ... \>, \G and \F.
    Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha \\> ($Phi; $esl)\n            <-> (   [: $vl2 | $alpha ]\n                 -> (          ($Rely and ($INVp -> $INVd))\n                         -+-> (last :: $Phi0; $Guar and ($INV -> $INVp) and ($Run -> not blocked)))\n                     and ((\\G ($Rely and $INV and $INVp)) -> (\\F (last or \\G not $Run) )))")
  }

  /**
   * The two parameter functions are combined with Param.sparam_seq. sparam_exc_invpd gets the
   * $INV, $INVp and $INVd metavariables, and sparam_exc_phi_esl gets $Phi, $esl and $Phi0.
   * Together they cover exactly the variables the pattern uses only on its right side. Any new
   * right-only variable in the pattern needs a matching argument here.
   */
  val excrg_dia_expand0 = {
    OperatorFct.primr_pmlem("rgdia expand", parsedvalue_excrg_dia_expand,
      Param.sparam_seq(sparam_exc_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv),
        sparam_exc_phi_esl(GlobalSig.bigphimv, GlobalSig.eslmv, GlobalSig.bigphi0mv)))
  }

  /**
   * The closure calls primr_testfunc as soon as the rule is offered a state and keeps its result.
   * primr_appfunc runs only when the returned thunk is forced, and it reuses that result. The rule
   * yields a one-element list of (lemma name, thunk).
   */
  val excrg_dia_expand = new Tlrule[Tlseq, Tlseq](excrg_dia_expand0.primr_hash, excrg_dia_expand0.primr_name, { state =>
    // The test runs outside the thunk, so any work or failure in the test happens when the rule is
    // queried, not when it is applied.
    val rulearg = excrg_dia_expand0.primr_testfunc(state);
    List((excrg_dia_expand0.primr_name, { () => excrg_dia_expand0.primr_appfunc(state, rulearg) }))
  })

  /**
   * Eager form of the same rule: it tests and applies at once on one state and returns the
   * rewritten state. The test result is handed straight to the application, so both calls must see
   * the same state.
   */
  def excrg_dia_expand_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_dia_expand0.primr_testfunc(state);
    excrg_dia_expand0.primr_appfunc(state, rulearg);
  }

  // box formula
  // rgbox expand
  private val parsedvalue_excrg_box_expand = {
    import kiv.parser._; Parse.parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, $alpha ] ($Phi; $esl)\n            <-> (   [: $vl2 | $alpha ]\n                 -> (     ($Rely and ($INVp -> $INVd))\n                     -+-> (last :: $Phi0; $Guar and ($INV -> $INVp)) ))")
  }
  private val parsedvalue_excrg_box_expand_old = {
    import kiv.parser._;
    Parse.parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, $alpha ] ($Phi; $esl)\n            <-> (   [: $vl2 | $alpha ] and (last -> not lastexc())\n                 -> (     ($Rely and ($INVp -> $INVd))\n                     -+-> (last :: $Phi0; $Guar and ($INV -> $INVp)) ))")
  }

  /**
   * Built from the same parameter functions as the diamond expansion. The box pattern it uses has
   * no $Run, no blocked conjunct and no liveness clause; otherwise its right side matches the
   * diamond one.
   */
  val excrg_box_expand0 = {
    OperatorFct.primr_pmlem("rgbox expand", parsedvalue_excrg_box_expand,
      Param.sparam_seq(sparam_exc_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv),
        sparam_exc_phi_esl(GlobalSig.bigphimv, GlobalSig.eslmv/*list*/, GlobalSig.bigphi0mv)))
  }

  /**
   * Box counterpart of excrg_dia_expand. It takes its hash and name ("rgbox expand") from the
   * lemma, so renaming the lemma renames the rule.
   */
  val excrg_box_expand = new Tlrule[Tlseq, Tlseq](excrg_box_expand0.primr_hash, excrg_box_expand0.primr_name, { state =>
    val rulearg = excrg_box_expand0.primr_testfunc(state);
    List((excrg_box_expand0.primr_name, { () => excrg_box_expand0.primr_appfunc(state, rulearg) }))
  })

  /**
   * Eager application of the box expansion, built the same way as excrg_dia_expand_fun.
   */
  def excrg_box_expand_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_box_expand0.primr_testfunc(state);
    excrg_box_expand0.primr_appfunc(state, rulearg);
  }

  // dia to box rules
  private val parsedvalue_excrg_dia_to_box = {
    import kiv.parser._; Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha \\> ($phi; $esl)\n            <->      [: $vl2 | $Rely, $Guar, $INV, $alpha ] ($phi; $esl)\n                 and ([: $vl2 | $alpha ] and (\\G ($Rely and ($INVp -> $INVd))) -> \\F last)")
  }
  /**
   * Diamond to box. The diamond (with $Run) becomes the box with the same rely, guarantee and
   * invariant, conjoined with termination: under the program step, if rely with $INVp -> $INVd
   * holds globally, then \F last. $Run is dropped. Only sparam_exc_invpd is needed, because $INVp
   * and $INVd are the only right-only variables.
   */
  val excrg_dia_to_box0 = {
    OperatorFct.primr_pmlem("rgdia-to-box", parsedvalue_excrg_dia_to_box, sparam_exc_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv))
  }
  /**
   * Tlrule wrapper of the diamond-to-box lemma. It tests at offer time and defers the application
   * to the thunk.
   */
  val excrg_dia_to_box = new Tlrule[Tlseq, Tlseq](excrg_dia_to_box0.primr_hash, excrg_dia_to_box0.primr_name, { state =>
    val rulearg = excrg_dia_to_box0.primr_testfunc(state);
    List((excrg_dia_to_box0.primr_name, { () => excrg_dia_to_box0.primr_appfunc(state, rulearg) }))
  })

  /**
   * Eager diamond-to-box rewrite of the given state.
   */
  def excrg_dia_to_box_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_dia_to_box0.primr_testfunc(state);
    excrg_dia_to_box0.primr_appfunc(state, rulearg);
  }

  // dis
  private val parsedvalue_excrg_dia_dis = {
    import kiv.parser._; Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi1 or $Phi2] \\> ($phi; $esl)\n            <->    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi1] \\> ($phi; $esl)\n                and \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi2] \\> ($phi; $esl)")
  }

  /**
   * Uses primr_mlem with no parameter function, because every right-side variable is bound on the
   * left. Example: a diamond with program [PL a or b] becomes two diamonds joined by "and", one
   * with [PL a] and one with [PL b]. Both keep $vl2, $Rely, $Guar, $INV, $Run and ($phi; $esl)
   * unchanged.
   */
  val excrg_dia_dis0 = OperatorFct.primr_mlem("rgdia dis", parsedvalue_excrg_dia_dis)
  /**
   * Deferred-application rule for the diamond disjunction split.
   */
  val excrg_dia_dis = new Tlrule[Tlseq, Tlseq](excrg_dia_dis0.primr_hash, excrg_dia_dis0.primr_name, { state =>
    val rulearg = excrg_dia_dis0.primr_testfunc(state);
    List((excrg_dia_dis0.primr_name, { () => excrg_dia_dis0.primr_appfunc(state, rulearg) }))
  })

  /**
   * Eager diamond disjunction split.
   */
  def excrg_dia_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_dia_dis0.primr_testfunc(state);
    excrg_dia_dis0.primr_appfunc(state, rulearg);
  }

  /**
   * Context form of the diamond split: excrg_dia_dis wrapped by r_path_starts_with with index 4.
   * The box context split uses the same index.
   */
  val excrg_dia_ctxt_dis = r_path_starts_with(excrg_dia_dis, 4)

  /**
   * Function form of excrg_dia_ctxt_dis. It wraps excrg_dia_dis_fun with rfun_path_starts_with and
   * the same index 4, so the rule and function forms stay in step.
   */
  def excrg_dia_ctxt_dis_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] =
    rfun_path_starts_with({ (state: Tlstate[Tlseq]) => excrg_dia_dis_fun(state) }, 4)(x0)

  /**
   * Box version of the disjunction split. There is no $Run slot; the result is again the
   * conjunction of two boxes, one per disjunct.
   */
  private val parsedvalue_excrg_box_dis = {
    import kiv.parser._; Parse.parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, [PL $Phi1 or $Phi2]] ($phi; $esl)\n            <->     [: $vl2 | $Rely, $Guar, $INV, [PL $Phi1]] ($phi; $esl)\n                and [: $vl2 | $Rely, $Guar, $INV, [PL $Phi2]] ($phi; $esl)")
  }
  /**
   * Pattern-only lemma: $Phi1, $Phi2 and the rest all come from the left side.
   */
  val excrg_box_dis0 = {
    OperatorFct.primr_mlem("rgbox dis", parsedvalue_excrg_box_dis)
  }

  /**
   * Deferred rule for the box disjunction split.
   */
  val excrg_box_dis = new Tlrule[Tlseq, Tlseq](excrg_box_dis0.primr_hash, excrg_box_dis0.primr_name, { state =>
    val rulearg = excrg_box_dis0.primr_testfunc(state);
    List((excrg_box_dis0.primr_name, { () => excrg_box_dis0.primr_appfunc(state, rulearg) }))
  })

  /**
   * Context form of the box split, using the same path index 4 as the diamond one.
   */
  val excrg_box_ctxt_dis = r_path_starts_with(excrg_box_dis, 4)

  /**
   * Eager box disjunction split.
   */
  def excrg_box_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_box_dis0.primr_testfunc(state);
    excrg_box_dis0.primr_appfunc(state, rulearg);
  }

  /**
   * Function counterpart of excrg_box_ctxt_dis, built from excrg_box_dis_fun with index 4.
   */
  def excrg_box_ctxt_dis_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    rfun_path_starts_with({ (state: Tlstate[Tlseq]) => excrg_box_dis_fun(state) }, 4)(x0)
  }

  // compound version
  private val parsedvalue_excrg_dia_comp_dis = {
    import kiv.parser._; Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi1 or $Phi2]; $beta \\> ($phi; $esl)\n            <->    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi1]; $beta \\> ($phi; $esl)\n                and \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi2]; $beta \\> ($phi; $esl)")
  }
  /**
   * The disjunction sits in the first component of a compound program, [PL $Phi1 or $Phi2]; $beta.
   * The tail $beta is copied unchanged into both resulting diamonds.
   */
  val excrg_dia_comp_dis0 = {
    OperatorFct.primr_mlem("rgdia comp dis", parsedvalue_excrg_dia_comp_dis)
  }

  /**
   * Deferred rule for the first-component diamond split.
   */
  val excrg_dia_comp_dis = new Tlrule[Tlseq, Tlseq](excrg_dia_comp_dis0.primr_hash, excrg_dia_comp_dis0.primr_name, { state =>
    val rulearg = excrg_dia_comp_dis0.primr_testfunc(state);
    List((excrg_dia_comp_dis0.primr_name, { () => excrg_dia_comp_dis0.primr_appfunc(state, rulearg) }))
  })

  /**
   * Prefix List(4, 0) goes with the disjunction in the first component. The second-component rules
   * below use List(4, 1), matching where their disjunction sits.
   */
  val excrg_dia_ctxt_comp_dis = r_path_starts_with_prefix(excrg_dia_comp_dis, List(4, 0))

  /**
   * Eager first-component diamond split.
   */
  def excrg_dia_comp_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_dia_comp_dis0.primr_testfunc(state);
    excrg_dia_comp_dis0.primr_appfunc(state, rulearg);
  }

  /**
   * Function form of the context split, with the same List(4, 0) prefix as
   * excrg_dia_ctxt_comp_dis.
   */
  def excrg_dia_ctxt_comp_dis_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    rfun_path_starts_with_prefix({ (state: Tlstate[Tlseq]) => excrg_dia_comp_dis_fun(state) }, List(4, 0))(x0)
  }

  /**
   * Box form of the first-component split. $beta follows the split disjunct in each conjunct.
   */
  private val parsedvalue_excrg_box_comp_dis = {
    import kiv.parser._; Parse.parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, [PL $Phi1 or $Phi2]; $beta] ($phi; $esl)\n            <->     [: $vl2 | $Rely, $Guar, $INV, [PL $Phi1]; $beta] ($phi; $esl)\n                and [: $vl2 | $Rely, $Guar, $INV, [PL $Phi2]; $beta] ($phi; $esl)")
  }
  /**
   * Pattern-only lemma named "rgbox comp dis". excrg_splits repeats this name string.
   */
  val excrg_box_comp_dis0 = {
    OperatorFct.primr_mlem("rgbox comp dis", parsedvalue_excrg_box_comp_dis)
  }

  /**
   * Deferred rule for the first-component box split.
   */
  val excrg_box_comp_dis = new Tlrule[Tlseq, Tlseq](excrg_box_comp_dis0.primr_hash, excrg_box_comp_dis0.primr_name, { state =>
    val rulearg = excrg_box_comp_dis0.primr_testfunc(state);
    List((excrg_box_comp_dis0.primr_name, { () => excrg_box_comp_dis0.primr_appfunc(state, rulearg) }))
  })

  /**
   * Context form using prefix List(4, 0), as in the diamond case.
   */
  val excrg_box_ctxt_comp_dis = r_path_starts_with_prefix(excrg_box_comp_dis, List(4, 0))

  /**
   * Eager first-component box split.
   */
  def excrg_box_comp_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_box_comp_dis0.primr_testfunc(state);
    excrg_box_comp_dis0.primr_appfunc(state, rulearg);
  }

  /**
   * Function form of excrg_box_ctxt_comp_dis with the same List(4, 0) prefix.
   */
  def excrg_box_ctxt_comp_dis_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    rfun_path_starts_with_prefix({ (state: Tlstate[Tlseq]) => excrg_box_comp_dis_fun(state) }, List(4, 0))(x0)
  }

  //second component
  private val parsedvalue_excrg_dia_comp_dis_2 = {
    import kiv.parser._; Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, $beta; [PL $Phi1 or $Phi2] \\> ($phi; $esl)\n            <->    \\<: $vl2 | $Rely, $Guar, $INV, $Run, $beta; [PL $Phi1] \\> ($phi; $esl)\n                and \\<: $vl2 | $Rely, $Guar, $INV, $Run, $beta; [PL $Phi2] \\> ($phi; $esl)")
  }
  /**
   * Mirror of the first-component split with the disjunction after $beta. Example: $beta; [PL a or
   * b] becomes two diamonds with $beta; [PL a] and $beta; [PL b].
   */
  val excrg_dia_comp_dis_20 = {
    OperatorFct.primr_mlem("rgdia comp dis2", parsedvalue_excrg_dia_comp_dis_2)
  }

  /**
   * Deferred rule for the second-component diamond split.
   */
  val excrg_dia_comp_dis_2 = new Tlrule[Tlseq, Tlseq](excrg_dia_comp_dis_20.primr_hash, excrg_dia_comp_dis_20.primr_name, { state =>
    val rulearg = excrg_dia_comp_dis_20.primr_testfunc(state);
    List((excrg_dia_comp_dis_20.primr_name, { () => excrg_dia_comp_dis_20.primr_appfunc(state, rulearg) }))
  })

  /**
   * Prefix List(4, 1) marks the second component, where this pattern places the disjunction.
   */
  val excrg_dia_ctxt_comp_dis_2 = r_path_starts_with_prefix(excrg_dia_comp_dis_2, List(4, 1))

  /**
   * Eager second-component diamond split.
   */
  def excrg_dia_comp_dis_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_dia_comp_dis_20.primr_testfunc(state);
    excrg_dia_comp_dis_20.primr_appfunc(state, rulearg);
  }

  /**
   * Function form of the context split with the same List(4, 1) prefix.
   */
  def excrg_dia_ctxt_comp_dis_2_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    rfun_path_starts_with_prefix({ (state: Tlstate[Tlseq]) => excrg_dia_comp_dis_2_fun(state) }, List(4, 1))(x0)
  }

  /**
   * Box form of the second-component split; $beta stays in front of each disjunct.
   */
  private val parsedvalue_excrg_box_comp_dis_2 = {
    import kiv.parser._; Parse.parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, $beta; [PL $Phi1 or $Phi2]] ($phi; $esl)\n            <->     [: $vl2 | $Rely, $Guar, $INV, $beta; [PL $Phi1]] ($phi; $esl)\n                and [: $vl2 | $Rely, $Guar, $INV, $beta; [PL $Phi2]] ($phi; $esl)")
  }
  /**
   * Pattern-only lemma named "rgbox comp dis2".
   */
  val excrg_box_comp_dis_20 = {
    OperatorFct.primr_mlem("rgbox comp dis2", parsedvalue_excrg_box_comp_dis_2)
  }

  /**
   * Deferred rule for the second-component box split.
   */
  val excrg_box_comp_dis_2 = new Tlrule[Tlseq, Tlseq](excrg_box_comp_dis_20.primr_hash, excrg_box_comp_dis_20.primr_name, { state =>
    val rulearg = excrg_box_comp_dis_20.primr_testfunc(state);
    List((excrg_box_comp_dis_20.primr_name, { () => excrg_box_comp_dis_20.primr_appfunc(state, rulearg) }))
  })

  /**
   * Context form using List(4, 1), matching the diamond second-component split.
   */
  val excrg_box_ctxt_comp_dis_2 = r_path_starts_with_prefix(excrg_box_comp_dis_2, List(4, 1))

  /**
   * Eager second-component box split.
   */
  def excrg_box_comp_dis_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_box_comp_dis_20.primr_testfunc(state);
    excrg_box_comp_dis_20.primr_appfunc(state, rulearg);
  }

  /**
   * Function form of excrg_box_ctxt_comp_dis_2 with prefix List(4, 1).
   */
  def excrg_box_ctxt_comp_dis_2_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    rfun_path_starts_with_prefix({ (state: Tlstate[Tlseq]) => excrg_box_comp_dis_2_fun(state) }, List(4, 1))(x0)
  }

  // ex
  private val parsedvalue_excrg_dia_ex_psi = {
    import kiv.parser._;
    // This is the side pattern handed to sparam_exc_quant_esl in rgdia ex. rgbox ex keeps an
    // identical copy in parsedvalue_excrg_box_ex_psi, and the two should match.
    Parse.parse_patexpr("[: $vl2 | [PL $Rely]] and $Guar and $INV and $phi")
  }

  /**
   * The existential in the program formula becomes a universal over $vl0 on the right side. $vl0
   * and $Phi0 are not bound by the left side. sparam_exc_quant_esl builds them from the $vl and
   * $Phi metavariables, using the side pattern parsedvalue_excrg_dia_ex_psi and the exception list $esl.
   */
  private val parsedvalue_excrg_dia_ex = {
    import kiv.parser._;
    // Example: for a program [PL ex y. P], the right side is all $vl0 over the same diamond with
    // [PL $Phi0]. Rely, guarantee, invariant, $Run and ($phi; $esl) carry over unchanged.
    Parse.parse_patexpr("\\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL ex $vl. $Phi] \\> ($phi; $esl)\n                               <-> all $vl0. \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi0] \\> ($phi; $esl)")
  }

  /**
   * Arguments to sparam_exc_quant_esl come in a fixed order: the left-side inputs $vl and $Phi,
   * the side pattern, $esl, then the outputs $vl0 and $Phi0. The box and compound variants pass
   * the same order, each with its own side pattern.
   */
  val excrg_dia_ex0 = {
    OperatorFct.primr_pmlem("rgdia ex", parsedvalue_excrg_dia_ex,
      sparam_exc_quant_esl(GlobalSig.vlmv, GlobalSig.bigphimv, parsedvalue_excrg_dia_ex_psi, GlobalSig.eslmv/*list*/, GlobalSig.vl0mv, GlobalSig.bigphi0mv))
  }

  /**
   * Deferred rule for the diamond existential.
   */
  val excrg_dia_ex = new Tlrule[Tlseq, Tlseq](excrg_dia_ex0.primr_hash, excrg_dia_ex0.primr_name, { state =>
    val rulearg = excrg_dia_ex0.primr_testfunc(state);
    List((excrg_dia_ex0.primr_name, { () => excrg_dia_ex0.primr_appfunc(state, rulearg) }))
  })

  /**
   * Eager diamond existential rewrite.
   */
  def excrg_dia_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_dia_ex0.primr_testfunc(state);
    excrg_dia_ex0.primr_appfunc(state, rulearg);
  }

  // box formula
  private val parsedvalue_excrg_box_ex_psi = {
    import kiv.parser._;
    Parse.parse_patexpr("[: $vl2 | [PL $Rely]] and $Guar and $INV and $phi")
  }

  private val parsedvalue_excrg_box_ex = {
    import kiv.parser._;
    // Box analogue of the existential rule. An existential program [PL ex $vl. $Phi] under the box
    // becomes all $vl0 over the box with [PL $Phi0]; there is no $Run slot.
    Parse.parse_patexpr("[:     $vl2 | $Rely, $Guar, $INV, [PL ex $vl. $Phi]] ($phi; $esl)\n                               <-> all $vl0. [: $vl2 | $Rely, $Guar, $INV, [PL $Phi0]] ($phi; $esl)")
  }

  /**
   * Same parameter function and argument order as excrg_dia_ex0, with the box side pattern.
   */
  val excrg_box_ex0 = {
    OperatorFct.primr_pmlem("rgbox ex", parsedvalue_excrg_box_ex,
      sparam_exc_quant_esl(GlobalSig.vlmv, GlobalSig.bigphimv, parsedvalue_excrg_box_ex_psi, GlobalSig.eslmv/*list*/, GlobalSig.vl0mv, GlobalSig.bigphi0mv))
  }

  /**
   * Deferred rule for the box existential.
   */
  val excrg_box_ex = new Tlrule[Tlseq, Tlseq](excrg_box_ex0.primr_hash, excrg_box_ex0.primr_name, { state =>
    val rulearg = excrg_box_ex0.primr_testfunc(state);
    List((excrg_box_ex0.primr_name, { () => excrg_box_ex0.primr_appfunc(state, rulearg) }))
  })

  /**
   * Eager box existential rewrite.
   */
  def excrg_box_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_box_ex0.primr_testfunc(state);
    excrg_box_ex0.primr_appfunc(state, rulearg);
  }

  // compound version ex
  private val parsedvalue_excrg_dia_comp_ex_psi = {
    import kiv.parser._;
    // Compound side pattern: the same shape as the plain one with ;$beta after [PL $Rely],
    // matching the ; $beta tail of the compound existential pattern.
    Parse.parse_patexpr("[: $vl2 | [PL $Rely];$beta] and $Guar and $INV and $phi")
  }

  private val parsedvalue_excrg_dia_comp_ex = {
    import kiv.parser._;
    // The existential must be the first component. $beta stays after [PL $Phi0] inside the new all
    // $vl0.
    Parse.parse_patexpr("\\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL ex $vl. $Phi]; $beta \\> ($phi; $esl)\n                               <-> all $vl0. \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi0];$beta \\> ($phi; $esl)")
  }

  /**
   * Same argument order as the plain existential, with the compound side pattern.
   */
  val excrg_dia_comp_ex0 = {
    OperatorFct.primr_pmlem("rgdia comp ex", parsedvalue_excrg_dia_comp_ex,
      sparam_exc_quant_esl(GlobalSig.vlmv, GlobalSig.bigphimv, parsedvalue_excrg_dia_comp_ex_psi,
        GlobalSig.eslmv/*list*/, GlobalSig.vl0mv, GlobalSig.bigphi0mv))
  }

  /**
   * Deferred rule for the compound diamond existential.
   */
  val excrg_dia_comp_ex = new Tlrule[Tlseq, Tlseq](excrg_dia_comp_ex0.primr_hash, excrg_dia_comp_ex0.primr_name, { state =>
    val rulearg = excrg_dia_comp_ex0.primr_testfunc(state);
    List((excrg_dia_comp_ex0.primr_name, { () => excrg_dia_comp_ex0.primr_appfunc(state, rulearg) }))
  })

  /**
   * Eager compound diamond existential rewrite.
   */
  def excrg_dia_comp_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_dia_comp_ex0.primr_testfunc(state);
    excrg_dia_comp_ex0.primr_appfunc(state, rulearg);
  }

  // box formula
  private val parsedvalue_excrg_box_comp_ex_psi = {
    import kiv.parser._;
    // Box compound side pattern; it has the same text as the diamond compound one.
    Parse.parse_patexpr("[: $vl2 | [PL $Rely];$beta] and $Guar and $INV and $phi")
  }

  private val parsedvalue_excrg_box_comp_ex = {
    import kiv.parser._;
    // Box compound existential: the first-component existential becomes all $vl0 over the box,
    // with $beta kept after [PL $Phi0].
    Parse.parse_patexpr("[: $vl2 | $Rely, $Guar, $INV, [PL ex $vl. $Phi];$beta] ($phi; $esl)\n                               <-> all $vl0. [: $vl2 | $Rely, $Guar, $INV, [PL $Phi0];$beta] ($phi; $esl)")
  }

  /**
   * Uses sparam_exc_quant_esl with the box compound side pattern and the usual argument order.
   */
  val excrg_box_comp_ex0 = {
    OperatorFct.primr_pmlem("rgbox comp ex", parsedvalue_excrg_box_comp_ex,
      sparam_exc_quant_esl(GlobalSig.vlmv, GlobalSig.bigphimv, parsedvalue_excrg_box_comp_ex_psi,
        GlobalSig.eslmv/*list*/, GlobalSig.vl0mv, GlobalSig.bigphi0mv))
  }

  /**
   * Deferred rule for the compound box existential. It is the same construction as the others,
   * only split across lines.
   */
  val excrg_box_comp_ex = new Tlrule[Tlseq, Tlseq](excrg_box_comp_ex0.primr_hash, excrg_box_comp_ex0.primr_name,
    { state =>
      val rulearg = excrg_box_comp_ex0.primr_testfunc(state);
      List((excrg_box_comp_ex0.primr_name, { () => excrg_box_comp_ex0.primr_appfunc(state, rulearg) }))
    })

  /**
   * Eager compound box existential rewrite.
   */
  def excrg_box_comp_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_box_comp_ex0.primr_testfunc(state);
    excrg_box_comp_ex0.primr_appfunc(state, rulearg);
  }

  // tau
  private val parsedvalue_excrg_dia_tau = {
    import kiv.parser._; Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $tau] \\> ($Phi; $esl)\n            <-> ($tau -> (($Rely and ($INVp -> $INVd)) -+-> (last :: $Phi0; $Guar and ($INV -> $INVp))) and \\F last)")
  }

  /**
   * For a test program [PL $tau], the diamond becomes $tau implying the one-step rely/guarantee
   * formula, with last :: $Phi0 in it, conjoined with \F last. The parameter function is
   * Param.sparam_and of sparam_exc_invpd with a sparam_seq of sparam_tau and sparam_exc_phi_esl.
   * $tau itself is bound by the left side.
   */
  val excrg_dia_tau0 = {
    OperatorFct.primr_pmlem("rgdia tau", parsedvalue_excrg_dia_tau,
      Param.sparam_and(sparam_exc_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv),
        Param.sparam_seq(Param.sparam_tau(GlobalSig.taumv), sparam_exc_phi_esl(GlobalSig.bigphimv,
          GlobalSig.eslmv/*list*/, GlobalSig.bigphi0mv))))
  }

  /**
   * Deferred rule for the diamond test-program rewrite.
   */
  val excrg_dia_tau = new Tlrule[Tlseq, Tlseq](excrg_dia_tau0.primr_hash, excrg_dia_tau0.primr_name, { state =>
    val rulearg = excrg_dia_tau0.primr_testfunc(state);
    List((excrg_dia_tau0.primr_name, { () => excrg_dia_tau0.primr_appfunc(state, rulearg) }))
  })

  /**
   * Eager diamond test-program rewrite.
   */
  def excrg_dia_tau_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_dia_tau0.primr_testfunc(state);
    excrg_dia_tau0.primr_appfunc(state, rulearg);
  }

  // box formula
  private val parsedvalue_excrg_box_tau = {
    import kiv.parser._; Parse.parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, [PL $tau] ] ($Phi; $esl)\n            <-> ($tau -> (($Rely and ($INVp -> $INVd)) -+-> (last :: $Phi0; $Guar and ($INV -> $INVp))))")
  }

  /**
   * Box version of the test-program rule. Its right side lacks the \F last conjunct of the diamond
   * form but uses the same parameter-function combination.
   */
  val excrg_box_tau0 = {
    OperatorFct.primr_pmlem("rgbox tau", parsedvalue_excrg_box_tau,
      Param.sparam_and(sparam_exc_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv),
        Param.sparam_seq(Param.sparam_tau(GlobalSig.taumv), sparam_exc_phi_esl(GlobalSig.bigphimv,
          GlobalSig.eslmv/*list*/, GlobalSig.bigphi0mv))))
  }

  /**
   * Deferred rule for the box test-program rewrite.
   */
  val excrg_box_tau = new Tlrule[Tlseq, Tlseq](excrg_box_tau0.primr_hash, excrg_box_tau0.primr_name, { state =>
    val rulearg = excrg_box_tau0.primr_testfunc(state);
    List((excrg_box_tau0.primr_name, { () => excrg_box_tau0.primr_appfunc(state, rulearg) }))
  })

  /**
   * Eager box test-program rewrite.
   */
  def excrg_box_tau_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_box_tau0.primr_testfunc(state);
    excrg_box_tau0.primr_appfunc(state, rulearg);
  }

  // \tau conjunction
  private val parsedvalue_excrg_dia_con1 = {
    import kiv.parser._; Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $tau and $Phi2] \\> ($phi; $esl)\n            <-> ($tau ->  \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi2] \\> ($phi; $esl))")
  }

  /**
   * A program that is a conjunction with $tau first has $tau pulled out as a premise. Example: [PL
   * t and P] gives t -> diamond over [PL P], with every other slot unchanged. sparam_tau receives
   * the $tau metavariable, as in the test-program rules.
   */
  val excrg_dia_con10 = {
    OperatorFct.primr_pmlem("rgdia con1", parsedvalue_excrg_dia_con1,
      Param.sparam_tau(GlobalSig.taumv))
  }

  /**
   * Deferred rule for the first-position conjunction rewrite.
   */
  val excrg_dia_con1 = new Tlrule[Tlseq, Tlseq](excrg_dia_con10.primr_hash, excrg_dia_con10.primr_name, { state =>
    val rulearg = excrg_dia_con10.primr_testfunc(state);
    List((excrg_dia_con10.primr_name, { () => excrg_dia_con10.primr_appfunc(state, rulearg) }))
  })

  /**
   * Eager first-position conjunction rewrite.
   */
  def excrg_dia_con1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_dia_con10.primr_testfunc(state);
    excrg_dia_con10.primr_appfunc(state, rulearg);
  }

  // con2
  private val parsedvalue_excrg_dia_con2 = {
    import kiv.parser._; Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi1 and $tau] \\> ($phi; $esl)\n            <-> ($tau ->  \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi1] \\> ($phi; $esl))")
  }

  /**
   * Same as con1 but with $tau as the second conjunct: [PL $Phi1 and $tau] gives $tau -> diamond
   * over [PL $Phi1].
   */
  val excrg_dia_con20 = {
    OperatorFct.primr_pmlem("rgdia con2", parsedvalue_excrg_dia_con2,
      Param.sparam_tau(GlobalSig.taumv))
  }

  /**
   * Deferred rule for the second-position conjunction rewrite.
   */
  val excrg_dia_con2 = new Tlrule[Tlseq, Tlseq](excrg_dia_con20.primr_hash, excrg_dia_con20.primr_name, { state =>
    val rulearg = excrg_dia_con20.primr_testfunc(state);
    List((excrg_dia_con20.primr_name, { () => excrg_dia_con20.primr_appfunc(state, rulearg) }))
  })

  /**
   * Eager second-position conjunction rewrite.
   */
  def excrg_dia_con2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_dia_con20.primr_testfunc(state);
    excrg_dia_con20.primr_appfunc(state, rulearg);
  }

  // box formula
  private val parsedvalue_excrg_box_con1 = {
    import kiv.parser._; Parse.parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, [PL $tau and $Phi2]] ($phi; $esl)\n            <-> ($tau ->   [: $vl2 | $Rely, $Guar, $INV, [PL $Phi2]] ($phi; $esl))")
  }

  /**
   * Box form of con1: [PL $tau and $Phi2] under the box gives $tau -> box over [PL $Phi2].
   */
  val excrg_box_con10 = {
    OperatorFct.primr_pmlem("rgbox con1", parsedvalue_excrg_box_con1,
      Param.sparam_tau(GlobalSig.taumv))
  }

  /**
   * Deferred rule for the box first-position conjunction.
   */
  val excrg_box_con1 = new Tlrule[Tlseq, Tlseq](excrg_box_con10.primr_hash, excrg_box_con10.primr_name, { state =>
    val rulearg = excrg_box_con10.primr_testfunc(state);
    List((excrg_box_con10.primr_name, { () => excrg_box_con10.primr_appfunc(state, rulearg) }))
  })

  /**
   * Eager box first-position conjunction rewrite.
   */
  def excrg_box_con1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_box_con10.primr_testfunc(state);
    excrg_box_con10.primr_appfunc(state, rulearg);
  }

  // con2
  private val parsedvalue_excrg_box_con2 = {
    import kiv.parser._; Parse.parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, [PL $Phi1 and $tau]] ($phi; $esl)\n            <-> ($tau ->   [: $vl2 | $Rely, $Guar, $INV, [PL $Phi1]] ($phi; $esl))")
  }

  /**
   * Box form of con2, with $tau as the second conjunct.
   */
  val excrg_box_con20 = {
    OperatorFct.primr_pmlem("rgbox con2", parsedvalue_excrg_box_con2,
      Param.sparam_tau(GlobalSig.taumv))
  }

  /**
   * Deferred rule for the box second-position conjunction.
   */
  val excrg_box_con2 = new Tlrule[Tlseq, Tlseq](excrg_box_con20.primr_hash, excrg_box_con20.primr_name, { state =>
    val rulearg = excrg_box_con20.primr_testfunc(state);
    List((excrg_box_con20.primr_name, { () => excrg_box_con20.primr_appfunc(state, rulearg) }))
  })

  /**
   * Eager box second-position conjunction rewrite.
   */
  def excrg_box_con2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_box_con20.primr_testfunc(state);
    excrg_box_con20.primr_appfunc(state, rulearg);
  }

  private val parsedvalue_excrg_dia_last = {
    import kiv.parser._; Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL last] \\> ($Phi; $esl)\n            <-> (last -> $Phi0)")
  }
  /**
   * For the program [PL last], the diamond reduces to last -> $Phi0. $Phi0 is again computed from
   * $Phi and $esl by sparam_exc_phi_esl, and rely, guarantee, invariant and $Run drop out.
   */
  val excrg_dia_last0 = {
    OperatorFct.primr_pmlem("rgdia last", parsedvalue_excrg_dia_last,
      sparam_exc_phi_esl(GlobalSig.bigphimv, GlobalSig.eslmv/*list*/, GlobalSig.bigphi0mv))
  }

  /**
   * Deferred rule for the diamond last rewrite.
   */
  val excrg_dia_last = new Tlrule[Tlseq, Tlseq](excrg_dia_last0.primr_hash, excrg_dia_last0.primr_name, { state =>
    val rulearg = excrg_dia_last0.primr_testfunc(state);
    List((excrg_dia_last0.primr_name, { () => excrg_dia_last0.primr_appfunc(state, rulearg) }))
  })

  /**
   * Eager diamond last rewrite.
   */
  def excrg_dia_last_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_dia_last0.primr_testfunc(state);
    excrg_dia_last0.primr_appfunc(state, rulearg);
  }

  // box formula
  private val parsedvalue_excrg_box_last = {
    import kiv.parser._; Parse.parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, [PL last] ] ($Phi; $esl)\n            <-> (last -> $Phi0)")
  }

  /**
   * Box last rule. It has the same right side and parameter function as the diamond one.
   */
  val excrg_box_last0 = {
    OperatorFct.primr_pmlem("rgbox last", parsedvalue_excrg_box_last,
      sparam_exc_phi_esl(GlobalSig.bigphimv, GlobalSig.eslmv/*list*/, GlobalSig.bigphi0mv))
  }

  /**
   * Deferred rule for the box last rewrite.
   */
  val excrg_box_last = new Tlrule[Tlseq, Tlseq](excrg_box_last0.primr_hash, excrg_box_last0.primr_name, { state =>
    val rulearg = excrg_box_last0.primr_testfunc(state);
    List((excrg_box_last0.primr_name, { () => excrg_box_last0.primr_appfunc(state, rulearg) }))
  })

  /**
   * Eager box last rewrite.
   */
  def excrg_box_last_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_box_last0.primr_testfunc(state);
    excrg_box_last0.primr_appfunc(state, rulearg);
  }

  private val parsedvalue_excrg_box_false = {
    import kiv.parser._;
    // A box over program [PL false] rewrites to true, whatever the rely, guarantee, invariant and
    // postcondition are.
    Parse.parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, [PL false] ] ($phi; $esl)\n            <-> true")
  }

  /**
   * Pattern-only lemma; the right side is the constant true, so nothing needs computing.
   */
  val excrg_box_false0 = OperatorFct.primr_mlem("rgbox false", parsedvalue_excrg_box_false)

  /**
   * Deferred rule for the box false rewrite.
   */
  val excrg_box_false = new Tlrule[Tlseq, Tlseq](excrg_box_false0.primr_hash, excrg_box_false0.primr_name, { state =>
    val rulearg = excrg_box_false0.primr_testfunc(state);
    List((excrg_box_false0.primr_name, { () => excrg_box_false0.primr_appfunc(state, rulearg) }))
  })

  /**
   * Eager box false rewrite.
   */
  def excrg_box_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_box_false0.primr_testfunc(state);
    excrg_box_false0.primr_appfunc(state, rulearg);
  }

  private val parsedvalue_excrg_dia_false = {
    import kiv.parser._;
    // The diamond over [PL false] also rewrites to true, exactly as the box does.
    Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL false] \\> ($phi; $esl)\n            <-> true")
  }

  /**
   * Pattern-only lemma for the diamond false rewrite.
   */
  val excrg_dia_false0 = OperatorFct.primr_mlem("rgdia false", parsedvalue_excrg_dia_false)

  /**
   * Deferred rule for the diamond false rewrite.
   */
  val excrg_dia_false = new Tlrule[Tlseq, Tlseq](excrg_dia_false0.primr_hash, excrg_dia_false0.primr_name, { state =>
    val rulearg = excrg_dia_false0.primr_testfunc(state);
    List((excrg_dia_false0.primr_name, { () => excrg_dia_false0.primr_appfunc(state, rulearg) }))
  })

  /**
   * Eager diamond false rewrite.
   */
  def excrg_dia_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_dia_false0.primr_testfunc(state);
    excrg_dia_false0.primr_appfunc(state, rulearg);
  }

  private val parsedvalue_excrg_box_comp_false = {
    import kiv.parser._;
    // With false as the first component, followed by any $beta, the box still rewrites to true.
    Parse.parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, [PL false]; $beta ] ($phi; $esl)\n            <-> true")
  }

  /**
   * Pattern-only lemma named "rgbox comp false".
   */
  val excrg_box_comp_false0 = {
    OperatorFct.primr_mlem("rgbox comp false", parsedvalue_excrg_box_comp_false)
  }

  /**
   * Deferred rule for the compound box false rewrite.
   */
  val excrg_box_comp_false = new Tlrule[Tlseq, Tlseq](excrg_box_comp_false0.primr_hash, excrg_box_comp_false0.primr_name, { state =>
    val rulearg = excrg_box_comp_false0.primr_testfunc(state);
    List((excrg_box_comp_false0.primr_name, { () => excrg_box_comp_false0.primr_appfunc(state, rulearg) }))
  })

  /**
   * Eager compound box false rewrite.
   */
  def excrg_box_comp_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_box_comp_false0.primr_testfunc(state);
    excrg_box_comp_false0.primr_appfunc(state, rulearg);
  }

  private val parsedvalue_excrg_dia_comp_false = {
    import kiv.parser._;
    // Diamond with false first and any $beta after it rewrites to true.
    Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL false]; $beta \\> ($phi; $esl)\n            <-> true")
  }

  /**
   * Pattern-only lemma named "rgdia comp false".
   */
  val excrg_dia_comp_false0 = {
    OperatorFct.primr_mlem("rgdia comp false", parsedvalue_excrg_dia_comp_false)
  }

  /**
   * Deferred rule for the compound diamond false rewrite.
   */
  val excrg_dia_comp_false = new Tlrule[Tlseq, Tlseq](excrg_dia_comp_false0.primr_hash, excrg_dia_comp_false0.primr_name, { state =>
    val rulearg = excrg_dia_comp_false0.primr_testfunc(state);
    List((excrg_dia_comp_false0.primr_name, { () => excrg_dia_comp_false0.primr_appfunc(state, rulearg) }))
  })

  /**
   * Eager compound diamond false rewrite.
   */
  def excrg_dia_comp_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_dia_comp_false0.primr_testfunc(state);
    excrg_dia_comp_false0.primr_appfunc(state, rulearg);
  }

  /**
   * A program [PL [: $vl2 | $alpha]] is unwrapped to $alpha. The same metavariable $vl2 names both
   * the outer and the inner variable list, and all other slots are kept.
   */
  private val parsedvalue_excrg_box_exprprog_dual = {
    import kiv.parser._; Parse.parse_patexpr("[: $vl2 | $Rely, $Guar, $INV, [PL [: $vl2 | $alpha]]] ($Phi; $esl) <-> [: $vl2 | $Rely, $Guar, $INV, $alpha] ($Phi; $esl)")
  }

  /**
   * Pattern-only lemma; excrg_splits pairs it with the box exprprog hash.
   */
  val excrg_box_exprprog_dual0 = {
    OperatorFct.primr_mlem("rgbox exprprog dual", parsedvalue_excrg_box_exprprog_dual)
  }

  /**
   * Deferred rule for the box exprprog unwrapping.
   */
  val excrg_box_exprprog_dual = new Tlrule[Tlseq, Tlseq](excrg_box_exprprog_dual0.primr_hash, excrg_box_exprprog_dual0.primr_name, { state =>
    val rulearg = excrg_box_exprprog_dual0.primr_testfunc(state);
    List((excrg_box_exprprog_dual0.primr_name, { () => excrg_box_exprprog_dual0.primr_appfunc(state, rulearg) }))
  })

  /**
   * Eager box exprprog unwrapping.
   */
  def excrg_box_exprprog_dual_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_box_exprprog_dual0.primr_testfunc(state);
    excrg_box_exprprog_dual0.primr_appfunc(state, rulearg);
  }

  /**
   * Diamond version of the unwrapping; $Run is carried over unchanged.
   */
  private val parsedvalue_excrg_dia_exprprog_dual = {
    import kiv.parser._; Parse.parse_patexpr("\\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL [: $vl2 | $alpha]] \\> ($Phi; $esl) <-> \\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha \\> ($Phi; $esl)")
  }

  /**
   * Pattern-only lemma paired with the diamond exprprog hash in excrg_splits.
   */
  val excrg_dia_exprprog_dual0 = {
    OperatorFct.primr_mlem("rgdia exprprog dual", parsedvalue_excrg_dia_exprprog_dual)
  }

  /**
   * Deferred rule for the diamond exprprog unwrapping.
   */
  val excrg_dia_exprprog_dual = new Tlrule[Tlseq, Tlseq](excrg_dia_exprprog_dual0.primr_hash, excrg_dia_exprprog_dual0.primr_name, { state =>
    val rulearg = excrg_dia_exprprog_dual0.primr_testfunc(state);
    List((excrg_dia_exprprog_dual0.primr_name, { () => excrg_dia_exprprog_dual0.primr_appfunc(state, rulearg) }))
  })

  /**
   * Eager diamond exprprog unwrapping.
   */
  def excrg_dia_exprprog_dual_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_dia_exprprog_dual0.primr_testfunc(state);
    excrg_dia_exprprog_dual0.primr_appfunc(state, rulearg);
  }

  /**
   * This is the box form for an expression program. The diamond form in parsedvalue_excrg_dia_progexpr_dual has the
   * same step plus \F last.
   */
  private val parsedvalue_excrg_box_progexpr_dual = {
    import kiv.parser._; Parse.parse_patexpr("""
    [: $vl2 | $Rely, $Guar, $INV, [PL $phi]] ($Phi; $esl)
<-> ($phi -> ($Rely and ($INVp -> $INVd)) -+-> (last :: $Phi0; $Guar and ($INV -> $INVp)))""")
  }

  /**
   * The parameter functions are the same as for the expansion rules, because this right side also
   * uses $INVp, $INVd and $Phi0 that the left side does not bind.
   */
  val excrg_box_progexpr_dual0 = {
    OperatorFct.primr_pmlem("rgbox progexpr dual", parsedvalue_excrg_box_progexpr_dual,
      Param.sparam_seq(sparam_exc_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv),
        sparam_exc_phi_esl(GlobalSig.bigphimv, GlobalSig.eslmv/*list*/, GlobalSig.bigphi0mv)))
  }

  /**
   * Deferred rule for the box expression-program rewrite.
   */
  val excrg_box_progexpr_dual = new Tlrule[Tlseq, Tlseq](excrg_box_progexpr_dual0.primr_hash, excrg_box_progexpr_dual0.primr_name, { state =>
    val rulearg = excrg_box_progexpr_dual0.primr_testfunc(state);
    List((excrg_box_progexpr_dual0.primr_name, { () => excrg_box_progexpr_dual0.primr_appfunc(state, rulearg) }))
  })

  /**
   * Eager box expression-program rewrite.
   */
  def excrg_box_progexpr_dual_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_box_progexpr_dual0.primr_testfunc(state);
    excrg_box_progexpr_dual0.primr_appfunc(state, rulearg);
  }

  private val parsedvalue_excrg_dia_progexpr_dual = {
    import kiv.parser._; Parse.parse_patexpr("\\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $phi] \\> ($Phi; $esl)\n                 <-> ($phi -> ($Rely and ($INVp -> $INVd) -+-> (last :: $Phi0; $Guar and ($INV -> $INVp))) and \\F last)")
  }

  /**
   * Same parameter-function combination as the box form; only the pattern differs.
   */
  val excrg_dia_progexpr_dual0 = {
    OperatorFct.primr_pmlem("rgdia progexpr dual", parsedvalue_excrg_dia_progexpr_dual,
      Param.sparam_seq(sparam_exc_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv),
        sparam_exc_phi_esl(GlobalSig.bigphimv, GlobalSig.eslmv, GlobalSig.bigphi0mv)))
  }

  /**
   * Deferred rule for the diamond expression-program rewrite.
   */
  val excrg_dia_progexpr_dual = new Tlrule[Tlseq, Tlseq](excrg_dia_progexpr_dual0.primr_hash, excrg_dia_progexpr_dual0.primr_name, { state =>
    val rulearg = excrg_dia_progexpr_dual0.primr_testfunc(state);
    List((excrg_dia_progexpr_dual0.primr_name, { () => excrg_dia_progexpr_dual0.primr_appfunc(state, rulearg) }))
  })

  /**
   * Eager diamond expression-program rewrite.
   */
  def excrg_dia_progexpr_dual_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_dia_progexpr_dual0.primr_testfunc(state);
    excrg_dia_progexpr_dual0.primr_appfunc(state, rulearg);
  }

  /**
   * Flattens 36 lemma lists: the untagged box and diamond lists (excrgb_lems0, excrgd_lems0), then
   * 17 pairs re-tagged by set_hash_stratli from skip to pstar. Each box list gets an rgb_* hash
   * and each diamond list the matching rgd_* hash. The three tables below follow the same hash
   * order.
   */
  val excrg_lems =
    List(excrgb_lems0,
      excrgd_lems0,
      set_hash_stratli(excrgb_lems0, Hashval.hashval_rgb_skip), //boxskip
      set_hash_stratli(excrgd_lems0, Hashval.hashval_rgd_skip), //diaskip
      set_hash_stratli(excrgb_lems0, Hashval.hashval_rgb_abort), //boxabort
      set_hash_stratli(excrgd_lems0, Hashval.hashval_rgd_abort), //diaabort
      set_hash_stratli(excrgb_lems0, Hashval.hashval_rgb_parasg), // boxpara
      set_hash_stratli(excrgd_lems0, Hashval.hashval_rgd_parasg), //diapara
      set_hash_stratli(excrgb_lems0, Hashval.hashval_rgb_comp), //boxcomp
      set_hash_stratli(excrgd_lems0, Hashval.hashval_rgd_comp), //diacomp
      set_hash_stratli(excrgb_lems0, Hashval.hashval_rgb_exprprog), //boxexprprog
      set_hash_stratli(excrgd_lems0, Hashval.hashval_rgd_exprprog), //diaexprprog
      set_hash_stratli(excrgb_lems0, Hashval.hashval_rgb_if), //boxif
      set_hash_stratli(excrgd_lems0, Hashval.hashval_rgd_if), //diaif
      set_hash_stratli(excrgb_lems0, Hashval.hashval_rgb_itlif), //boxif
      set_hash_stratli(excrgd_lems0, Hashval.hashval_rgd_itlif), //diaif
      set_hash_stratli(excrgb_lems0, Hashval.hashval_rgb_while), //boxwhile
      set_hash_stratli(excrgd_lems0, Hashval.hashval_rgd_while), //diawhile
      set_hash_stratli(excrgb_lems0, Hashval.hashval_rgb_itlwhile), //boxwhile2
      set_hash_stratli(excrgd_lems0, Hashval.hashval_rgd_itlwhile), //diawhile2
      set_hash_stratli(excrgb_lems0, Hashval.hashval_rgb_call), //boxcall
      set_hash_stratli(excrgd_lems0, Hashval.hashval_rgd_call), //diacall
      set_hash_stratli(excrgb_lems0, Hashval.hashval_rgb_let), //boxlet
      set_hash_stratli(excrgd_lems0, Hashval.hashval_rgd_let), //dialet
      set_hash_stratli(excrgb_lems0, Hashval.hashval_rgb_itllet), //boxlet2
      set_hash_stratli(excrgd_lems0, Hashval.hashval_rgd_itllet), //dialet2
      set_hash_stratli(excrgb_lems0, Hashval.hashval_rgb_itlchoose), //boxchoose
      set_hash_stratli(excrgd_lems0, Hashval.hashval_rgd_itlchoose), //diachoose
      set_hash_stratli(excrgb_lems0, Hashval.hashval_rgb_fullitlchoose), //boxchoose2
      set_hash_stratli(excrgd_lems0, Hashval.hashval_rgd_fullitlchoose), //diachoose2
      set_hash_stratli(excrgb_lems0, Hashval.hashval_rgb_itlpor), //boxpo
      set_hash_stratli(excrgd_lems0, Hashval.hashval_rgd_itlpor), //diapo
      set_hash_stratli(excrgb_lems0, Hashval.hashval_rgb_await), //boxawait
      set_hash_stratli(excrgd_lems0, Hashval.hashval_rgd_await), //diaawait
      set_hash_stratli(excrgb_lems0, Hashval.hashval_rgb_pstar), //boxpstar
      set_hash_stratli(excrgd_lems0, Hashval.hashval_rgd_pstar) //diapstar
    ).flatten

  /**
   * Function table for the lemmas. Unlike excrg_lems, the untagged first pair also goes through
   * pair_hash_stratli, with Hashval.hashval_none. The 17 box/diamond hash pairs that follow are in
   * the same order as excrg_lems.
   */
  val excrg_lem_funs = List(pair_hash_stratli(rgb_lem_funs0, Hashval.hashval_none),
    pair_hash_stratli(rgd_lem_funs0, Hashval.hashval_none),
    pair_hash_stratli(rgb_lem_funs0, Hashval.hashval_rgb_skip), //boxskip
    pair_hash_stratli(rgd_lem_funs0, Hashval.hashval_rgd_skip), //diaskip
    pair_hash_stratli(rgb_lem_funs0, Hashval.hashval_rgb_abort), //boxabort
    pair_hash_stratli(rgd_lem_funs0, Hashval.hashval_rgd_abort), //diaabort
    pair_hash_stratli(rgb_lem_funs0, Hashval.hashval_rgb_parasg), // boxpara
    pair_hash_stratli(rgd_lem_funs0, Hashval.hashval_rgd_parasg), //diapara
    pair_hash_stratli(rgb_lem_funs0, Hashval.hashval_rgb_comp), //boxcomp
    pair_hash_stratli(rgd_lem_funs0, Hashval.hashval_rgd_comp), //diacomp
    pair_hash_stratli(rgb_lem_funs0, Hashval.hashval_rgb_exprprog), //boxexprprog
    pair_hash_stratli(rgd_lem_funs0, Hashval.hashval_rgd_exprprog), //diaexprprog
    pair_hash_stratli(rgb_lem_funs0, Hashval.hashval_rgb_if), //boxif
    pair_hash_stratli(rgd_lem_funs0, Hashval.hashval_rgd_if), //diaif
    pair_hash_stratli(rgb_lem_funs0, Hashval.hashval_rgb_itlif), //boxif
    pair_hash_stratli(rgd_lem_funs0, Hashval.hashval_rgd_itlif), //diaif
    pair_hash_stratli(rgb_lem_funs0, Hashval.hashval_rgb_while), //boxwhile
    pair_hash_stratli(rgd_lem_funs0, Hashval.hashval_rgd_while), //diawhile
    pair_hash_stratli(rgb_lem_funs0, Hashval.hashval_rgb_itlwhile), //boxwhile2
    pair_hash_stratli(rgd_lem_funs0, Hashval.hashval_rgd_itlwhile), //diawhile2
    pair_hash_stratli(rgb_lem_funs0, Hashval.hashval_rgb_call), //boxcall
    pair_hash_stratli(rgd_lem_funs0, Hashval.hashval_rgd_call), //diacall
    pair_hash_stratli(rgb_lem_funs0, Hashval.hashval_rgb_let), //boxlet
    pair_hash_stratli(rgd_lem_funs0, Hashval.hashval_rgd_let), //dialet
    pair_hash_stratli(rgb_lem_funs0, Hashval.hashval_rgb_itllet), //boxlet2
    pair_hash_stratli(rgd_lem_funs0, Hashval.hashval_rgd_itllet), //dialet2
    pair_hash_stratli(rgb_lem_funs0, Hashval.hashval_rgb_itlchoose), //boxchoose
    pair_hash_stratli(rgd_lem_funs0, Hashval.hashval_rgd_itlchoose), //diachoose
    pair_hash_stratli(rgb_lem_funs0, Hashval.hashval_rgb_fullitlchoose), //boxchoose2
    pair_hash_stratli(rgd_lem_funs0, Hashval.hashval_rgd_fullitlchoose), //diachoose2
    pair_hash_stratli(rgb_lem_funs0, Hashval.hashval_rgb_itlpor), //boxpo
    pair_hash_stratli(rgd_lem_funs0, Hashval.hashval_rgd_itlpor), //diapo
    pair_hash_stratli(rgb_lem_funs0, Hashval.hashval_rgb_await), //boxawait
    pair_hash_stratli(rgd_lem_funs0, Hashval.hashval_rgd_await), //diaawait
    pair_hash_stratli(rgb_lem_funs0, Hashval.hashval_rgb_pstar), //boxpstar
    pair_hash_stratli(rgd_lem_funs0, Hashval.hashval_rgd_pstar) //diapstar
  ).flatten

  /**
   * Context lemma lists, rgb_ctxtlems0 and rgd_ctxtlems0, first untagged and then tagged with the
   * same 17 hash pairs in the same order as excrg_lems.
   */
  val excrg_ctxtlems =
    List(rgb_ctxtlems0,
      rgd_ctxtlems0,
      set_hash_stratli(rgb_ctxtlems0, Hashval.hashval_rgb_skip), //boxskip
      set_hash_stratli(rgd_ctxtlems0, Hashval.hashval_rgd_skip), //diaskip
      set_hash_stratli(rgb_ctxtlems0, Hashval.hashval_rgb_abort), //boxabort
      set_hash_stratli(rgd_ctxtlems0, Hashval.hashval_rgd_abort), //diaabort
      set_hash_stratli(rgb_ctxtlems0, Hashval.hashval_rgb_parasg), // boxpara
      set_hash_stratli(rgd_ctxtlems0, Hashval.hashval_rgd_parasg), //diapara
      set_hash_stratli(rgb_ctxtlems0, Hashval.hashval_rgb_comp), //boxcomp
      set_hash_stratli(rgd_ctxtlems0, Hashval.hashval_rgd_comp), //diacomp
      set_hash_stratli(rgb_ctxtlems0, Hashval.hashval_rgb_exprprog), //boxexprprog
      set_hash_stratli(rgd_ctxtlems0, Hashval.hashval_rgd_exprprog), //diaexprprog
      set_hash_stratli(rgb_ctxtlems0, Hashval.hashval_rgb_if), //boxif
      set_hash_stratli(rgd_ctxtlems0, Hashval.hashval_rgd_if), //diaif
      set_hash_stratli(rgb_ctxtlems0, Hashval.hashval_rgb_itlif), //boxif
      set_hash_stratli(rgd_ctxtlems0, Hashval.hashval_rgd_itlif), //diaif
      set_hash_stratli(rgb_ctxtlems0, Hashval.hashval_rgb_while), //boxwhile
      set_hash_stratli(rgd_ctxtlems0, Hashval.hashval_rgd_while), //diawhile
      set_hash_stratli(rgb_ctxtlems0, Hashval.hashval_rgb_itlwhile), //boxwhile2
      set_hash_stratli(rgd_ctxtlems0, Hashval.hashval_rgd_itlwhile), //diawhile2
      set_hash_stratli(rgb_ctxtlems0, Hashval.hashval_rgb_call), //boxcall
      set_hash_stratli(rgd_ctxtlems0, Hashval.hashval_rgd_call), //diacall
      set_hash_stratli(rgb_ctxtlems0, Hashval.hashval_rgb_let), //boxlet
      set_hash_stratli(rgd_ctxtlems0, Hashval.hashval_rgd_let), //dialet
      set_hash_stratli(rgb_ctxtlems0, Hashval.hashval_rgb_itllet), //boxlet2
      set_hash_stratli(rgd_ctxtlems0, Hashval.hashval_rgd_itllet), //dialet2
      set_hash_stratli(rgb_ctxtlems0, Hashval.hashval_rgb_itlchoose), //boxchoose
      set_hash_stratli(rgd_ctxtlems0, Hashval.hashval_rgd_itlchoose), //diachoose
      set_hash_stratli(rgb_ctxtlems0, Hashval.hashval_rgb_fullitlchoose), //boxchoose2
      set_hash_stratli(rgd_ctxtlems0, Hashval.hashval_rgd_fullitlchoose), //diachoose2
      set_hash_stratli(rgb_ctxtlems0, Hashval.hashval_rgb_itlpor), //boxpo
      set_hash_stratli(rgd_ctxtlems0, Hashval.hashval_rgd_itlpor), //diapo
      set_hash_stratli(rgb_ctxtlems0, Hashval.hashval_rgb_await), //boxawait
      set_hash_stratli(rgd_ctxtlems0, Hashval.hashval_rgd_await), //diaawait
      set_hash_stratli(rgb_ctxtlems0, Hashval.hashval_rgb_pstar), //boxpstar
      set_hash_stratli(rgd_ctxtlems0, Hashval.hashval_rgd_pstar) //diapstar
    ).flatten

  /**
   * Function table for the context lemmas. Its first pair uses hashval_none, as in excrg_lem_funs,
   * and the rest follow the same hash order.
   */
  val excrg_ctxtlem_funs = List(pair_hash_stratli(rgb_ctxtlem_funs0, Hashval.hashval_none),
    pair_hash_stratli(rgd_ctxtlem_funs0, Hashval.hashval_none),
    pair_hash_stratli(rgb_ctxtlem_funs0, Hashval.hashval_rgb_skip), //boxskip
    pair_hash_stratli(rgd_ctxtlem_funs0, Hashval.hashval_rgd_skip), //diaskip
    pair_hash_stratli(rgb_ctxtlem_funs0, Hashval.hashval_rgb_abort), //boxabort
    pair_hash_stratli(rgd_ctxtlem_funs0, Hashval.hashval_rgd_abort), //diaabort
    pair_hash_stratli(rgb_ctxtlem_funs0, Hashval.hashval_rgb_parasg), // boxpara
    pair_hash_stratli(rgd_ctxtlem_funs0, Hashval.hashval_rgd_parasg), //diapara
    pair_hash_stratli(rgb_ctxtlem_funs0, Hashval.hashval_rgb_comp), //boxcomp
    pair_hash_stratli(rgd_ctxtlem_funs0, Hashval.hashval_rgd_comp), //diacomp
    pair_hash_stratli(rgb_ctxtlem_funs0, Hashval.hashval_rgb_exprprog), //boxexprprog
    pair_hash_stratli(rgd_ctxtlem_funs0, Hashval.hashval_rgd_exprprog), //diaexprprog
    pair_hash_stratli(rgb_ctxtlem_funs0, Hashval.hashval_rgb_if), //boxif
    pair_hash_stratli(rgd_ctxtlem_funs0, Hashval.hashval_rgd_if), //diaif
    pair_hash_stratli(rgb_ctxtlem_funs0, Hashval.hashval_rgb_itlif), //boxif
    pair_hash_stratli(rgd_ctxtlem_funs0, Hashval.hashval_rgd_itlif), //diaif
    pair_hash_stratli(rgb_ctxtlem_funs0, Hashval.hashval_rgb_while), //boxwhile
    pair_hash_stratli(rgd_ctxtlem_funs0, Hashval.hashval_rgd_while), //diawhile
    pair_hash_stratli(rgb_ctxtlem_funs0, Hashval.hashval_rgb_itlwhile), //boxwhile2
    pair_hash_stratli(rgd_ctxtlem_funs0, Hashval.hashval_rgd_itlwhile), //diawhile2
    pair_hash_stratli(rgb_ctxtlem_funs0, Hashval.hashval_rgb_call), //boxcall
    pair_hash_stratli(rgd_ctxtlem_funs0, Hashval.hashval_rgd_call), //diacall
    pair_hash_stratli(rgb_ctxtlem_funs0, Hashval.hashval_rgb_let), //boxlet
    pair_hash_stratli(rgd_ctxtlem_funs0, Hashval.hashval_rgd_let), //dialet
    pair_hash_stratli(rgb_ctxtlem_funs0, Hashval.hashval_rgb_itllet), //boxlet2
    pair_hash_stratli(rgd_ctxtlem_funs0, Hashval.hashval_rgd_itllet), //dialet2
    pair_hash_stratli(rgb_ctxtlem_funs0, Hashval.hashval_rgb_itlchoose), //boxchoose
    pair_hash_stratli(rgd_ctxtlem_funs0, Hashval.hashval_rgd_itlchoose), //diachoose
    pair_hash_stratli(rgb_ctxtlem_funs0, Hashval.hashval_rgb_fullitlchoose), //boxchoose2
    pair_hash_stratli(rgd_ctxtlem_funs0, Hashval.hashval_rgd_fullitlchoose), //diachoose2
    pair_hash_stratli(rgb_ctxtlem_funs0, Hashval.hashval_rgb_itlpor), //boxpo
    pair_hash_stratli(rgd_ctxtlem_funs0, Hashval.hashval_rgd_itlpor), //diapo
    pair_hash_stratli(rgb_ctxtlem_funs0, Hashval.hashval_rgb_await), //boxawait
    pair_hash_stratli(rgd_ctxtlem_funs0, Hashval.hashval_rgd_await), //diaawait
    pair_hash_stratli(rgb_ctxtlem_funs0, Hashval.hashval_rgb_pstar), //boxpstar
    pair_hash_stratli(rgd_ctxtlem_funs0, Hashval.hashval_rgd_pstar) //diapstar
  ).flatten


  /**
   * Eight split rules, each given a hash and name by r_to_nhr. Hashes repeat: each comp hash
   * carries both the first- and second-component disjunction splits, and each exprprog hash
   * carries both the plain split and the exprprog unwrapping. The name strings repeat the lemma
   * names.
   */
  val excrg_splits = List(r_to_nhr(Hashval.hashval_rgb_exprprog, "rgbox dis", excrg_box_dis),
    r_to_nhr(Hashval.hashval_rgd_exprprog, "rgdia dis", excrg_dia_dis),
    r_to_nhr(Hashval.hashval_rgb_comp, "rgbox comp dis", excrg_box_comp_dis),
    r_to_nhr(Hashval.hashval_rgd_comp, "rgdia comp dis", excrg_dia_comp_dis),
    r_to_nhr(Hashval.hashval_rgb_comp, "rgbox comp dis2", excrg_box_comp_dis_2),
    r_to_nhr(Hashval.hashval_rgd_comp, "rgdia comp dis2", excrg_dia_comp_dis_2),
    r_to_nhr(Hashval.hashval_rgb_exprprog, "rgbox exprprog dual", excrg_box_exprprog_dual),
    r_to_nhr(Hashval.hashval_rgd_exprprog, "rgdia exprprog dual", excrg_dia_exprprog_dual))

  /**
   * The same eight hash/function pairs in the same order as excrg_splits, using the eager *_fun
   * forms.
   */
  val excrg_split_funs = List((Hashval.hashval_rgb_exprprog, { (state: Tlstate[Tlseq]) => excrg_box_dis_fun(state) }),
    (Hashval.hashval_rgd_exprprog, { (state: Tlstate[Tlseq]) => excrg_dia_dis_fun(state) }),
    (Hashval.hashval_rgb_comp, { (state: Tlstate[Tlseq]) => excrg_box_comp_dis_fun(state) }),
    ((Hashval.hashval_rgd_comp, { (state: Tlstate[Tlseq]) => excrg_dia_comp_dis_fun(state) })),
    ((Hashval.hashval_rgb_comp, { (state: Tlstate[Tlseq]) => excrg_box_comp_dis_2_fun(state) })),
    ((Hashval.hashval_rgd_comp, { (state: Tlstate[Tlseq]) => excrg_dia_comp_dis_2_fun(state) })),
    ((Hashval.hashval_rgb_exprprog, { (state: Tlstate[Tlseq]) => excrg_box_exprprog_dual_fun(state) })),
    ((Hashval.hashval_rgd_exprprog, { (state: Tlstate[Tlseq]) => excrg_dia_exprprog_dual_fun(state) })))

  /**
   * Six context splits: the disjunction splits in their path-restricted form. The two exprprog
   * unwrapping rules have no entry here.
   */
  val excrg_context_splits = List(r_to_nhr(Hashval.hashval_rgb_exprprog, "rgbox dis", excrg_box_ctxt_dis),
    r_to_nhr(Hashval.hashval_rgd_exprprog, "rgdia dis", excrg_dia_ctxt_dis),
    r_to_nhr(Hashval.hashval_rgb_comp, "rgbox comp dis", excrg_box_ctxt_comp_dis),
    r_to_nhr(Hashval.hashval_rgd_comp, "rgdia comp dis", excrg_dia_ctxt_comp_dis),
    r_to_nhr(Hashval.hashval_rgb_comp, "rgbox comp dis2", excrg_box_ctxt_comp_dis_2),
    r_to_nhr(Hashval.hashval_rgd_comp, "rgdia comp dis2", excrg_dia_ctxt_comp_dis_2))

  /**
   * Function forms of the six context splits, with the same hashes and order as
   * excrg_context_splits.
   */
  val excrg_context_split_funs = List((Hashval.hashval_rgb_exprprog, { (x0: Tlstate[Tlseq]) => excrg_box_ctxt_dis_fun(x0) }),
    (Hashval.hashval_rgd_exprprog, { (x0: Tlstate[Tlseq]) => excrg_dia_ctxt_dis_fun(x0) }),
    (Hashval.hashval_rgb_comp, { (x0: Tlstate[Tlseq]) => excrg_box_ctxt_comp_dis_fun(x0) }),
    ((Hashval.hashval_rgd_comp, { (x0: Tlstate[Tlseq]) => excrg_dia_ctxt_comp_dis_fun(x0) })),
    ((Hashval.hashval_rgb_comp, { (x0: Tlstate[Tlseq]) => excrg_box_ctxt_comp_dis_2_fun(x0) })),
    ((Hashval.hashval_rgd_comp, { (x0: Tlstate[Tlseq]) => excrg_dia_ctxt_comp_dis_2_fun(x0) })))

  // box: extract safety
  private val parsedvalue_excrg_box_safe_phi = {
    import kiv.parser._; Parse.parse_patexpr("[: $vl2 | $Rely, $Guar, $INV, $alpha] $Phi")
  }

  private val parsedvalue_excrg_box_safe = {
    import kiv.parser._;
    // Safety extraction: the box is equivalent to a statement for all $vl. If \F $tau holds, the
    // same box holds with rely strengthened by not $tau. sparam_marker fills $vl and $tau, given
    // parsedvalue_excrg_box_safe_phi as the shape to match.
    Parse.parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, $alpha] $Phi\n       <-> all $vl. \\F $tau -> [: $vl2 | $Rely and not $tau, $Guar, $INV, $alpha] $Phi")
  }

  /**
   * sparam_marker receives the box-shape pattern and the $vl and $tau metavariables, which occur
   * only on the right side of the safety pattern.
   */
  val excrg_box_safe0 = {
    OperatorFct.primr_pmlem("rgbox safe", parsedvalue_excrg_box_safe,
      Param.sparam_marker(parsedvalue_excrg_box_safe_phi, GlobalSig.vlmv, GlobalSig.taumv))
  }

  /**
   * Deferred rule for the safety extraction.
   */
  val excrg_box_safe = new Tlrule[Tlseq, Tlseq](excrg_box_safe0.primr_hash, excrg_box_safe0.primr_name, { state =>
    val rulearg = excrg_box_safe0.primr_testfunc(state);
    List((excrg_box_safe0.primr_name, { () => excrg_box_safe0.primr_appfunc(state, rulearg) }))
  })

  /**
   * Eager safety extraction on the given state.
   */
  def excrg_box_safe_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_box_safe0.primr_testfunc(state);
    excrg_box_safe0.primr_appfunc(state, rulearg);
  }

  // live_f and safe_f are ignored
  def excrg_box_extract_safe[A, B](live_f: A, safe_f: B) = r_set_name("rgbox extract safe", excrg_box_safe)

  /**
   * Context form: the same safety rule wrapped by r_path_empty, under the name "rgbox extract safe
   * ctxt".
   */
  def excrg_box_extract_safe_ctxt[A, B](live_f: A, safe_f: B) = r_set_name("rgbox extract safe ctxt", r_path_empty(excrg_box_safe))

  // no liveness extraction rules
  val excrg_extract_lives = List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]]()

  /**
   * Empty, but typed explicitly so it has the same element type as the safety-extractor lists.
   */
  val excrg_extract_lives_ctxt = List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]]()

  /**
   * Eta-expansion turns the generic method into a function value; the declared list type fixes A
   * and B to Tlrule[Tlseq, Tlseq].
   */
  val excrg_extract_safes: List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] = List(excrg_box_extract_safe _)

  /**
   * Holds the context safety extractor, built the same way as excrg_extract_safes.
   */
  val excrg_extract_safes_ctxt: List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] = List(excrg_box_extract_safe_ctxt _)
}
