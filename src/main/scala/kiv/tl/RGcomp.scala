package kiv.tl

import kiv.parser.Parse
import kiv.signature.GlobalSig._
import Param._
import OperatorFct._
import PropSimp.prop_primmlem_pre
import RGbasic._

/**
 * Rewrite lemmas for a rely-guarantee box `[: ... ]` or diamond `\<: ... \>` whose program starts
 * with a `[PL tl-dnf($tau, $blck, ...)]` step. Each lemma comes as three members: the lemma value
 * (suffix h10, h20 or h0), a Tlrule around it, and a `_fun` that applies it in one call. The h2
 * forms match the same left side as the h1 forms but keep the result in tl-dnf shape. The diamond
 * forms differ from the box forms only by the extra $Run slot.
 */
object RGcomp{
/* [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, last and not lastexc())]; $beta] ($Phi; $esl)
     <-> ($tau0 and $blck0 -> [: $vl2 | $Rely, $Guar, $INV, $beta] ($Phi; $esl))
*/

private val excrgbox_lastnoexc_comp =
  // Every pattern here is parsed while RGcomp initializes, so a parse failure in any one string
  // stops the whole object, and every rule in it, from loading. These private vals must stay above
  // the lemma that uses them. Object vals initialize top to bottom, so a forward reference would
  // hand null to primr_pmlem.
  Parse.parse_patexpr("   [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, last and not lastexc())]; $beta] ($Phi; $esl)\n" +
       "                                     <-> ($tau0 and $blck0 -> [: $vl2 | $Rely, $Guar, $INV, $beta] ($Phi; $esl))")
val excrg_box_lastnoexcdnf_comp_h10 =
  // $tau0 and $blck0 occur only on the right-hand side. The only place tau0mv and blck0mv are
  // named is sparam_last, so that argument is what gives them values from the matched $tau and
  // $blck. No $Phi0 occurs in this lemma, so no exception parameter is passed.
  primr_pmlem("rgboxcomp lastnoexc", excrgbox_lastnoexc_comp,
              sparam_and(sparam_stp(taumv, blckmv), sparam_last(taumv, blckmv, tau0mv, blck0mv)))
val excrg_box_lastnoexcdnf_comp_h1 =
  // The Tlrule reuses the lemma's hash and name. testfunc runs as soon as the rule is asked for
  // candidates, while appfunc runs only when the returned thunk is forced. The list always holds
  // exactly one entry, labelled with the lemma name.
  Tlrule(excrg_box_lastnoexcdnf_comp_h10.primr_hash, excrg_box_lastnoexcdnf_comp_h10.primr_name,
         (state: Tlstate[Tlseq]) => {
           // The test is computed before the list is built. Anything it throws therefore surfaces
           // when the rule is offered, not when it is chosen.
           val rulearg = excrg_box_lastnoexcdnf_comp_h10.primr_testfunc(state)
           List((excrg_box_lastnoexcdnf_comp_h10.primr_name,
                 () => excrg_box_lastnoexcdnf_comp_h10.primr_appfunc(state, rulearg)))
         })
/**
 * Eager counterpart of the Tlrule above: test and application happen in one call with no thunk.
 * appfunc takes the testfunc result, so the two steps cannot be swapped.
 */
def excrg_box_lastnoexcdnf_comp_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
  val rulearg = excrg_box_lastnoexcdnf_comp_h10.primr_testfunc(state)
  excrg_box_lastnoexcdnf_comp_h10.primr_appfunc(state, rulearg)
}

/* \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, last and not lastexc())]; $beta \\> ($Phi; $esl)
     <-> ($tau0 and $blck0 -> \\<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \\> ($Phi; $esl))
*/

private val excrgdia_lastnoexc_comp =
  Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, last and not lastexc())]; $beta \\> ($Phi; $esl)\n" +
       "                            <-> ($tau0 and $blck0 -> \\<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \\> ($Phi; $esl))\n                                           ")
val excrg_dia_lastnoexcdnf_comp_h10 =
  primr_pmlem("rgdiacomp lastnoexc", excrgdia_lastnoexc_comp,
              sparam_and(sparam_stp(taumv, blckmv), sparam_last(taumv, blckmv, tau0mv, blck0mv)))
val excrg_dia_lastnoexcdnf_comp_h1 =
  Tlrule(excrg_dia_lastnoexcdnf_comp_h10.primr_hash, excrg_dia_lastnoexcdnf_comp_h10.primr_name,
         (state: Tlstate[Tlseq]) => {
           val rulearg = excrg_dia_lastnoexcdnf_comp_h10.primr_testfunc(state)
           List((excrg_dia_lastnoexcdnf_comp_h10.primr_name,
                 () => excrg_dia_lastnoexcdnf_comp_h10.primr_appfunc(state, rulearg)))
         })
def excrg_dia_lastnoexcdnf_comp_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
  val rulearg = excrg_dia_lastnoexcdnf_comp_h10.primr_testfunc(state)
  excrg_dia_lastnoexcdnf_comp_h10.primr_appfunc(state, rulearg)
}


/* [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, last and not lastexc())]; $beta] ($Phi; $esl)
     <-> (tl-dnf($tau0 and $blck0, true, \\W true) -> [: $vl2 | $Rely, $Guar, $INV, $beta] ($Phi; $esl))
 */

private val excrgbox_lastnoexc_comp_dnf =
  Parse.parse_patexpr("[: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, last and not lastexc())]; $beta] ($Phi; $esl)\n" +
       "                         <-> (tl-dnf($tau0 and $blck0, true, \\W true) -> [: $vl2 | $Rely, $Guar, $INV, $beta] ($Phi; $esl))")
val excrg_box_lastnoexcdnf_comp_h20 =
  primr_pmlem("rgboxcomp lastnoexc dnf", excrgbox_lastnoexc_comp_dnf,
              sparam_and(sparam_stp(taumv, blckmv), sparam_last(taumv, blckmv, tau0mv, blck0mv)))
val excrg_box_lastnoexcdnf_comp_h2 =
  Tlrule(excrg_box_lastnoexcdnf_comp_h20.primr_hash, excrg_box_lastnoexcdnf_comp_h20.primr_name,
         (state: Tlstate[Tlseq]) => {
           val rulearg = excrg_box_lastnoexcdnf_comp_h20.primr_testfunc(state)
           List((excrg_box_lastnoexcdnf_comp_h20.primr_name,
                 () => excrg_box_lastnoexcdnf_comp_h20.primr_appfunc(state, rulearg)))
         })
def excrg_box_lastnoexcdnf_comp_h2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
  val rulearg = excrg_box_lastnoexcdnf_comp_h20.primr_testfunc(state)
  excrg_box_lastnoexcdnf_comp_h20.primr_appfunc(state, rulearg)
}

/* \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, last and not lastexc())]; $beta \\> ($Phi; $esl)
     <-> (tl-dnf($tau0 and $blck0, true, \\W true) -> \\<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \\> ($Phi; $esl))
*/

private val excrgdia_lastnoexc_comp_dnf =
  Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, last and not lastexc())]; $beta \\> ($Phi; $esl)\n" +
       "                         <-> (tl-dnf($tau0 and $blck0, true, \\W true) -> \\<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \\> ($Phi; $esl))")
val excrg_dia_lastnoexcdnf_comp_h20 =
  primr_pmlem("rgdiacomp lastnoexc", excrgdia_lastnoexc_comp_dnf,
              sparam_and(sparam_stp(taumv, blckmv), sparam_last(taumv, blckmv, tau0mv, blck0mv)))
val excrg_dia_lastnoexcdnf_comp_h2 =
  Tlrule(excrg_dia_lastnoexcdnf_comp_h20.primr_hash, excrg_dia_lastnoexcdnf_comp_h20.primr_name,
         (state: Tlstate[Tlseq]) => {
           val rulearg = excrg_dia_lastnoexcdnf_comp_h20.primr_testfunc(state)
           List((excrg_dia_lastnoexcdnf_comp_h20.primr_name,
                 () => excrg_dia_lastnoexcdnf_comp_h20.primr_appfunc(state, rulearg)))
         })
def excrg_dia_lastnoexcdnf_comp_h2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
  val rulearg = excrg_dia_lastnoexcdnf_comp_h20.primr_testfunc(state)
  excrg_dia_lastnoexcdnf_comp_h20.primr_appfunc(state, rulearg)
}

/* [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, last)]; $beta] ($Phi; $esl)
     <-> ($tau0 and $blck0 ->
          [: $vl2 | $Rely, $Guar, $INV, $beta] ($Phi; $esl)
           or last and lastexc() and $Phi0)
*/

private val excrgbox_last_comp =
  // The step formula here is plain `last`, so it does not rule out an exceptional end. The extra
  // disjunct `last and lastexc() and $Phi0` covers that case, next to the normal continuation with
  // $beta.
  Parse.parse_patexpr("   [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, last)]; $beta] ($Phi; $esl)\n" +
       "                                     <-> ($tau0 and $blck0 ->\n" +
       "                                                  [: $vl2 | $Rely, $Guar, $INV, $beta] ($Phi; $esl)\n" +
       "                                                  or last and lastexc() and $Phi0)")
val excrg_box_lastdnf_comp_h10 =
  // sparam_seq adds sparam_exc_esl(eslmv, bigphi0mv) after the last-state parameters. $Phi0 occurs
  // only on the right, and this is the only function that names bigphi0mv, so it is taken from
  // $esl here. The lastnoexc lemmas have no $Phi0 and pass no such function.
  primr_pmlem("rgboxcomp last", excrgbox_last_comp,
              sparam_and(sparam_stp(taumv, blckmv), sparam_seq(sparam_last(taumv, blckmv, tau0mv, blck0mv), sparam_exc_esl(eslmv,bigphi0mv))))
val excrg_box_lastdnf_comp_h1 =
  Tlrule(excrg_box_lastdnf_comp_h10.primr_hash, excrg_box_lastdnf_comp_h10.primr_name,
         (state: Tlstate[Tlseq]) => {
           val rulearg = excrg_box_lastdnf_comp_h10.primr_testfunc(state)
           List((excrg_box_lastdnf_comp_h10.primr_name,
                 () => excrg_box_lastdnf_comp_h10.primr_appfunc(state, rulearg)))
         })
def excrg_box_lastdnf_comp_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
  val rulearg = excrg_box_lastdnf_comp_h10.primr_testfunc(state)
  excrg_box_lastdnf_comp_h10.primr_appfunc(state, rulearg)
}

/* \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, last)]; $beta \\> ($Phi; $esl)
     <-> ($tau0 and $blck0 ->
          \\<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \\> ($Phi; $esl)
           or last and lastexc() and $Phi0)
*/

private val excrgdia_last_comp =
  Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, last)]; $beta \\> ($Phi; $esl)\n" +
       "                                     <-> ($tau0 and $blck0 ->\n" +
       "                                           \\<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \\> ($Phi; $esl)\n" +
       "                                           or last and lastexc() and $Phi0)")
val excrg_dia_lastdnf_comp_h10 =
  primr_pmlem("rgdiacomp last", excrgdia_last_comp,
              sparam_and(sparam_stp(taumv,blckmv),sparam_seq(sparam_last(taumv,blckmv,tau0mv,blck0mv),sparam_exc_esl(eslmv,bigphi0mv))))
val excrg_dia_lastdnf_comp_h1 =
  Tlrule(excrg_dia_lastdnf_comp_h10.primr_hash, excrg_dia_lastdnf_comp_h10.primr_name,
         (state: Tlstate[Tlseq]) => {
           val rulearg = excrg_dia_lastdnf_comp_h10.primr_testfunc(state)
           List((excrg_dia_lastdnf_comp_h10.primr_name,
                 () => excrg_dia_lastdnf_comp_h10.primr_appfunc(state, rulearg)))
         })
def excrg_dia_lastdnf_comp_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
  val rulearg = excrg_dia_lastdnf_comp_h10.primr_testfunc(state)
  excrg_dia_lastdnf_comp_h10.primr_appfunc(state, rulearg)
}

/* [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, last)]; $beta] ($Phi; $esl)
     <-> (tl-dnf($tau0 and $blck0, true, \\W true) ->
            ([: $vl2 | $Rely, $Guar, $INV, $beta] ($Phi; $esl)
            or tl-dnf(true, true, last and lastexc()) and $Phi0))
*/

private val excrgbox_last_comp_dnf =
  Parse.parse_patexpr("[: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, last)]; $beta] ($Phi; $esl)\n" +
       "                         <-> (tl-dnf($tau0 and $blck0, true, \\W true) ->\n" +
       "                                ([: $vl2 | $Rely, $Guar, $INV, $beta] ($Phi; $esl)\n" +
       "                                or tl-dnf(true, true, last and lastexc()) and $Phi0))")
val excrg_box_lastdnf_comp_h20 =
  primr_pmlem("rgboxcomp last dnf", excrgbox_last_comp_dnf,
              sparam_and(sparam_stp(taumv, blckmv), sparam_seq(sparam_last(taumv, blckmv, tau0mv, blck0mv), sparam_exc_esl(eslmv,bigphi0mv))))
val excrg_box_lastdnf_comp_h2 =
  Tlrule(excrg_box_lastdnf_comp_h20.primr_hash, excrg_box_lastdnf_comp_h20.primr_name,
         (state: Tlstate[Tlseq]) => {
           val rulearg = excrg_box_lastdnf_comp_h20.primr_testfunc(state)
           List((excrg_box_lastdnf_comp_h20.primr_name,
                 () => excrg_box_lastdnf_comp_h20.primr_appfunc(state, rulearg)))
         })
def excrg_box_lastdnf_comp_h2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
  val rulearg = excrg_box_lastdnf_comp_h20.primr_testfunc(state)
  excrg_box_lastdnf_comp_h20.primr_appfunc(state, rulearg)
}

/* \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, last)]; $beta \\> ($Phi; $esl)
     <-> (tl-dnf($tau0 and $blck0, true, \\W true) ->
            \\<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \\> ($Phi; $esl)
            or tl-dnf(true, true, last and lastexc()) and $Phi0)
 */

private val excrgdia_last_comp_dnf =
  Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, last)]; $beta \\> ($Phi; $esl)\n" +
       "                         <-> (tl-dnf($tau0 and $blck0, true, \\W true) ->\n" +
       "                                 \\<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \\> ($Phi; $esl)\n" +
       "                                 or tl-dnf(true, true, last and lastexc()) and $Phi0)\n                              ")
val excrg_dia_lastdnf_comp_h20 =
  primr_pmlem("rgdiacomp last dnf", excrgdia_last_comp_dnf,
              sparam_and(sparam_stp(taumv, blckmv), sparam_seq(sparam_last(taumv, blckmv, tau0mv, blck0mv), sparam_exc_esl(eslmv,bigphi0mv))))
val excrg_dia_lastdnf_comp_h2 =
  Tlrule(excrg_dia_lastdnf_comp_h20.primr_hash, excrg_dia_lastdnf_comp_h20.primr_name,
         (state: Tlstate[Tlseq]) => {
           val rulearg = excrg_dia_lastdnf_comp_h20.primr_testfunc(state)
           List((excrg_dia_lastdnf_comp_h20.primr_name,
                 () => excrg_dia_lastdnf_comp_h20.primr_appfunc(state, rulearg)))
         })
def excrg_dia_lastdnf_comp_h2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
  val rulearg = excrg_dia_lastdnf_comp_h20.primr_testfunc(state)
  excrg_dia_lastdnf_comp_h20.primr_appfunc(state, rulearg)
}


/* [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \\X (last and not lastexc()))]; $beta] ($Phi; $esl)
       <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))
           and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)
                -> \\X [: $vl2 | $Rely, $Guar, $INV, $beta] ($Phi; $esl))
*/

private val excrgbox_steplastnoexc_comp =
  // The step ends normally right after this state. The first conjunct requires $Guar, and $INV ->
  // $INVp, of the current step whenever it is not the last. The second conjunct may assume $Rely
  // and $INV -> $INVd, and continues with $beta in the next state. Neither side uses $Phi0.
  Parse.parse_patexpr(" [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \\X (last and not lastexc()))]; $beta] ($Phi; $esl)\n" +
       "                        <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))\n" +
       "                            and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)\n" +
       "                                 -> \\X [: $vl2 | $Rely, $Guar, $INV, $beta] ($Phi; $esl))")
val excrg_box_comp_step_no_lastexc_h10 =
  // $INVp and $INVd occur only on the right. sparam_exc_invpd is the only function passed, and it
  // is given invmv, so both are derived from the matched $INV.
  primr_pmlem("rgboxcomp steplastnoexc", excrgbox_steplastnoexc_comp, sparam_exc_invpd(invmv,invpmv,invdmv))
val excrg_box_comp_step_no_lastexc_h1 =
  Tlrule(excrg_box_comp_step_no_lastexc_h10.primr_hash, excrg_box_comp_step_no_lastexc_h10.primr_name,
         (state: Tlstate[Tlseq]) => {
           val rulearg = excrg_box_comp_step_no_lastexc_h10.primr_testfunc(state)
           List((excrg_box_comp_step_no_lastexc_h10.primr_name,
                 () => excrg_box_comp_step_no_lastexc_h10.primr_appfunc(state, rulearg)))
         })
def excrg_box_comp_step_no_lastexc_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
  val rulearg = excrg_box_comp_step_no_lastexc_h10.primr_testfunc(state)
  excrg_box_comp_step_no_lastexc_h10.primr_appfunc(state, rulearg)
}

/* \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \\X (last and not lastexc()))]; $beta \\> ($Phi; $esl)
       <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))
           and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)
                -> \\X \\<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \\> ($Phi; $esl))
*/

private val excrgdia_steplastnoexc_comp =
  Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \\X (last and not lastexc()))]; $beta \\> ($Phi; $esl)\n" +
       "                        <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))\n" +
       "                            and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)\n" +
       "                                 -> \\X \\<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \\> ($Phi; $esl))")
val excrg_dia_comp_step_no_lastexc_h10 =
  primr_pmlem("rgddiacomp steplastnoexc", excrgdia_steplastnoexc_comp, sparam_exc_invpd(invmv,invpmv,invdmv))
val excrg_dia_comp_step_no_lastexc_h1 =
  Tlrule(excrg_dia_comp_step_no_lastexc_h10.primr_hash, excrg_dia_comp_step_no_lastexc_h10.primr_name,
         (state: Tlstate[Tlseq]) => {
           val rulearg = excrg_dia_comp_step_no_lastexc_h10.primr_testfunc(state)
           List((excrg_dia_comp_step_no_lastexc_h10.primr_name,
                 () => excrg_dia_comp_step_no_lastexc_h10.primr_appfunc(state, rulearg)))
         })
def excrg_dia_comp_step_no_lastexc_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
  val rulearg = excrg_dia_comp_step_no_lastexc_h10.primr_testfunc(state)
  excrg_dia_comp_step_no_lastexc_h10.primr_appfunc(state, rulearg)
}

/* [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \\X (last and not lastexc()))]; $beta] ($Phi; $esl)
       <->     (tl-dnf($tau and $blck, true, \\X true) -> $Guar and ($INV -> $INVp))
           and (   tl-dnf($tau and $blck, true, \\X true) and $Guar and $Rely and ($INV -> $INVd)
                -> tl-dnf(true, true, \\X [: $vl2 | $Rely, $Guar, $INV, $beta] ($Phi; $esl)))
*/

private val excrgbox_steplastnoexc_comp_dnf =
  Parse.parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \\X (last and not lastexc()))]; $beta] ($Phi; $esl)\n" +
       "           <->     (tl-dnf($tau and $blck, true, \\X true) -> $Guar and ($INV -> $INVp))\n" +
       "               and (   tl-dnf($tau and $blck, true, \\X true) and $Guar and $Rely and ($INV -> $INVd)\n" +
       "                    -> tl-dnf(true, true, \\X [: $vl2 | $Rely, $Guar, $INV, $beta] ($Phi; $esl)))")
val excrg_box_comp_step_no_lastexc_h20 =
  primr_pmlem("rgboxcomp steplastnoexc dnf", excrgbox_steplastnoexc_comp_dnf, sparam_exc_invpd(invmv,invpmv,invdmv))
val excrg_box_comp_step_no_lastexc_h2 =
  Tlrule(excrg_box_comp_step_no_lastexc_h20.primr_hash, excrg_box_comp_step_no_lastexc_h20.primr_name,
         (state: Tlstate[Tlseq]) => {
           val rulearg = excrg_box_comp_step_no_lastexc_h20.primr_testfunc(state)
           List((excrg_box_comp_step_no_lastexc_h20.primr_name,
                 () => excrg_box_comp_step_no_lastexc_h20.primr_appfunc(state, rulearg)))
         })
def excrg_box_comp_step_no_lastexc_h2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
  val rulearg = excrg_box_comp_step_no_lastexc_h20.primr_testfunc(state)
  excrg_box_comp_step_no_lastexc_h20.primr_appfunc(state, rulearg)
}

/* \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \\X (last and not lastexc()))]; $beta \\> ($Phi; $esl)
       <->     (tl-dnf($tau and $blck, true, \\X true) -> $Guar and ($INV -> $INVp))
           and (   tl-dnf($tau and $blck, true, \\X true) and $Guar and $Rely and ($INV -> $INVd)
                -> tl-dnf(true, true, \\X \\<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \\> ($Phi; $esl)))
*/

private val excrgdia_steplastnoexc_comp_dnf =
  Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \\X (last and not lastexc()))]; $beta \\> ($Phi; $esl)\n" +
       "           <->     (tl-dnf($tau and $blck, true, \\X true) -> $Guar and ($INV -> $INVp))\n" +
       "               and (   tl-dnf($tau and $blck, true, \\X true) and $Guar and $Rely and ($INV -> $INVd)\n" +
       "                    -> tl-dnf(true, true, \\X \\<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \\> ($Phi; $esl)))")
val excrg_dia_comp_step_no_lastexc_h20 =
  primr_pmlem("rgdiacomp steplastnoexc dnf", excrgdia_steplastnoexc_comp_dnf, sparam_exc_invpd(invmv,invpmv,invdmv))
val excrg_dia_comp_step_no_lastexc_h2 =
  Tlrule(excrg_dia_comp_step_no_lastexc_h20.primr_hash, excrg_dia_comp_step_no_lastexc_h20.primr_name,
         (state: Tlstate[Tlseq]) => {
           val rulearg = excrg_dia_comp_step_no_lastexc_h20.primr_testfunc(state)
           List((excrg_dia_comp_step_no_lastexc_h20.primr_name,
                 () => excrg_dia_comp_step_no_lastexc_h20.primr_appfunc(state, rulearg)))
         })
def excrg_dia_comp_step_no_lastexc_h2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
  val rulearg = excrg_dia_comp_step_no_lastexc_h20.primr_testfunc(state)
  excrg_dia_comp_step_no_lastexc_h20.primr_appfunc(state, rulearg)
}


/* [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \\X (last and lastexc()))]; $beta] ($Phi; $esl)
       <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))
           and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)
                -> \\X (lastexc() and $Phi0))
*/

private val excrgbox_steplastexc_comp =
  // The step ends with an exception in the next state, so $beta is dropped from the right side.
  // What remains is `lastexc() and $Phi0` one step later.
  Parse.parse_patexpr(" [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \\X (last and lastexc()))]; $beta] ($Phi; $esl)\n" +
       "                        <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))\n" +
       "                            and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)\n" +
       "                                 -> \\X (lastexc() and $Phi0))")
val excrg_box_comp_step_any_lastexc_h10 =
  // $Phi0 is bound by sparam_exc_phi_esl from $Phi and $esl. The invariant parameters are computed
  // first, within the same sparam_seq.
  primr_pmlem("rgboxcomp steplastexc", excrgbox_steplastexc_comp,
              sparam_seq(sparam_exc_invpd(invmv,invpmv,invdmv),sparam_exc_phi_esl(bigphimv,eslmv,bigphi0mv)))
val excrg_box_comp_step_any_lastexc_h1 =
  Tlrule(excrg_box_comp_step_any_lastexc_h10.primr_hash, excrg_box_comp_step_any_lastexc_h10.primr_name,
         (state: Tlstate[Tlseq]) => {
           val rulearg = excrg_box_comp_step_any_lastexc_h10.primr_testfunc(state)
           List((excrg_box_comp_step_any_lastexc_h10.primr_name,
                 () => excrg_box_comp_step_any_lastexc_h10.primr_appfunc(state, rulearg)))
         })
def excrg_box_comp_step_any_lastexc_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
  val rulearg = excrg_box_comp_step_any_lastexc_h10.primr_testfunc(state)
  excrg_box_comp_step_any_lastexc_h10.primr_appfunc(state, rulearg)
}

/* \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \\X (last and lastexc()))]; $beta \\> ($Phi; $esl)
       <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))
           and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)
                -> \\X (lastexc() and $Phi0))
*/

private val excrgdiacomp_steplastexc =
  Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \\X (last and lastexc()))]; $beta \\> ($Phi; $esl)\n" +
       "                        <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))\n" +
       "                            and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)\n" +
       "                                 -> \\X (lastexc() and $Phi0))")
val excrg_dia_comp_step_any_lastexc_h10 =
  primr_pmlem("rgdiacomp steplastexc", excrgdiacomp_steplastexc,
              sparam_seq(sparam_exc_invpd(invmv,invpmv,invdmv),sparam_exc_phi_esl(bigphimv,eslmv,bigphi0mv)))
val excrg_dia_comp_step_any_lastexc_h1 =
  Tlrule(excrg_dia_comp_step_any_lastexc_h10.primr_hash, excrg_dia_comp_step_any_lastexc_h10.primr_name,
         (state: Tlstate[Tlseq]) => {
           val rulearg = excrg_dia_comp_step_any_lastexc_h10.primr_testfunc(state)
           List((excrg_dia_comp_step_any_lastexc_h10.primr_name,
                 () => excrg_dia_comp_step_any_lastexc_h10.primr_appfunc(state, rulearg)))
         })
def excrg_dia_comp_step_any_lastexc_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
  val rulearg = excrg_dia_comp_step_any_lastexc_h10.primr_testfunc(state)
  excrg_dia_comp_step_any_lastexc_h10.primr_appfunc(state, rulearg)
}



/* [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \\X (last and lastexc()))]; $beta] ($Phi; $esl)
       <->     (tl-dnf($tau and $blck, true, \\X true) -> $Guar and ($INV -> $INVp))
           and (   tl-dnf($tau and $blck, true, \\X true) and $Guar and $Rely and ($INV -> $INVd)
                -> tl-dnf(true, true, \\X (lastexc() and $Phi0)))
*/

private val excrgboxcomp_steplastexc_dnf =
  Parse.parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \\X (last and lastexc()))]; $beta] ($Phi; $esl)\n" +
       "           <->     (tl-dnf($tau and $blck, true, \\X true) -> $Guar and ($INV -> $INVp))\n" +
       "               and (   tl-dnf($tau and $blck, true, \\X true) and $Guar and $Rely and ($INV -> $INVd)\n" +
       "                    -> tl-dnf(true, true, \\X (lastexc() and $Phi0)))")
val excrg_box_comp_step_any_lastexc_h20 =
  primr_pmlem("rgboxcomp steplastexc dnf", excrgboxcomp_steplastexc_dnf,
              sparam_seq(sparam_exc_invpd(invmv,invpmv,invdmv),sparam_exc_phi_esl(bigphimv,eslmv,bigphi0mv)))
val excrg_box_comp_step_any_lastexc_h2 =
  Tlrule(excrg_box_comp_step_any_lastexc_h20.primr_hash, excrg_box_comp_step_any_lastexc_h20.primr_name,
         (state: Tlstate[Tlseq]) => {
           val rulearg = excrg_box_comp_step_any_lastexc_h20.primr_testfunc(state)
           List((excrg_box_comp_step_any_lastexc_h20.primr_name,
                 () => excrg_box_comp_step_any_lastexc_h20.primr_appfunc(state, rulearg)))
         })
def excrg_box_comp_step_any_lastexc_h2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
  val rulearg = excrg_box_comp_step_any_lastexc_h20.primr_testfunc(state)
  excrg_box_comp_step_any_lastexc_h20.primr_appfunc(state, rulearg)
}

/* \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \\X (last and lastexc()))]; $beta \\> ($Phi; $esl)
       <->     (tl-dnf($tau and $blck, true, \\X true) -> $Guar and ($INV -> $INVp))
           and (   tl-dnf($tau and $blck, true, \\X true) and $Guar and $Rely and ($INV -> $INVd)
                -> tl-dnf(true, true, \\X (lastexc() and $Phi0)))
*/

private val excrgdiacomp_steplastexc_dnf =
  Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \\X (last and lastexc()))]; $beta \\> ($Phi; $esl)\n" +
       "           <->     (tl-dnf($tau and $blck, true, \\X true) -> $Guar and ($INV -> $INVp))\n" +
       "               and (   tl-dnf($tau and $blck, true, \\X true) and $Guar and $Rely and ($INV -> $INVd)\n" +
       "                    -> tl-dnf(true, true, \\X (lastexc() and $Phi0)))")
val excrg_dia_comp_step_any_lastexc_h20 =
  primr_pmlem("rgdiacomp steplastexc dnf", excrgdiacomp_steplastexc_dnf,
              sparam_seq(sparam_exc_invpd(invmv,invpmv,invdmv),sparam_exc_phi_esl(bigphimv,eslmv,bigphi0mv)))
val excrg_dia_comp_step_any_lastexc_h2 =
  Tlrule(excrg_dia_comp_step_any_lastexc_h20.primr_hash, excrg_dia_comp_step_any_lastexc_h20.primr_name,
         (state: Tlstate[Tlseq]) => {
           val rulearg = excrg_dia_comp_step_any_lastexc_h20.primr_testfunc(state)
           List((excrg_dia_comp_step_any_lastexc_h20.primr_name,
                 () => excrg_dia_comp_step_any_lastexc_h20.primr_appfunc(state, rulearg)))
         })
def excrg_dia_comp_step_any_lastexc_h2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
  val rulearg = excrg_dia_comp_step_any_lastexc_h20.primr_testfunc(state)
  excrg_dia_comp_step_any_lastexc_h20.primr_appfunc(state, rulearg)
}


/* [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \\X (last and lastexc($op)))]; $beta] ($Phi; $esl)
       <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))
           and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)
                -> \\X $Phi0)
*/

private val excrgboxcomp_steplastexcop =
  Parse.parse_patexpr(" [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \\X (last and lastexc($op)))]; $beta] ($Phi; $esl)\n" +
       "                        <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))\n" +
       "                            and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)\n" +
       "                                 -> \\X $Phi0)")
val excrg_box_comp_step_op_lastexc_h10 =
  // The invariant parameters come first, then the $op-specific $Phi0. Both are needed because
  // $INVp, $INVd and $Phi0 occur only on the right.
  primr_pmlem("rgboxcomp steplastexcop", excrgboxcomp_steplastexcop,
              sparam_seq(sparam_exc_invpd(invmv,invpmv,invdmv),sparam_exc_op_esl(eslmv,opmv,bigphi0mv)))
val excrg_box_comp_step_op_lastexc_h1 =
  Tlrule(excrg_box_comp_step_op_lastexc_h10.primr_hash, excrg_box_comp_step_op_lastexc_h10.primr_name,
         (state: Tlstate[Tlseq]) => {
           val rulearg = excrg_box_comp_step_op_lastexc_h10.primr_testfunc(state)
           List((excrg_box_comp_step_op_lastexc_h10.primr_name,
                 () => excrg_box_comp_step_op_lastexc_h10.primr_appfunc(state, rulearg)))
         })
def excrg_box_comp_step_op_lastexc_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
  val rulearg = excrg_box_comp_step_op_lastexc_h10.primr_testfunc(state)
  excrg_box_comp_step_op_lastexc_h10.primr_appfunc(state, rulearg)
}

/* \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \\X (last and lastexc($op)))]; $beta \\> ($Phi; $esl)
       <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))
           and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)
                -> \\X $Phi0)
*/

private val excrgdiacomp_steplastexcop =
  Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \\X (last and lastexc($op)))]; $beta \\> ($Phi; $esl)\n" +
       "                        <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))\n" +
       "                            and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)\n" +
       "                                 -> \\X $Phi0)")
val excrg_dia_comp_step_op_lastexc_h10 =
  primr_pmlem("rgdiacomp steplastexcop", excrgdiacomp_steplastexcop,
              sparam_seq(sparam_exc_invpd(invmv,invpmv,invdmv),sparam_exc_op_esl(eslmv,opmv,bigphi0mv)))
val excrg_dia_comp_step_op_lastexc_h1 =
  Tlrule(excrg_dia_comp_step_op_lastexc_h10.primr_hash, excrg_dia_comp_step_op_lastexc_h10.primr_name,
         (state: Tlstate[Tlseq]) => {
           val rulearg = excrg_dia_comp_step_op_lastexc_h10.primr_testfunc(state)
           List((excrg_dia_comp_step_op_lastexc_h10.primr_name,
                 () => excrg_dia_comp_step_op_lastexc_h10.primr_appfunc(state, rulearg)))
         })
def excrg_dia_comp_step_op_lastexc_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
  val rulearg = excrg_dia_comp_step_op_lastexc_h10.primr_testfunc(state)
  excrg_dia_comp_step_op_lastexc_h10.primr_appfunc(state, rulearg)
}


/* [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \\X (last and lastexc($op)))]; $beta] ($Phi; $esl)
       <->     (tl-dnf($tau and $blck, true, \\X true) -> $Guar and ($INV -> $INVp))
           and (   tl-dnf($tau and $blck, true, \\X true) and $Guar and $Rely and ($INV -> $INVd)
                -> tl-dnf(true, true, \\X $Phi0))
*/

private val excrgboxcomp_steplastexcop_dnf =
  Parse.parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \\X (last and lastexc($op)))]; $beta] ($Phi; $esl)\n" +
       "           <->     (tl-dnf($tau and $blck, true, \\X true) -> $Guar and ($INV -> $INVp))\n" +
       "               and (   tl-dnf($tau and $blck, true, \\X true) and $Guar and $Rely and ($INV -> $INVd)\n" +
       "                    -> tl-dnf(true, true, \\X $Phi0))")
val excrg_box_comp_step_op_lastexc_h20 =
  primr_pmlem("rgboxcomp steplastexcop dnf", excrgboxcomp_steplastexcop_dnf,
              sparam_seq(sparam_exc_invpd(invmv,invpmv,invdmv),sparam_exc_op_esl(eslmv,opmv,bigphi0mv)))
val excrg_box_comp_step_op_lastexc_h2 =
  Tlrule(excrg_box_comp_step_op_lastexc_h20.primr_hash, excrg_box_comp_step_op_lastexc_h20.primr_name,
         (state: Tlstate[Tlseq]) => {
           val rulearg = excrg_box_comp_step_op_lastexc_h20.primr_testfunc(state)
           List((excrg_box_comp_step_op_lastexc_h20.primr_name,
                 () => excrg_box_comp_step_op_lastexc_h20.primr_appfunc(state, rulearg)))
         })
def excrg_box_comp_step_op_lastexc_h2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
  val rulearg = excrg_box_comp_step_op_lastexc_h20.primr_testfunc(state)
  excrg_box_comp_step_op_lastexc_h20.primr_appfunc(state, rulearg)
}

/* [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \\X last)]; $beta] ($Phi; $esl)
       <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))
           and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)
                -> \\X ([: $vl2 | $Rely, $Guar, $INV, $beta] ($Phi; $esl) or last and lastexc() and $Phi0))
*/

private val exrgboxcomp_steplast =
  Parse.parse_patexpr(" [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \\X last)]; $beta] ($Phi; $esl)\n" +
       "                        <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))\n" +
       "                            and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)\n" +
       "                                 -> \\X ([: $vl2 | $Rely, $Guar, $INV, $beta] ($Phi; $esl) or last and lastexc() and $Phi0))")
val excrg_box_comp_step_last_h10 =
  // Binds $Phi0 with sparam_exc_phi_esl from $Phi and $esl, as the lastexc lemmas do.
  primr_pmlem("rgboxcomp steplast", exrgboxcomp_steplast,
              sparam_seq(sparam_exc_invpd(invmv,invpmv,invdmv),sparam_exc_phi_esl(bigphimv,eslmv,bigphi0mv)))
val excrg_box_comp_step_last_h1 =
  Tlrule(excrg_box_comp_step_last_h10.primr_hash, excrg_box_comp_step_last_h10.primr_name,
         (state: Tlstate[Tlseq]) => {
           val rulearg = excrg_box_comp_step_last_h10.primr_testfunc(state)
           List((excrg_box_comp_step_last_h10.primr_name,
                 () => excrg_box_comp_step_last_h10.primr_appfunc(state, rulearg)))
         })
def excrg_box_comp_step_last_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
  val rulearg = excrg_box_comp_step_last_h10.primr_testfunc(state)
  excrg_box_comp_step_last_h10.primr_appfunc(state, rulearg)
}

/* \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \\X last)]; $beta \\> ($Phi; $esl)
       <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))
           and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)
                -> \\X (\\<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \\> ($Phi; $esl) or last and lastexc() and $Phi0))
*/

private val exrgdiacomp_steplast =
  Parse.parse_patexpr(" \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \\X last)]; $beta \\> ($Phi; $esl)\n" +
       "                        <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))\n" +
       "                            and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)\n" +
       "                                 -> \\X (\\<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \\> ($Phi; $esl) or last and lastexc() and $Phi0))")
val excrg_dia_comp_step_last_h10 =
  primr_pmlem("rgdiacomp steplast", exrgdiacomp_steplast,
              sparam_seq(sparam_exc_invpd(invmv,invpmv,invdmv),sparam_exc_phi_esl(bigphimv,eslmv,bigphi0mv)))
val excrg_dia_comp_step_last_h1 =
  Tlrule(excrg_dia_comp_step_last_h10.primr_hash, excrg_dia_comp_step_last_h10.primr_name,
         (state: Tlstate[Tlseq]) => {
           val rulearg = excrg_dia_comp_step_last_h10.primr_testfunc(state)
           List((excrg_dia_comp_step_last_h10.primr_name,
                 () => excrg_dia_comp_step_last_h10.primr_appfunc(state, rulearg)))
         })
def excrg_dia_comp_step_last_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
  val rulearg = excrg_dia_comp_step_last_h10.primr_testfunc(state)
  excrg_dia_comp_step_last_h10.primr_appfunc(state, rulearg)
}

/* [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \\X last)]; $beta] ($Phi; $esl)
       <->     (tl-dnf($tau and $blck, true, \\X true) -> tl-dnf($Guar and ($INV -> $INVp), true, \\W true))
           and (   tl-dnf($tau and $blck and $Guar and $Rely and ($INV -> $INVd), true, \\X true)
                -> tl-dnf(true, true,
                         \\X (   not lastexc() and [: $vl2 | $Rely, $Guar, $INV, $beta] ($Phi; $esl)
                             or last and lastexc() and $Phi0)))
*/

private val excrgboxcomp_steplast_dnf =
  Parse.parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \\X last)]; $beta] ($Phi; $esl)\n" +
       "           <->     (tl-dnf($tau and $blck, true, \\X true) -> tl-dnf($Guar and ($INV -> $INVp), true, \\W true))\n" +
       "               and (   tl-dnf($tau and $blck and $Guar and $Rely and ($INV -> $INVd), true, \\X true)\n" +
       "                    -> tl-dnf(true, true,\n" +
       "                             \\X (   not lastexc() and [: $vl2 | $Rely, $Guar, $INV, $beta] ($Phi; $esl)\n" +
       "                                 or last and lastexc() and $Phi0)))")
val excrg_box_comp_step_last_h20 =
  primr_pmlem("rgboxcomp steplast dnf", excrgboxcomp_steplast_dnf,
              sparam_seq(sparam_exc_invpd(invmv,invpmv,invdmv),sparam_exc_esl(eslmv,bigphi0mv)))
val excrg_box_comp_step_last_h2 =
  Tlrule(excrg_box_comp_step_last_h20.primr_hash, excrg_box_comp_step_last_h20.primr_name,
         (state: Tlstate[Tlseq]) => {
           val rulearg = excrg_box_comp_step_last_h20.primr_testfunc(state)
           List((excrg_box_comp_step_last_h20.primr_name,
                 () => excrg_box_comp_step_last_h20.primr_appfunc(state, rulearg)))
         })
def excrg_box_comp_step_last_h2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
  val rulearg = excrg_box_comp_step_last_h20.primr_testfunc(state)
  excrg_box_comp_step_last_h20.primr_appfunc(state, rulearg)
}

/* \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \\X last)]; $beta \\> ($Phi; $esl)
       <->      (tl-dnf($tau and $blck, true, \\X true) -> tl-dnf($Guar and ($INV -> $INVp), true, \\W true))
           and (   tl-dnf($tau and $blck and $Guar and $Rely and ($INV -> $INVd), true, \\X true)
                -> tl-dnf(true, true,
                         \\X (   not lastexc() and \\<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \\> ($Phi; $esl)
                             or last and lastexc() and $Phi0)))
*/

private val excrgdiacomp_steplast_dnf =
  Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \\X last)]; $beta \\> ($Phi; $esl)\n" +
       "           <->      (tl-dnf($tau and $blck, true, \\X true) -> tl-dnf($Guar and ($INV -> $INVp), true, \\W true))\n" +
       "               and (   tl-dnf($tau and $blck and $Guar and $Rely and ($INV -> $INVd), true, \\X true)\n" +
       "                    -> tl-dnf(true, true,\n" +
       "                             \\X (   not lastexc() and \\<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \\> ($Phi; $esl)\n" +
       "                                 or last and lastexc() and $Phi0)))")
val excrg_dia_comp_step_last_h20 =
  primr_pmlem("rgdia comp step last", excrgdiacomp_steplast_dnf,
              sparam_seq(sparam_exc_invpd(invmv,invpmv,invdmv),sparam_exc_esl(eslmv,bigphi0mv)))
val excrg_dia_comp_step_last_h2 =
  Tlrule(excrg_dia_comp_step_last_h20.primr_hash, excrg_dia_comp_step_last_h20.primr_name,
         (state: Tlstate[Tlseq]) => {
           val rulearg = excrg_dia_comp_step_last_h20.primr_testfunc(state)
           List((excrg_dia_comp_step_last_h20.primr_name,
                 () => excrg_dia_comp_step_last_h20.primr_appfunc(state, rulearg)))
         })
def excrg_dia_comp_step_last_h2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
  val rulearg = excrg_dia_comp_step_last_h20.primr_testfunc(state)
  excrg_dia_comp_step_last_h20.primr_appfunc(state, rulearg)
}



/* \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \\X (last and lastexc($op)))]; $beta \\> ($Phi; $esl)
       <->     (tl-dnf($tau and $blck, true, \\X true) -> tl-dnf($Guar and ($INV -> $INVp),true, \\W true))
           and (   tl-dnf($tau and $blck and $Guar and $Rely and ($INV -> $INVd), true, \\X true)
                -> tl-dnf(true, true, \\X $Phi0))
*/

private val excrgdiacomp_steplastexcop_dnf =
  Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \\X (last and lastexc($op)))]; $beta \\> ($Phi; $esl)\n" +
       "           <->     (tl-dnf($tau and $blck, true, \\X true) -> tl-dnf($Guar and ($INV -> $INVp),true, \\W true))\n" +
       "               and (   tl-dnf($tau and $blck and $Guar and $Rely and ($INV -> $INVd), true, \\X true)\n" +
       "                    -> tl-dnf(true, true, \\X $Phi0))")
val excrg_dia_comp_step_op_lastexc_h20 =
  primr_pmlem("rgdiacomp steplastexcop dnf", excrgdiacomp_steplastexcop_dnf,
              sparam_seq(sparam_exc_invpd(invmv,invpmv,invdmv),sparam_exc_op_esl(eslmv,opmv,bigphi0mv)))
val excrg_dia_comp_step_op_lastexc_h2 =
  Tlrule(excrg_dia_comp_step_op_lastexc_h20.primr_hash, excrg_dia_comp_step_op_lastexc_h20.primr_name,
         (state: Tlstate[Tlseq]) => {
           val rulearg = excrg_dia_comp_step_op_lastexc_h20.primr_testfunc(state)
           List((excrg_dia_comp_step_op_lastexc_h20.primr_name,
                 () => excrg_dia_comp_step_op_lastexc_h20.primr_appfunc(state, rulearg)))
         })
def excrg_dia_comp_step_op_lastexc_h2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
  val rulearg = excrg_dia_comp_step_op_lastexc_h20.primr_testfunc(state)
  excrg_dia_comp_step_op_lastexc_h20.primr_appfunc(state, rulearg)
}


/* [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \\X [: $vl2 | $alpha])]; $beta] ($Phi; $esl)
       <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))
           and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)
                -> \\X [: $vl2 | $Rely, $Guar, $INV, $alpha ; $beta] ($Phi; $esl))
*/

private val excrgboxcomp_stepprog =
  // The successor is a program $alpha over the same $vl2 as the outer box. Because $vl2 appears
  // twice in the pattern, a step into a program over other variables does not match. In the next
  // state $alpha is run before $beta.
  Parse.parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \\X [: $vl2 | $alpha])]; $beta] ($Phi; $esl)\n" +
       "                        <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))\n" +
       "                            and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)\n" +
       "                                 -> \\X [: $vl2 | $Rely, $Guar, $INV, $alpha ; $beta] ($Phi; $esl))")
val excrg_box_comp_stepprog_h10 =
  // Only the invariant parameters are needed, since neither $Phi0 nor $op occurs in this lemma.
  primr_pmlem("rgboxcomp stepprog", excrgboxcomp_stepprog, sparam_exc_invpd(invmv,invpmv,invdmv))
val excrg_box_comp_stepprog_h1 =
  Tlrule(excrg_box_comp_stepprog_h10.primr_hash, excrg_box_comp_stepprog_h10.primr_name,
         (state: Tlstate[Tlseq]) => {
           val rulearg = excrg_box_comp_stepprog_h10.primr_testfunc(state)
           List((excrg_box_comp_stepprog_h10.primr_name,
                 () => excrg_box_comp_stepprog_h10.primr_appfunc(state, rulearg)))
         })
def excrg_box_comp_stepprog_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
  val rulearg = excrg_box_comp_stepprog_h10.primr_testfunc(state)
  excrg_box_comp_stepprog_h10.primr_appfunc(state, rulearg)
}

/* \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \\X [: $vl2 | $alpha])]; $beta \\> ($Phi; $esl)
       <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))
           and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)
                -> \\X \\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ; $beta \\> ($Phi; $esl))
*/

private val excrgdiacomp_stepprog =
  Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \\X [: $vl2 | $alpha])]; $beta \\> ($Phi; $esl)\n" +
       "                        <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))\n" +
       "                            and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)\n" +
       "                                 -> \\X \\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ; $beta \\> ($Phi; $esl))")
val excrg_dia_comp_stepprog_h10 =
  primr_pmlem("rgdiacomp stepprog", excrgdiacomp_stepprog, sparam_exc_invpd(invmv,invpmv,invdmv))
val excrg_dia_comp_stepprog_h1 =
  Tlrule(excrg_dia_comp_stepprog_h10.primr_hash, excrg_dia_comp_stepprog_h10.primr_name,
         (state: Tlstate[Tlseq]) => {
           val rulearg = excrg_dia_comp_stepprog_h10.primr_testfunc(state)
           List((excrg_dia_comp_stepprog_h10.primr_name,
                 () => excrg_dia_comp_stepprog_h10.primr_appfunc(state, rulearg)))
         })
def excrg_dia_comp_stepprog_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
  val rulearg = excrg_dia_comp_stepprog_h10.primr_testfunc(state)
  excrg_dia_comp_stepprog_h10.primr_appfunc(state, rulearg)
}

/* [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \\X [: $vl2 | $alpha])]; $beta] ($Phi; $esl)
       <->     (tl-dnf($tau and $blck, true, \\X true) -> tl-dnf($Guar and ($INV -> $INVp), true, \\W true))
           and (   tl-dnf($tau and $blck and $Guar and $Rely and ($INV -> $INVd), true, \\X true)
                -> tl-dnf(true, true, \\X [: $vl2 | $Rely, $Guar, $INV, $alpha ; $beta] ($Phi; $esl)))
*/

private val excrgboxcomp_stepprog_dnf =
  Parse.parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \\X [: $vl2 | $alpha])]; $beta] ($Phi; $esl)\n" +
       "           <->     (tl-dnf($tau and $blck, true, \\X true) -> tl-dnf($Guar and ($INV -> $INVp), true, \\W true))\n" +
       "               and (   tl-dnf($tau and $blck and $Guar and $Rely and ($INV -> $INVd), true, \\X true)\n" +
       "                    -> tl-dnf(true, true, \\X [: $vl2 | $Rely, $Guar, $INV, $alpha ; $beta] ($Phi; $esl)))")
val excrg_box_comp_stepprog_h20 =
  primr_pmlem("rgboxcomp stepprog dnf", excrgboxcomp_stepprog_dnf, sparam_exc_invpd(invmv,invpmv,invdmv))
val excrg_box_comp_stepprog_h2 =
  Tlrule(excrg_box_comp_stepprog_h20.primr_hash, excrg_box_comp_stepprog_h20.primr_name,
         (state: Tlstate[Tlseq]) => {
           val rulearg = excrg_box_comp_stepprog_h20.primr_testfunc(state)
           List((excrg_box_comp_stepprog_h20.primr_name,
                 () => excrg_box_comp_stepprog_h20.primr_appfunc(state, rulearg)))
         })
def excrg_box_comp_stepprog_h2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
  val rulearg = excrg_box_comp_stepprog_h20.primr_testfunc(state)
  excrg_box_comp_stepprog_h20.primr_appfunc(state, rulearg)
}

/* \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \\X [: $vl2 | $alpha])]; $beta \\> ($Phi; $esl)
       <->     (tl-dnf($tau and $blck, true, \\X true) -> tl-dnf($Guar and ($INV -> $INVp), true, \\W true))
           and (   tl-dnf($tau and $blck and $Guar and $Rely and ($INV -> $INVd), true, \\X true)
                -> tl-dnf(true, true, \\X \\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ; $beta \\> ($Phi; $esl)))
*/

private val excrgdiacomp_stepprog_dnf =
  Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \\X [: $vl2 | $alpha])]; $beta \\> ($Phi; $esl)\n" +
       "           <->     (tl-dnf($tau and $blck, true, \\X true) -> tl-dnf($Guar and ($INV -> $INVp), true, \\W true))\n" +
       "               and (   tl-dnf($tau and $blck and $Guar and $Rely and ($INV -> $INVd), true, \\X true)\n" +
       "                    -> tl-dnf(true, true, \\X \\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ; $beta \\> ($Phi; $esl)))")
val excrg_dia_comp_stepprog_h20 =
  primr_pmlem("rgdiacomp stepprog dnf", excrgdiacomp_stepprog_dnf, sparam_exc_invpd(invmv,invpmv,invdmv))
val excrg_dia_comp_stepprog_h2 =
  Tlrule(excrg_dia_comp_stepprog_h20.primr_hash, excrg_dia_comp_stepprog_h20.primr_name,
         (state: Tlstate[Tlseq]) => {
           val rulearg = excrg_dia_comp_stepprog_h20.primr_testfunc(state)
           List((excrg_dia_comp_stepprog_h20.primr_name,
                 () => excrg_dia_comp_stepprog_h20.primr_appfunc(state, rulearg)))
         })
def excrg_dia_comp_stepprog_h2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
  val rulearg = excrg_dia_comp_stepprog_h20.primr_testfunc(state)
  excrg_dia_comp_stepprog_h20.primr_appfunc(state, rulearg)
}


// in the last state the composition with a step formula is trivially true
private val exclast_rgboxcomp_step =
  // This lemma is stated as an implication with `last` as hypothesis, not as a bare equivalence.
  // It is built with prop_primmlem_pre and no parameter function, because every metavariable on
  // its right side also occurs on the left. It covers the last state, which the `\X` rules below
  // exclude with `not last`.
  Parse.parse_patexpr("last -> ("+
    "    [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \\X $Phi0)]; $beta] ($Phi; $esl) <-> true)")
val exclastrg_box_comp_step_h10 =
  // Passes the whole implication as one pattern. The `last ->` prefix is part of the lemma, not a
  // separate side condition.
  prop_primmlem_pre("last rgboxcomp step",exclast_rgboxcomp_step)
val exclastrg_box_comp_step_h1 =
  Tlrule(exclastrg_box_comp_step_h10.primr_hash, exclastrg_box_comp_step_h10.primr_name,
         (state: Tlstate[Tlseq]) => {
           val rulearg = exclastrg_box_comp_step_h10.primr_testfunc(state)
           List((exclastrg_box_comp_step_h10.primr_name,
                 () => exclastrg_box_comp_step_h10.primr_appfunc(state, rulearg)))
         })
def exclastrg_box_comp_step_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
  val rulearg = exclastrg_box_comp_step_h10.primr_testfunc(state)
  exclastrg_box_comp_step_h10.primr_appfunc(state, rulearg)
}

private val exclastrgdiacomp_step =
  Parse.parse_patexpr("last -> ("+
    "\\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \\X $Phi0)]; $beta \\> ($Phi; $esl) <-> true)")
val exclastrg_dia_comp_step_h10 =
  prop_primmlem_pre("rgdiacomp step",exclastrgdiacomp_step)
val exclastrg_dia_comp_step_h1 =
  Tlrule(exclastrg_dia_comp_step_h10.primr_hash, exclastrg_dia_comp_step_h10.primr_name,
         (state: Tlstate[Tlseq]) => {
           val rulearg = exclastrg_dia_comp_step_h10.primr_testfunc(state)
           List((exclastrg_dia_comp_step_h10.primr_name,
                 () => exclastrg_dia_comp_step_h10.primr_appfunc(state, rulearg)))
         })
def exclastrg_dia_comp_step_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
  val rulearg = exclastrg_dia_comp_step_h10.primr_testfunc(state)
  exclastrg_dia_comp_step_h10.primr_appfunc(state, rulearg)
}


/* [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \\X $Phi0)]; $beta] ($Phi; $esl)
       <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))
           and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)
                -> \\X [: $vl2 | $Rely, $Guar, $INV, [PL $Phi0] ; $beta] ($Phi; $esl))
*/

private val excrgboxcomp_step =
  // This is the most general step shape. The pattern also matches the specific ones above, binding
  // $Phi0 to, for example, `last and not lastexc()`. In that case it yields `[PL $Phi0]` in front
  // of $beta instead of the resolved forms.
  Parse.parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \\X $Phi0)]; $beta] ($Phi; $esl)\n" +
       "                        <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))\n" +
       "                            and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)\n" +
       "                                 -> \\X [: $vl2 | $Rely, $Guar, $INV, [PL $Phi0] ; $beta] ($Phi; $esl))")
val excrg_box_comp_step_h10 =
  // Only $INVp and $INVd are new on the right. $Phi0 is matched on the left and is just carried
  // into the next state.
  primr_pmlem("rgboxcomp step", excrgboxcomp_step, sparam_exc_invpd(invmv,invpmv,invdmv))
val excrg_box_comp_step_h1 =
  Tlrule(excrg_box_comp_step_h10.primr_hash, excrg_box_comp_step_h10.primr_name,
         (state: Tlstate[Tlseq]) => {
           val rulearg = excrg_box_comp_step_h10.primr_testfunc(state)
           List((excrg_box_comp_step_h10.primr_name,
                 () => excrg_box_comp_step_h10.primr_appfunc(state, rulearg)))
         })
def excrg_box_comp_step_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
  val rulearg = excrg_box_comp_step_h10.primr_testfunc(state)
  excrg_box_comp_step_h10.primr_appfunc(state, rulearg)
}

/* \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \\X $Phi0)]; $beta \\> ($Phi; $esl)
       <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))
           and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)
                -> \\X \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi0] ; $beta \\> ($Phi; $esl))
*/

private val excrgdiacomp_step =
  Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \\X $Phi0)]; $beta \\> ($Phi; $esl)\n" +
       "                        <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))\n" +
       "                            and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)\n" +
       "                                 -> \\X \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi0] ; $beta \\> ($Phi; $esl))")
val excrg_dia_comp_step_h10 =
  primr_pmlem("rgdiacomp step", excrgdiacomp_step, sparam_exc_invpd(invmv,invpmv,invdmv))
val excrg_dia_comp_step_h1 =
  Tlrule(excrg_dia_comp_step_h10.primr_hash, excrg_dia_comp_step_h10.primr_name,
         (state: Tlstate[Tlseq]) => {
           val rulearg = excrg_dia_comp_step_h10.primr_testfunc(state)
           List((excrg_dia_comp_step_h10.primr_name,
                 () => excrg_dia_comp_step_h10.primr_appfunc(state, rulearg)))
         })
def excrg_dia_comp_step_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
  val rulearg = excrg_dia_comp_step_h10.primr_testfunc(state)
  excrg_dia_comp_step_h10.primr_appfunc(state, rulearg)
}


/* [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \\X $Phi0)]; $beta] ($Phi; $esl)
       <->     (tl-dnf($tau and $blck, true, \\X true) -> tl-dnf($Guar and ($INV -> $INVp), true, \\W true))
           and (   tl-dnf($tau and $blck and $Guar and $Rely and ($INV -> $INVd), true, \\X true)
                -> tl-dnf(true, true, \\X [: $vl2 | $Rely, $Guar, $INV, [PL $Phi0] ; $beta] ($Phi; $esl)))
*/

private val excrgboxcomp_step_dnf =
  Parse.parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \\X $Phi0)]; $beta] ($Phi; $esl)\n" +
       "           <->     (tl-dnf($tau and $blck, true, \\X true) -> tl-dnf($Guar and ($INV -> $INVp), true, \\W true))\n" +
       "               and (   tl-dnf($tau and $blck and $Guar and $Rely and ($INV -> $INVd), true, \\X true)\n" +
       "                    -> tl-dnf(true, true, \\X [: $vl2 | $Rely, $Guar, $INV, [PL $Phi0] ; $beta] ($Phi; $esl)))")
val excrg_box_comp_step_h20 =
  primr_pmlem("rgboxcomp step dnf", excrgboxcomp_step_dnf, sparam_exc_invpd(invmv,invpmv,invdmv))
val excrg_box_comp_step_h2 =
  Tlrule(excrg_box_comp_step_h20.primr_hash, excrg_box_comp_step_h20.primr_name,
         (state: Tlstate[Tlseq]) => {
           val rulearg = excrg_box_comp_step_h20.primr_testfunc(state)
           List((excrg_box_comp_step_h20.primr_name,
                 () => excrg_box_comp_step_h20.primr_appfunc(state, rulearg)))
         })
def excrg_box_comp_step_h2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
  val rulearg = excrg_box_comp_step_h20.primr_testfunc(state)
  excrg_box_comp_step_h20.primr_appfunc(state, rulearg)
}

/* \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \\X $Phi0)]; $beta \\> ($Phi; $esl)
       <->     (tl-dnf($tau and $blck, true, \\X true) -> tl-dnf($Guar and ($INV -> $INVp), true, \\W true))
           and (   tl-dnf($tau and $blck and $Guar and $Rely and ($INV -> $INVd), true, \\X true)
                -> tl-dnf(true, true, \\X \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi0] ; $beta \\> ($Phi; $esl)))
*/

private val excrgdiacomp_step_dnf =
  Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \\X $Phi0)]; $beta \\> ($Phi; $esl)\n" +
       "           <->     (tl-dnf($tau and $blck, true, \\X true) -> tl-dnf($Guar and ($INV -> $INVp), true, \\W true))\n" +
       "               and (   tl-dnf($tau and $blck and $Guar and $Rely and ($INV -> $INVd), true, \\X true)\n" +
       "                    -> tl-dnf(true, true, \\X \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi0] ; $beta \\> ($Phi; $esl)))")
val excrg_dia_comp_step_h20 =
  primr_pmlem("rgdiacomp step dnf", excrgdiacomp_step_dnf, sparam_exc_invpd(invmv,invpmv,invdmv))
val excrg_dia_comp_step_h2 =
  Tlrule(excrg_dia_comp_step_h20.primr_hash, excrg_dia_comp_step_h20.primr_name,
         (state: Tlstate[Tlseq]) => {
           val rulearg = excrg_dia_comp_step_h20.primr_testfunc(state)
           List((excrg_dia_comp_step_h20.primr_name,
                 () => excrg_dia_comp_step_h20.primr_appfunc(state, rulearg)))
         })
def excrg_dia_comp_step_h2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
  val rulearg = excrg_dia_comp_step_h20.primr_testfunc(state)
  excrg_dia_comp_step_h20.primr_appfunc(state, rulearg)
}



/* [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \\W $Phi0)]; $beta] ($Phi; $esl)
       <->    [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, last)]; $beta] ($Phi; $esl)
           and [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \\X $Phi0)]; $beta] ($Phi; $esl)
*/

private val excrgboxcomp_wstep =
  Parse.parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \\W $Phi0)]; $beta] ($Phi; $esl)\n" +
       "           <->    [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, last)]; $beta] ($Phi; $esl)\n" +
       "               and [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \\X $Phi0)]; $beta] ($Phi; $esl)")
/**
 * Built with primr_mlem and no parameter function, because the right side introduces no
 * metavariable that is absent from the left. Its members use the suffixes h0, h and h_fun instead
 * of h10, h1 and h1_fun.
 */
val excrg_box_comp_wstep_h0 = primr_mlem("rgbox comp wstep", excrgboxcomp_wstep)
val excrg_box_comp_wstep_h =
  Tlrule(excrg_box_comp_wstep_h0.primr_hash, excrg_box_comp_wstep_h0.primr_name,
         (state: Tlstate[Tlseq]) => {
           val rulearg = excrg_box_comp_wstep_h0.primr_testfunc(state)
           List((excrg_box_comp_wstep_h0.primr_name,
                 () => excrg_box_comp_wstep_h0.primr_appfunc(state, rulearg)))
         })
/**
 * Test then apply, in that order, as in every `_fun` in this object.
 */
def excrg_box_comp_wstep_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
  val rulearg = excrg_box_comp_wstep_h0.primr_testfunc(state)
  excrg_box_comp_wstep_h0.primr_appfunc(state, rulearg)
}

/* \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \\W $Phi0)]; $beta \\> ($Phi; $esl)
       <->    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, last)]; $beta \\> ($Phi; $esl)
           and \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \\X $Phi0)]; $beta \\> ($Phi; $esl)
*/

private val excrgdiacomp_wstep =
  Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \\W $Phi0)]; $beta \\> ($Phi; $esl)\n" +
       "           <->    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, last)]; $beta \\> ($Phi; $esl)\n" +
       "               and \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \\X $Phi0)]; $beta \\> ($Phi; $esl)")
val excrg_dia_comp_wstep_h0 = primr_mlem("rgdia comp wstep", excrgdiacomp_wstep)
val excrg_dia_comp_wstep_h =
  Tlrule(excrg_dia_comp_wstep_h0.primr_hash, excrg_dia_comp_wstep_h0.primr_name,
         (state: Tlstate[Tlseq]) => {
           val rulearg = excrg_dia_comp_wstep_h0.primr_testfunc(state)
           List((excrg_dia_comp_wstep_h0.primr_name,
                 () => excrg_dia_comp_wstep_h0.primr_appfunc(state, rulearg)))
         })
def excrg_dia_comp_wstep_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
  val rulearg = excrg_dia_comp_wstep_h0.primr_testfunc(state)
  excrg_dia_comp_wstep_h0.primr_appfunc(state, rulearg)
}

}
