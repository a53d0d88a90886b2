package kiv.tl

import kiv.parser.Parse

import OperatorFct._
import PropSimp._

import kiv.signature.GlobalSig._

import kiv.tl.RGbasic.sparam_exc_bxp_esl

/**
 * Each rule comes in two variants: an "e" pattern for if-then-else and an "ne" pattern for if
 * without else. Each pair is joined by r_or2 for interactive use and by rfun_or2 for direct state
 * transformation.
 */
object RGif {

// The rule: excrg_box_if_0
// [: vl2 | Rely, Guar, INV, if phi then alpha else beta](Phi; esl)  <->
//  Exc( phi and [: vl2 | Rely, Guar, INV, skip; alpha](Phi; esl)
//      or
//       not phi and [: vl2 | Rely, Guar, INV, skip; beta](Phi; esl))
private val parsedvalue_excrg_box_if_e = Parse.parse_patexpr(
"""    [: $vl2 | $Rely, $Guar, $INV, if $phi then $alpha else $beta] ($Phi; $esl)
                  <-> $Exc(   $phi and [: $vl2 | $Rely, $Guar, $INV, skip; $alpha] ($Phi; $esl)
                           or not $phi and [: $vl2 | $Rely, $Guar, $INV, skip; $beta] ($Phi; $esl))"""
)
/**
 * The metavariables passed here are those of the pattern other than alpha, beta and Phi. Exc
 * stands in the position the right-hand side wraps the case split in.
 */
val excrg_box_if0e = primr_pmlem(
"rgbox if",
parsedvalue_excrg_box_if_e,
sparam_exc_bxp_esl(vl2mv, phimv, relymv, guarmv, invmv, eslmv, Excmv))

/**
 * Without an else branch, the not-phi case continues with a single skip step, as in the diamond
 * variant.
 */
private val parsedvalue_excrg_box_if_ne = Parse.parse_patexpr(
"""    [: $vl2 | $Rely, $Guar, $INV, if $phi then $alpha] ($Phi; $esl)
                  <-> $Exc(   $phi and [: $vl2 | $Rely, $Guar, $INV, skip; $alpha] ($Phi; $esl)
                           or not $phi and [: $vl2 | $Rely, $Guar, $INV, skip] ($Phi; $esl))"""
)
/**
 * This uses the same display name as the else variant, so both show up as "rgbox if".
 */
val excrg_box_if0ne = primr_pmlem(
"rgbox if",
parsedvalue_excrg_box_if_ne,
sparam_exc_bxp_esl(vl2mv, phimv, relymv, guarmv, invmv, eslmv, Excmv))


/**
 * The test function runs as soon as the rule is queried. Only the application is deferred inside
 * the thunk, so the returned list is cheap to build even if nobody applies it.
 */
val excrg_box_ife = new Tlrule(excrg_box_if0e.primr_hash, excrg_box_if0e.primr_name,
 (state : Tlstate[Tlseq]) =>
   {  val rulearg = excrg_box_if0e.primr_testfunc(state)
      // The application reuses the rulearg computed by the test above. The state passed to
      // primr_appfunc must be the same one that was tested.
      List((excrg_box_if0e.primr_name,() => excrg_box_if0e.primr_appfunc(state, rulearg) ) )
   })
val excrg_box_ifne = new Tlrule(excrg_box_if0ne.primr_hash, excrg_box_if0ne.primr_name,
 (state : Tlstate[Tlseq]) =>
   {  val rulearg = excrg_box_if0ne.primr_testfunc(state)
      List((excrg_box_if0ne.primr_name,() => excrg_box_if0ne.primr_appfunc(state, rulearg) ) )
   })
/**
 * This pairs the with-else and without-else rule under one rule value. The e variant is given
 * first.
 */
val excrg_box_if = r_or2(excrg_box_ife, excrg_box_ifne)

/**
 * This is the non-interactive counterpart of excrg_box_ife. Test and application happen in one
 * call, with no list of choices.
 */
def excrg_box_if_fune(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = excrg_box_if0e.primr_testfunc(state)
    excrg_box_if0e.primr_appfunc(state, rulearg)
}
def excrg_box_if_funne(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = excrg_box_if0ne.primr_testfunc(state)
    excrg_box_if0ne.primr_appfunc(state, rulearg)
}
/**
 * This is the functional counterpart of excrg_box_if, built from the two direct-application
 * functions in the same e-then-ne order.
 */
val excrg_box_if_fun = rfun_or2(excrg_box_if_fune, excrg_box_if_funne)



// The rule: excrg_dia_if_0
// \<: vl2 | Rely, Guar, INV, Run, if phi then alpha else beta\>(Phi; esl)  <->
//  Exc( phi and \<: vl2 | Rely, Guar, INV, Run, skip; alpha\>(Phi; esl)
//      or
//       not phi and \<: vl2 | Rely, Guar, INV, Run, skip; beta\>(Phi; esl))

private val parsedvalue_excrg_dia_if_e = Parse.parse_patexpr(
"""    \<: $vl2 | $Rely, $Guar, $INV, $Run, if $phi then $alpha else $beta \> ($Phi; $esl)
                  <-> $Exc(   $phi and \<: $vl2 | $Rely, $Guar, $INV, $Run, skip; $alpha \> ($Phi; $esl)
                           or not $phi and \<: $vl2 | $Rely, $Guar, $INV, $Run, skip; $beta \> ($Phi; $esl))"""
)
/**
 * The diamond form carries an extra Run argument that the box form lacks. Otherwise the split
 * mirrors the box rule: a skip step comes before the chosen branch.
 */
val excrg_dia_if0e = primr_pmlem(
"rgdia if",
parsedvalue_excrg_dia_if_e,
sparam_exc_bxp_esl(vl2mv, phimv, relymv, guarmv, invmv, eslmv, Excmv))

/**
 * In this diamond variant, the not-phi case still takes a skip step. It continues as \<: ..., skip
 * \>(Phi; esl) rather than ending immediately, as the if* variants do.
 */
private val parsedvalue_excrg_dia_if_ne = Parse.parse_patexpr(
"""    \<: $vl2 | $Rely, $Guar, $INV, $Run, if $phi then $alpha \> ($Phi; $esl)
                  <-> $Exc(   $phi and \<: $vl2 | $Rely, $Guar, $INV, $Run, skip; $alpha \> ($Phi; $esl)
                           or not $phi and \<: $vl2 | $Rely, $Guar, $INV, $Run, skip \> ($Phi; $esl))"""
)
val excrg_dia_if0ne = primr_pmlem(
"rgdia if",
parsedvalue_excrg_dia_if_ne,
sparam_exc_bxp_esl(vl2mv, phimv, relymv, guarmv, invmv, eslmv, Excmv))

val excrg_dia_ife = new Tlrule(excrg_dia_if0e.primr_hash, excrg_dia_if0e.primr_name,
 (state : Tlstate[Tlseq]) =>
   {  val rulearg = excrg_dia_if0e.primr_testfunc(state)
      List((excrg_dia_if0e.primr_name,() => excrg_dia_if0e.primr_appfunc(state, rulearg) ) )
   })
val excrg_dia_ifne = new Tlrule(excrg_dia_if0ne.primr_hash, excrg_dia_if0ne.primr_name,
 (state : Tlstate[Tlseq]) =>
   {  val rulearg = excrg_dia_if0ne.primr_testfunc(state)
      List((excrg_dia_if0ne.primr_name,() => excrg_dia_if0ne.primr_appfunc(state, rulearg) ) )
   })
val excrg_dia_if = r_or2(excrg_dia_ife, excrg_dia_ifne)

def excrg_dia_if_fune(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
 val rulearg = excrg_dia_if0e.primr_testfunc(state)
 excrg_dia_if0e.primr_appfunc(state, rulearg)
}
def excrg_dia_if_funne(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
 val rulearg = excrg_dia_if0ne.primr_testfunc(state)
 excrg_dia_if0ne.primr_appfunc(state, rulearg)
}
val excrg_dia_if_fun = rfun_or2(excrg_dia_if_fune, excrg_dia_if_funne)




// The rule: excrg_box_last_if_0
// last -> ([: vl2 | Rely, Guar, INV, if phi then alpha else beta](Phi; esl)  <-> true )

private val parsedvalue_excrg_box_last_if_e = Parse.parse_patexpr(
"""last -> ([: $vl2 | $Rely, $Guar, $INV, if $phi then $alpha else $beta] ($Phi; $esl) <-> true)"""
)
/**
 * These "last" rules state that in a last state the box formula is simply true. They are built
 * with prop_primmlem_pre and take no parameter list, so no Exc metavariable is involved.
 */
val excrg_box_last_if0e = prop_primmlem_pre(
"rgbox last if",
parsedvalue_excrg_box_last_if_e
)

private val parsedvalue_excrg_box_last_if_ne = Parse.parse_patexpr(
"""last -> ([: $vl2 | $Rely, $Guar, $INV, if $phi then $alpha] ($Phi; $esl) <-> true)"""
)
val excrg_box_last_if0ne = prop_primmlem_pre(
"rgbox last if",
parsedvalue_excrg_box_last_if_ne
)

val excrg_box_last_ife = new Tlrule(excrg_box_last_if0e.primr_hash, excrg_box_last_if0e.primr_name,
 (state : Tlstate[Tlseq]) =>
   {  val rulearg = excrg_box_last_if0e.primr_testfunc(state)
      List((excrg_box_last_if0e.primr_name,() => excrg_box_last_if0e.primr_appfunc(state, rulearg) ) )
   })
val excrg_box_last_ifne = new Tlrule(excrg_box_last_if0ne.primr_hash, excrg_box_last_if0ne.primr_name,
 (state : Tlstate[Tlseq]) =>
   {  val rulearg = excrg_box_last_if0ne.primr_testfunc(state)
      List((excrg_box_last_if0ne.primr_name,() => excrg_box_last_if0ne.primr_appfunc(state, rulearg) ) )
   })
/**
 * This joins the with-else and without-else last-state rules in the same order as the other pairs.
 */
val excrg_box_last_if = r_or2(excrg_box_last_ife, excrg_box_last_ifne)

def excrg_box_last_if_fune(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
 val rulearg = excrg_box_last_if0e.primr_testfunc(state)
 excrg_box_last_if0e.primr_appfunc(state, rulearg)
}
def excrg_box_last_if_funne(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
 val rulearg = excrg_box_last_if0ne.primr_testfunc(state)
 excrg_box_last_if0ne.primr_appfunc(state, rulearg)
}
val excrg_box_last_if_fun = rfun_or2(excrg_box_last_if_fune, excrg_box_last_if_funne)



// The rule: excrg_dia_last_if_0
// last -> (\<: vl2 | Rely, Guar, INV, Run, if phi then alpha else beta\>(Phi; esl)  <-> true )

private val parsedvalue_excrg_dia_last_if_e = Parse.parse_patexpr(
"""last -> (\<: $vl2 | $Rely, $Guar,  $INV, $Run, if $phi then $alpha else $beta \> ($Phi; $esl) <-> true)"""
)
/**
 * This is the diamond counterpart of the box last rule. The Run argument is matched but does not
 * affect the result, which is true.
 */
val excrg_dia_last_if0e = prop_primmlem_pre(
"rgdia last if",
parsedvalue_excrg_dia_last_if_e
)

private val parsedvalue_excrg_dia_last_if_ne = Parse.parse_patexpr(
"""last -> (\<: $vl2 | $Rely, $Guar,  $INV, $Run, if $phi then $alpha\> ($Phi; $esl) <-> true)"""
)
val excrg_dia_last_if0ne = prop_primmlem_pre(
"rgdia last if",
parsedvalue_excrg_dia_last_if_ne
)

val excrg_dia_last_ife = new Tlrule(excrg_dia_last_if0e.primr_hash, excrg_dia_last_if0e.primr_name,
 (state : Tlstate[Tlseq]) =>
   {  val rulearg = excrg_dia_last_if0e.primr_testfunc(state)
      List((excrg_dia_last_if0e.primr_name,() => excrg_dia_last_if0e.primr_appfunc(state, rulearg) ) )
   })
val excrg_dia_last_ifne = new Tlrule(excrg_dia_last_if0ne.primr_hash, excrg_dia_last_if0ne.primr_name,
 (state : Tlstate[Tlseq]) =>
   {  val rulearg = excrg_dia_last_if0ne.primr_testfunc(state)
      List((excrg_dia_last_if0ne.primr_name,() => excrg_dia_last_if0ne.primr_appfunc(state, rulearg) ) )
   })
val excrg_dia_last_if = r_or2(excrg_dia_last_ife, excrg_dia_last_ifne)

def excrg_dia_last_if_fune(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
 val rulearg = excrg_dia_last_if0e.primr_testfunc(state)
 excrg_dia_last_if0e.primr_appfunc(state, rulearg)
}
def excrg_dia_last_if_funne(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
 val rulearg = excrg_dia_last_if0ne.primr_testfunc(state)
 excrg_dia_last_if0ne.primr_appfunc(state, rulearg)
}
val excrg_dia_last_if_fun = rfun_or2(excrg_dia_last_if_fune, excrg_dia_last_if_funne)









// The rule: excrg_box_itlif_0
// [: vl2 | Rely, Guar, INV, if* phi then alpha else beta](Phi; esl)  <->
//  Exc( phi and [: vl2 | Rely, Guar, INV, alpha](Phi; esl)
//      or
//       not phi and [: vl2 | Rely, Guar, INV, beta](Phi; esl))

private val parsedvalue_excrg_box_itlif_e = Parse.parse_patexpr(
"""    [: $vl2 | $Rely, $Guar, $INV, if* $phi then $alpha else $beta] ($Phi; $esl)
                  <-> $Exc(   $phi and [: $vl2 | $Rely, $Guar, $INV, $alpha] ($Phi; $esl)
                           or not $phi and [: $vl2 | $Rely, $Guar, $INV, $beta] ($Phi; $esl))"""
)
/**
 * Unlike the plain if rules, if* continues directly with alpha or beta. No skip is inserted, so
 * evaluating the test takes no step of its own.
 */
val excrg_box_itlif0e = primr_pmlem(
"rgbox itlif",
parsedvalue_excrg_box_itlif_e,
sparam_exc_bxp_esl(vl2mv, phimv, relymv, guarmv, invmv, eslmv, Excmv))

/**
 * If* without else: the not-phi case ends the run normally with Phi holding, with no skip step,
 * unlike the plain box if without else.
 */
private val parsedvalue_excrg_box_itlif_ne = Parse.parse_patexpr(
"""    [: $vl2 | $Rely, $Guar, $INV, if* $phi then $alpha] ($Phi; $esl)
                  <-> $Exc(   $phi and [: $vl2 | $Rely, $Guar, $INV, $alpha] ($Phi; $esl)
                           or not $phi and last and not lastexc() and $Phi)"""
)
val excrg_box_itlif0ne = primr_pmlem(
"rgbox itlif",
parsedvalue_excrg_box_itlif_ne,
sparam_exc_bxp_esl(vl2mv, phimv, relymv, guarmv, invmv, eslmv, Excmv))

val excrg_box_itlife = new Tlrule(excrg_box_itlif0e.primr_hash, excrg_box_itlif0e.primr_name,
 (state : Tlstate[Tlseq]) =>
   {  val rulearg = excrg_box_itlif0e.primr_testfunc(state)
      List((excrg_box_itlif0e.primr_name,() => excrg_box_itlif0e.primr_appfunc(state, rulearg) ) )
   })
val excrg_box_itlifne = new Tlrule(excrg_box_itlif0ne.primr_hash, excrg_box_itlif0ne.primr_name,
 (state : Tlstate[Tlseq]) =>
   {  val rulearg = excrg_box_itlif0ne.primr_testfunc(state)
      List((excrg_box_itlif0ne.primr_name,() => excrg_box_itlif0ne.primr_appfunc(state, rulearg) ) )
   })
val excrg_box_itlif = r_or2(excrg_box_itlife, excrg_box_itlifne)

def excrg_box_itlif_fune(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = excrg_box_itlif0e.primr_testfunc(state)
    excrg_box_itlif0e.primr_appfunc(state, rulearg)
}
def excrg_box_itlif_funne(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = excrg_box_itlif0ne.primr_testfunc(state)
    excrg_box_itlif0ne.primr_appfunc(state, rulearg)
}
val excrg_box_itlif_fun = rfun_or2(excrg_box_itlif_fune, excrg_box_itlif_funne)


// The rule: excrg_dia_itlif_0
// \<: vl2 | Rely, Guar, INV, Run, if* phi then alpha else beta\>(Phi; esl)  <->
//  Exc( phi and \<: vl2 | Rely, Guar, INV, Run, alpha\>(Phi; esl)
//      or
//       not phi and \<: vl2 | Rely, Guar, INV, Run, beta\>(Phi; esl))

private val parsedvalue_excrg_dia_itlif_e = Parse.parse_patexpr(
"""    \<: $vl2 | $Rely, $Guar, $INV, $Run, if* $phi then $alpha else $beta \> ($Phi; $esl)
                  <-> $Exc(   $phi and \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha \> ($Phi; $esl)
                           or not $phi and \<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \> ($Phi; $esl))"""
)
val excrg_dia_itlif0e = primr_pmlem(
"rgdia itlif",
parsedvalue_excrg_dia_itlif_e,
sparam_exc_bxp_esl(vl2mv, phimv, relymv, guarmv, invmv, eslmv, Excmv))


/**
 * Diamond if* without else: the not-phi case also ends with last, not lastexc() and Phi. It takes
 * no skip step, unlike the diamond plain-if variant.
 */
private val parsedvalue_excrg_dia_itlif_ne = Parse.parse_patexpr(
"""    \<: $vl2 | $Rely, $Guar, $INV, $Run, if* $phi then $alpha\> ($Phi; $esl)
                  <-> $Exc(   $phi and \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha \> ($Phi; $esl)
                           or not $phi and last and not lastexc() and $Phi)"""
)
val excrg_dia_itlif0ne = primr_pmlem(
"rgdia itlif",
parsedvalue_excrg_dia_itlif_ne,
sparam_exc_bxp_esl(vl2mv, phimv, relymv, guarmv, invmv, eslmv, Excmv))


val excrg_dia_itlife = new Tlrule(excrg_dia_itlif0e.primr_hash, excrg_dia_itlif0e.primr_name,
 (state : Tlstate[Tlseq]) =>
   {  val rulearg = excrg_dia_itlif0e.primr_testfunc(state)
      List((excrg_dia_itlif0e.primr_name,() => excrg_dia_itlif0e.primr_appfunc(state, rulearg) ) )
   })

val excrg_dia_itlifne = new Tlrule(excrg_dia_itlif0ne.primr_hash, excrg_dia_itlif0ne.primr_name,
 (state : Tlstate[Tlseq]) =>
   {  val rulearg = excrg_dia_itlif0ne.primr_testfunc(state)
      List((excrg_dia_itlif0ne.primr_name,() => excrg_dia_itlif0ne.primr_appfunc(state, rulearg) ) )
   })

val excrg_dia_itlif = r_or2(excrg_dia_itlife, excrg_dia_itlifne)

def excrg_dia_itlif_fune(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
 val rulearg = excrg_dia_itlif0e.primr_testfunc(state)
 excrg_dia_itlif0e.primr_appfunc(state, rulearg)
}

def excrg_dia_itlif_funne(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
 val rulearg = excrg_dia_itlif0ne.primr_testfunc(state)
 excrg_dia_itlif0ne.primr_appfunc(state, rulearg)
}

val excrg_dia_itlif_fun = rfun_or2(excrg_dia_itlif_fune, excrg_dia_itlif_funne)
}
