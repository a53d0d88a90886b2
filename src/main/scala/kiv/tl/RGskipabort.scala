/*
 * Builds rewrite lemmas for rely-guarantee box [: ... ] and diamond \<: ... \> formulas whose
 * program is skip, pblocked or abort, each stated as an equivalence pattern. Every lemma follows
 * the same chain. Parse.parse_patexpr turns a pattern string into a pattern, and primr_pmlem,
 * prop_primmlem_pre or primr_mlem turns that into a primitive rule record. The record's hash,
 * name, test function and apply function are then wrapped twice. The Tlrule form runs the test
 * when asked for its steps and returns a deferred application; the _fun form tests and applies at
 * once and returns the new state. All values are fields of a Scala object, so each pattern is
 * parsed once, when the object is first accessed.
 */
package kiv.tl //Rely Guarantee

import kiv.parser.Parse
import kiv.signature.GlobalSig.{invmv, invpmv, invdmv, vl2mv, tau0mv}

import kiv.tl.OperatorFct.{primr_pmlem, primr_mlem}
import kiv.tl.Param._
import kiv.tl.PropSimp.{prop_primmlem_pre}
import kiv.tl.RGbasic.sparam_exc_invpd

/**
 * Holds only vals and defs with no mutable state, so one rule value is shared by every caller.
 */
object RGskipabort {
  /**
   * One-step unfolding of a box over skip. Suppose the step is a tau0 step, not blocked, and the
   * next state is last without an exception. Then the program must satisfy $Guar and carry $INV to
   * $INVp. Under $Rely, with $INV carried to $INVd, the next state must satisfy $Phi.
   */
  private val parsedvalue_excrg_box_skip = Parse.parse_patexpr("     [: $vl2 | $Rely, $Guar, $INV, skip] ($Phi; $esl)\n             <-> (   $tau0 and not blocked and \\X (last and not lastexc())\n                  -> $Guar and ($INV -> $INVp) and ($Rely and ($INV -> $INVd) -> \\X $Phi))")
  /**
   * $INVp, $INVd and $tau0 occur only on the right side, so matching the left side alone cannot
   * bind them. The side parameter, built from invmv, invpmv, invdmv and from vl2mv with tau0mv, is
   * the only other input primr_pmlem gets. Every primr_pmlem lemma below reuses this same
   * parameter.
   */
  val excrg_box_skip0 = primr_pmlem("rgbox skip",parsedvalue_excrg_box_skip,
      sparam_and(sparam_exc_invpd(invmv,invpmv,invdmv),sparam_eqlist(vl2mv,tau0mv)))
  /**
   * The test function runs as soon as the rule is asked for its steps, and its result rulearg is
   * captured in the thunk. Only the primr_appfunc call waits until the single listed step is
   * chosen. Whatever the test does on a non-matching state therefore happens here, before any step
   * is offered.
   */
  val excrg_box_skip = Tlrule(excrg_box_skip0.primr_hash,excrg_box_skip0.primr_name,(state : Tlstate[Tlseq]) => {val rulearg = excrg_box_skip0.primr_testfunc(state)
     List((excrg_box_skip0.primr_name ,(() => excrg_box_skip0.primr_appfunc(state,rulearg))))})
  /**
   * Same rule without the step list: tests and applies in one call and returns the rewritten
   * state.
   */
  def excrg_box_skip_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { val rulearg = excrg_box_skip0.primr_testfunc(state)
      excrg_box_skip0.primr_appfunc(state,rulearg)
   }
  /**
   * Diamond counterpart of the box skip lemma. The extra $Run slot appears on the left only and
   * the right side is identical, so box and diamond over skip unfold to the same step condition.
   */
  private val parsedvalue_excrg_dia_skip = Parse.parse_patexpr("     \\<: $vl2 | $Rely, $Guar, $INV, $Run, skip \\> ($Phi; $esl)\n             <-> (   $tau0 and not blocked and \\X (last and not lastexc())\n                  -> $Guar and ($INV -> $INVp) and ($Rely and ($INV -> $INVd) -> \\X $Phi))")
  val excrg_dia_skip0 = primr_pmlem("rgdia skip",parsedvalue_excrg_dia_skip,
      sparam_and(sparam_exc_invpd(invmv,invpmv,invdmv),sparam_eqlist(vl2mv,tau0mv)))
  val excrg_dia_skip = Tlrule(excrg_dia_skip0.primr_hash,excrg_dia_skip0.primr_name,(state : Tlstate[Tlseq]) => {val rulearg = excrg_dia_skip0.primr_testfunc(state)
     List((excrg_dia_skip0.primr_name ,(() => excrg_dia_skip0.primr_appfunc(state,rulearg))))})
  def excrg_dia_skip_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { val rulearg = excrg_dia_skip0.primr_testfunc(state)
      excrg_dia_skip0.primr_appfunc(state,rulearg)
   }
  /**
   * Split form: the single implication is cut into two conjuncts. The first proves $Guar and $INVp
   * from the step condition; the second assumes them together with $Rely and $INVd to reach \X
   * $Phi. Here $Phi is matched whole rather than as ($Phi; $esl), and the step condition asks only
   * \X last, without not lastexc().
   */
  private val parsedvalue_excrg_box_skip_split = Parse.parse_patexpr("     [: $vl2 | $Rely, $Guar, $INV, skip] $Phi\n             <->     ($tau0 and not blocked and \\X last -> $Guar and ($INV -> $INVp))\n                 and ($tau0 and not blocked and \\X last and $Guar and ($INV -> $INVp) and $Rely and ($INV -> $INVd) -> \\X $Phi)")
 val excrg_box_skip_split0 = primr_pmlem("rgbox skip split",parsedvalue_excrg_box_skip_split,
      sparam_and(sparam_exc_invpd(invmv,invpmv,invdmv),sparam_eqlist(vl2mv,tau0mv)))
val excrg_box_skip_split = Tlrule(excrg_box_skip_split0.primr_hash,excrg_box_skip_split0.primr_name,(state : Tlstate[Tlseq]) => {val rulearg = excrg_box_skip_split0.primr_testfunc(state)
     List((excrg_box_skip_split0.primr_name ,(() => excrg_box_skip_split0.primr_appfunc(state,rulearg))))})
  def excrg_box_skip_split_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { val rulearg = excrg_box_skip_split0.primr_testfunc(state)
      excrg_box_skip_split0.primr_appfunc(state,rulearg)
   }
/**
 * Diamond split counterpart; apart from $Run on the left, its text matches the box split lemma.
 */
private val parsedvalue_excrg_dia_skip_split = Parse.parse_patexpr("     \\<: $vl2 | $Rely, $Guar, $INV, $Run, skip \\> $Phi\n             <->    ($tau0 and not blocked and \\X last -> $Guar and ($INV -> $INVp))\n                  and ($tau0 and not blocked and \\X last and $Guar and ($INV -> $INVp) and $Rely and ($INV -> $INVd) -> \\X $Phi)")
 val excrg_dia_skip_split0 = primr_pmlem("rgdia skip split",parsedvalue_excrg_dia_skip_split,
      sparam_and(sparam_exc_invpd(invmv,invpmv,invdmv),sparam_eqlist(vl2mv,tau0mv)))
val excrg_dia_skip_split = Tlrule(excrg_dia_skip_split0.primr_hash,excrg_dia_skip_split0.primr_name,(state : Tlstate[Tlseq]) => {val rulearg = excrg_dia_skip_split0.primr_testfunc(state)
     List((excrg_dia_skip_split0.primr_name ,(() => excrg_dia_skip_split0.primr_appfunc(state,rulearg))))})
  def excrg_dia_skip_split_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { val rulearg = excrg_dia_skip_split0.primr_testfunc(state)
      excrg_dia_skip_split0.primr_appfunc(state,rulearg)
   }

   // In a last state the box over skip is rewritten to true. No metavariable appears only on the
   // right, so prop_primmlem_pre gets the pattern without a side parameter.
   private val parsedvalue_excrg_box_last_skip = Parse.parse_patexpr("last -> ([: $vl2 | $Rely, $Guar, $INV, skip] ($Phi; $esl) <-> true)")
   val excrg_box_last_skip0 = prop_primmlem_pre("rgbox last skip",parsedvalue_excrg_box_last_skip)
   val excrg_box_last_skip = Tlrule(excrg_box_last_skip0.primr_hash,excrg_box_last_skip0.primr_name,(state : Tlstate[Tlseq]) => {val rulearg = excrg_box_last_skip0.primr_testfunc(state)
     List((excrg_box_last_skip0.primr_name ,(() => excrg_box_last_skip0.primr_appfunc(state,rulearg))))})
  def excrg_box_last_skip_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { val rulearg = excrg_box_last_skip0.primr_testfunc(state)
      excrg_box_last_skip0.primr_appfunc(state,rulearg)
   }
   // Diamond form of the last-state lemma, with $Run matched and discarded like the other slots.
   private val parsedvalue_excrg_dia_last_skip = Parse.parse_patexpr("last -> (\\<: $vl2 | $Rely, $Guar, $INV, $Run, skip \\> ($Phi; $esl) <-> true)")
   val excrg_dia_last_skip0 = prop_primmlem_pre("rgdia last skip",parsedvalue_excrg_dia_last_skip)
   val excrg_dia_last_skip = Tlrule(excrg_dia_last_skip0.primr_hash,excrg_dia_last_skip0.primr_name,(state : Tlstate[Tlseq]) => {val rulearg = excrg_dia_last_skip0.primr_testfunc(state)
     List((excrg_dia_last_skip0.primr_name ,(() => excrg_dia_last_skip0.primr_appfunc(state,rulearg))))})
  def excrg_dia_last_skip_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { val rulearg = excrg_dia_last_skip0.primr_testfunc(state)
      excrg_dia_last_skip0.primr_appfunc(state,rulearg)
   }

  // The pblocked lemmas mirror the skip ones with blocked in place of not blocked. The step
  // condition now requires a blocked step; the guarantee, invariant and next-state obligations are
  // unchanged.
  private val parsedvalue_excrg_box_pblocked = Parse.parse_patexpr("     [: $vl2 | $Rely, $Guar, $INV, pblocked] ($Phi; $esl)\n             <-> (   $tau0 and blocked and \\X (last and not lastexc())\n                  -> $Guar and ($INV -> $INVp) and ($Rely and ($INV -> $INVd) -> \\X $Phi))")
  val excrg_box_pblocked0 = primr_pmlem("rgbox pblocked",parsedvalue_excrg_box_pblocked,
      sparam_and(sparam_exc_invpd(invmv,invpmv,invdmv),sparam_eqlist(vl2mv,tau0mv)))
  val excrg_box_pblocked = Tlrule(excrg_box_pblocked0.primr_hash,excrg_box_pblocked0.primr_name,(state : Tlstate[Tlseq]) => {val rulearg = excrg_box_pblocked0.primr_testfunc(state)
     List((excrg_box_pblocked0.primr_name ,(() => excrg_box_pblocked0.primr_appfunc(state,rulearg))))})
  def excrg_box_pblocked_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { val rulearg = excrg_box_pblocked0.primr_testfunc(state)
      excrg_box_pblocked0.primr_appfunc(state,rulearg)
   }
  // Diamond pblocked unfolding; as with skip, its right side equals the box version's.
  private val parsedvalue_excrg_dia_pblocked = Parse.parse_patexpr("     \\<: $vl2 | $Rely, $Guar, $INV, $Run, pblocked \\> ($Phi; $esl)\n             <-> (   $tau0 and blocked and \\X (last and not lastexc())\n                  -> $Guar and ($INV -> $INVp) and ($Rely and ($INV -> $INVd) -> \\X $Phi))")
  val excrg_dia_pblocked0 = primr_pmlem("rgdia pblocked",parsedvalue_excrg_dia_pblocked,
      sparam_and(sparam_exc_invpd(invmv,invpmv,invdmv),sparam_eqlist(vl2mv,tau0mv)))
  val excrg_dia_pblocked = Tlrule(excrg_dia_pblocked0.primr_hash,excrg_dia_pblocked0.primr_name,(state : Tlstate[Tlseq]) => {val rulearg = excrg_dia_pblocked0.primr_testfunc(state)
     List((excrg_dia_pblocked0.primr_name ,(() => excrg_dia_pblocked0.primr_appfunc(state,rulearg))))})
  def excrg_dia_pblocked_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { val rulearg = excrg_dia_pblocked0.primr_testfunc(state)
      excrg_dia_pblocked0.primr_appfunc(state,rulearg)
   }
  // Split form for pblocked. As in the skip split lemma, it matches $Phi whole and asks only \X
  // last.
  private val parsedvalue_excrg_box_pblocked_split = Parse.parse_patexpr("     [: $vl2 | $Rely, $Guar, $INV, pblocked] $Phi\n             <->     ($tau0 and blocked and \\X last -> $Guar and ($INV -> $INVp))\n                 and ($tau0 and blocked and \\X last and $Guar and ($INV -> $INVp) and $Rely and ($INV -> $INVd) -> \\X $Phi)")
 val excrg_box_pblocked_split0 = primr_pmlem("rgbox pblocked split",parsedvalue_excrg_box_pblocked_split,
      sparam_and(sparam_exc_invpd(invmv,invpmv,invdmv),sparam_eqlist(vl2mv,tau0mv)))
val excrg_box_pblocked_split = Tlrule(excrg_box_pblocked_split0.primr_hash,excrg_box_pblocked_split0.primr_name,(state : Tlstate[Tlseq]) => {val rulearg = excrg_box_pblocked_split0.primr_testfunc(state)
     List((excrg_box_pblocked_split0.primr_name ,(() => excrg_box_pblocked_split0.primr_appfunc(state,rulearg))))})
  def excrg_box_pblocked_split_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { val rulearg = excrg_box_pblocked_split0.primr_testfunc(state)
      excrg_box_pblocked_split0.primr_appfunc(state,rulearg)
   }
/**
 * Diamond pblocked split; differs from the box one only by $Run on the left.
 */
private val parsedvalue_excrg_dia_pblocked_split = Parse.parse_patexpr("     \\<: $vl2 | $Rely, $Guar, $INV, $Run, pblocked \\> $Phi\n             <->    ($tau0 and blocked and \\X last -> $Guar and ($INV -> $INVp))\n                  and ($tau0 and blocked and \\X last and $Guar and ($INV -> $INVp) and $Rely and ($INV -> $INVd) -> \\X $Phi)")
 val excrg_dia_pblocked_split0 = primr_pmlem("rgdia pblocked split",parsedvalue_excrg_dia_pblocked_split,
      sparam_and(sparam_exc_invpd(invmv,invpmv,invdmv),sparam_eqlist(vl2mv,tau0mv)))
val excrg_dia_pblocked_split = Tlrule(excrg_dia_pblocked_split0.primr_hash,excrg_dia_pblocked_split0.primr_name,(state : Tlstate[Tlseq]) => {val rulearg = excrg_dia_pblocked_split0.primr_testfunc(state)
     List((excrg_dia_pblocked_split0.primr_name ,(() => excrg_dia_pblocked_split0.primr_appfunc(state,rulearg))))})
  def excrg_dia_pblocked_split_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { val rulearg = excrg_dia_pblocked_split0.primr_testfunc(state)
      excrg_dia_pblocked_split0.primr_appfunc(state,rulearg)
   }
   // As for skip, a last state makes the box over pblocked true, so no side parameter is needed.
   private val parsedvalue_excrg_box_last_pblocked = Parse.parse_patexpr("last -> ([: $vl2 | $Rely, $Guar, $INV, pblocked] ($Phi; $esl) <-> true)")
   val excrg_box_last_pblocked0 = prop_primmlem_pre("rgbox last pblocked",parsedvalue_excrg_box_last_pblocked)
   val excrg_box_last_pblocked = Tlrule(excrg_box_last_pblocked0.primr_hash,excrg_box_last_pblocked0.primr_name,(state : Tlstate[Tlseq]) => {val rulearg = excrg_box_last_pblocked0.primr_testfunc(state)
     List((excrg_box_last_pblocked0.primr_name ,(() => excrg_box_last_pblocked0.primr_appfunc(state,rulearg))))})
  def excrg_box_last_pblocked_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { val rulearg = excrg_box_last_pblocked0.primr_testfunc(state)
      excrg_box_last_pblocked0.primr_appfunc(state,rulearg)
   }
   // Diamond version of the pblocked last-state lemma.
   private val parsedvalue_excrg_dia_last_pblocked = Parse.parse_patexpr("last -> (\\<: $vl2 | $Rely, $Guar, $INV, $Run, pblocked \\> ($Phi; $esl) <-> true)")
   val excrg_dia_last_pblocked0 = prop_primmlem_pre("rgdia last pblocked",parsedvalue_excrg_dia_last_pblocked)
   val excrg_dia_last_pblocked = Tlrule(excrg_dia_last_pblocked0.primr_hash,excrg_dia_last_pblocked0.primr_name,(state : Tlstate[Tlseq]) => {val rulearg = excrg_dia_last_pblocked0.primr_testfunc(state)
     List((excrg_dia_last_pblocked0.primr_name ,(() => excrg_dia_last_pblocked0.primr_appfunc(state,rulearg))))})
  def excrg_dia_last_pblocked_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { val rulearg = excrg_dia_last_pblocked0.primr_testfunc(state)
      excrg_dia_last_pblocked0.primr_appfunc(state,rulearg)
   }

  // Box over abort unfolds one step without ending. After a tau0, non-blocked step the obligations
  // are $Guar and $INVp. Under $Rely and $INVd, the very same box formula must hold in the next
  // state. Because the left side reappears under \X, each application peels one step and can be
  // repeated. Two applications, for example, leave the box under \X \X. Unlike the skip lemma,
  // there is no last-state requirement in the step condition.
  private val parsedvalue_excrg_box_abort = Parse.parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, abort] ($Phi; $esl)\n            <->    $tau0 and not blocked\n                -> $Guar and ($INV -> $INVp) and ($Rely and ($INV -> $INVd) -> \\X [: $vl2 | $Rely, $Guar, $INV, abort] ($Phi; $esl))")
 val excrg_box_abort0 = primr_pmlem("rgbox abort",parsedvalue_excrg_box_abort,
      sparam_and(sparam_exc_invpd(invmv,invpmv,invdmv),sparam_eqlist(vl2mv,tau0mv)))
/**
 * Rule wrapper for the abort unfolding, built the same way as the skip rules.
 */
val excrg_box_abort = Tlrule(excrg_box_abort0.primr_hash,excrg_box_abort0.primr_name,(state : Tlstate[Tlseq]) => {val rulearg = excrg_box_abort0.primr_testfunc(state)
     List((excrg_box_abort0.primr_name ,(() => excrg_box_abort0.primr_appfunc(state,rulearg))))})
  def excrg_box_abort_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { val rulearg = excrg_box_abort0.primr_testfunc(state)
      excrg_box_abort0.primr_appfunc(state,rulearg)
   }
  // Split form of the abort unfolding: the guarantee conjunct is separated from the conjunct that
  // carries the box to the next state. Unlike the skip split, it keeps ($Phi; $esl) on both sides
  // and has no \X last in either condition.
  private val parsedvalue_excrg_box_abort_split = Parse.parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, abort] ($Phi; $esl)\n            <->      ($tau0 and not blocked -> $Guar and ($INV -> $INVp))\n                 and (   $tau0 and not blocked and $Guar and ($INV -> $INVp) and $Rely and ($INV -> $INVd)\n                      -> \\X [: $vl2 | $Rely, $Guar, $INV, abort] ($Phi; $esl))")
 val excrg_box_abort_split0 = primr_pmlem("rgbox abort split",parsedvalue_excrg_box_abort_split,
      sparam_and(sparam_exc_invpd(invmv,invpmv,invdmv),sparam_eqlist(vl2mv,tau0mv)))
val excrg_box_abort_split = Tlrule(excrg_box_abort_split0.primr_hash,excrg_box_abort_split0.primr_name,(state : Tlstate[Tlseq]) => {val rulearg = excrg_box_abort_split0.primr_testfunc(state)
     List((excrg_box_abort_split0.primr_name ,(() => excrg_box_abort_split0.primr_appfunc(state,rulearg))))})
  def excrg_box_abort_split_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { val rulearg = excrg_box_abort_split0.primr_testfunc(state)
      excrg_box_abort_split0.primr_appfunc(state,rulearg)
   }

   // The diamond over abort is replaced by the negation of a plain box over abort that keeps only
   // $vl2. $Rely, $Guar, $INV, $Run, $Phi and $esl are dropped. primr_mlem receives no side
   // parameter, since the right side introduces no metavariable of its own.
   private val parsedvalue_excrg_dia_abort = Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, abort \\> ($Phi; $esl)  <-> not [: $vl2 | abort ]")
   val excrg_dia_abort0 = primr_mlem("rgdia abort",parsedvalue_excrg_dia_abort)
   // Same test-then-defer wrapping as the rules above; only the underlying record comes from
   // primr_mlem.
   val excrg_dia_abort = Tlrule(excrg_dia_abort0.primr_hash,excrg_dia_abort0.primr_name,(state : Tlstate[Tlseq]) => {val rulearg = excrg_dia_abort0.primr_testfunc(state)
     List((excrg_dia_abort0.primr_name ,(() => excrg_dia_abort0.primr_appfunc(state,rulearg))))})
  def excrg_dia_abort_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { val rulearg = excrg_dia_abort0.primr_testfunc(state)
      excrg_dia_abort0.primr_appfunc(state,rulearg)
   }

   // In a last state the box over abort is true, the same shape as the skip and pblocked
   // last-state lemmas.
   private val parsedvalue_excrg_box_last_abort = Parse.parse_patexpr("last -> ([: $vl2 | $Rely, $Guar, $INV, abort] ($Phi; $esl) <-> true)")
   val excrg_box_last_abort0 = prop_primmlem_pre("rgbox last abort",parsedvalue_excrg_box_last_abort)
   val excrg_box_last_abort = Tlrule(excrg_box_last_abort0.primr_hash,excrg_box_last_abort0.primr_name,(state : Tlstate[Tlseq]) => {val rulearg = excrg_box_last_abort0.primr_testfunc(state)
     List((excrg_box_last_abort0.primr_name ,(() => excrg_box_last_abort0.primr_appfunc(state,rulearg))))})
  def excrg_box_last_abort_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { val rulearg = excrg_box_last_abort0.primr_testfunc(state)
      excrg_box_last_abort0.primr_appfunc(state,rulearg)
   }
   // The diamond over abort in a last state is also true. This lemma holds only under the premise
   // last, whereas rgdia abort rewrites with no premise.
   private val parsedvalue_excrg_dia_last_abort = Parse.parse_patexpr("last -> (\\<: $vl2 | $Rely, $Guar, $INV, $Run, abort \\> ($Phi; $esl) <-> true)")
   val excrg_dia_last_abort0 = prop_primmlem_pre("rgdia last abort",parsedvalue_excrg_dia_last_abort)
   val excrg_dia_last_abort = Tlrule(excrg_dia_last_abort0.primr_hash,excrg_dia_last_abort0.primr_name,(state : Tlstate[Tlseq]) => {val rulearg = excrg_dia_last_abort0.primr_testfunc(state)
     List((excrg_dia_last_abort0.primr_name ,(() => excrg_dia_last_abort0.primr_appfunc(state,rulearg))))})
  // As in every _fun here, the test result goes straight to the apply function, so both see the
  // same state.
  def excrg_dia_last_abort_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = { val rulearg = excrg_dia_last_abort0.primr_testfunc(state)
      excrg_dia_last_abort0.primr_appfunc(state,rulearg)
   }

}
