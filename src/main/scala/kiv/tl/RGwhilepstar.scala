/*
 * Builds proof rules for rely-guarantee box and diamond formulas over while loops, while* loops
 * and the star operator, each from a lemma that unfolds one loop step. Each rule follows the same
 * chain: a parsed pattern lemma becomes a Primtlrule through primr_pmlem or prop_primmlem_pre,
 * which is wrapped as a Tlrule and also exposed as a _fun method that applies it directly. In both
 * forms primr_testfunc must run on the state first, because its result is the argument
 * primr_appfunc needs.
 */
package kiv.tl

import kiv.parser.Parse
import kiv.signature.GlobalSig

//Local imports
import Param.LTLMT
import RGbasic.{sparam_exc_bxp_esl,sparam_exc_phi_esl}

import OperatorFct._
import PropSimp.prop_primmlem_pre

object RGwhilepstar {

/**
 * Parsed once, when the object is initialised. The while loop is unfolded under $Exc into two
 * cases: if $phi holds, a skip step, then $alpha, then the loop again; otherwise just skip.
 */
private val parsedvalue_excrg_box_whl : kiv.mvmatch.PatExpr =
  Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, while $phi do $alpha] ($Phi; $esl)
            <-> $Exc(   $phi and [: $vl2 | $Rely, $Guar, $INV, skip; $alpha; while $phi do $alpha] ($Phi; $esl)
                     or not $phi and [: $vl2 | $Rely, $Guar, $INV, skip] ($Phi; $esl))""")
/**
 * The parameter function is built from the metavariables vl2, phi, Rely, Guar, INV, esl and Exc.
 * The diamond while rule and both while* rules use the same set.
 */
val excrg_box_whl0 : Primtlrule[Tlseq,Tlseq,LTLMT] =
 primr_pmlem("rgbox whl",
	     parsedvalue_excrg_box_whl,
	     sparam_exc_bxp_esl(GlobalSig.vl2mv, GlobalSig.phimv, GlobalSig.relymv, GlobalSig.guarmv,
				GlobalSig.invmv, GlobalSig.eslmv, GlobalSig.Excmv))
/**
 * The test runs as soon as the rule is queried, but primr_appfunc is deferred inside a thunk. The
 * returned list holds exactly one named alternative.
 */
val excrg_box_whl = new Tlrule(excrg_box_whl0.primr_hash,
			       excrg_box_whl0.primr_name,
			       (state : Tlstate[Tlseq])=>{val rulearg = excrg_box_whl0.primr_testfunc(state)
							  List((excrg_box_whl0.primr_name,
								()=>excrg_box_whl0.primr_appfunc(state, rulearg)))
							  }
)
/**
 * Does the Tlrule's two steps at once and returns the new state, with no choice offered.
 */
def excrg_box_whl_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = excrg_box_whl0.primr_testfunc(state)
    excrg_box_whl0.primr_appfunc(state, rulearg)
}

private val parsedvalue_excrg_dia_whl : kiv.mvmatch.PatExpr =
  // Diamond counterpart of the box while lemma; $Run is carried unchanged through both branches.
  Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, while $phi do $alpha \> ($Phi; $esl)
            <-> $Exc(   $phi and \<: $vl2 | $Rely, $Guar, $INV, $Run, skip; $alpha; while $phi do $alpha \> ($Phi; $esl)
                     or not $phi and \<: $vl2 | $Rely, $Guar, $INV, $Run, skip \> ($Phi; $esl))""")
val excrg_dia_whl0 : Primtlrule[Tlseq,Tlseq,LTLMT] =
 primr_pmlem("rgdia whl",
	     parsedvalue_excrg_dia_whl,
	     sparam_exc_bxp_esl(GlobalSig.vl2mv, GlobalSig.phimv, GlobalSig.relymv, GlobalSig.guarmv,
				GlobalSig.invmv, GlobalSig.eslmv, GlobalSig.Excmv))
val excrg_dia_whl = new Tlrule(excrg_dia_whl0.primr_hash,
			       excrg_dia_whl0.primr_name,
			       (state : Tlstate[Tlseq])=>{val rulearg = excrg_dia_whl0.primr_testfunc(state)
							  List((excrg_dia_whl0.primr_name,
								()=>excrg_dia_whl0.primr_appfunc(state, rulearg)))
							  }
)
def excrg_dia_whl_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = excrg_dia_whl0.primr_testfunc(state)
    excrg_dia_whl0.primr_appfunc(state, rulearg)
}

// Rules for while when last holds.
private val parsedvalue_excrg_box_last_whl : kiv.mvmatch.PatExpr =
  // The lemma is an implication with last as its premise, so the loop formula is replaced by true
  // only in a state where last holds.
  Parse.parse_patexpr("""last -> ([: $vl2 | $Rely, $Guar, $INV, while $phi do $alpha] ($Phi; $esl) <-> true)""")
val excrg_box_last_whl0 : Primtlrule[Tlseq,Tlseq,LTLMT] =
 // Built with prop_primmlem_pre and no parameter function, unlike the unfolding rules.
 prop_primmlem_pre("rgbox last while",
	     parsedvalue_excrg_box_last_whl)
val excrg_box_last_whl = new Tlrule(excrg_box_last_whl0.primr_hash,
				    excrg_box_last_whl0.primr_name,
				    (state : Tlstate[Tlseq])=>{val rulearg = excrg_box_last_whl0.primr_testfunc(state)
							       List((excrg_box_last_whl0.primr_name,
								     ()=>excrg_box_last_whl0.primr_appfunc(state, rulearg)))
							       }
)
def excrg_box_last_whl_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = excrg_box_last_whl0.primr_testfunc(state)
    excrg_box_last_whl0.primr_appfunc(state, rulearg)
}

private val parsedvalue_excrg_dia_last_whl : kiv.mvmatch.PatExpr =
  // Diamond form of the previous lemma: under last, the diamond with $Run also becomes true.
  Parse.parse_patexpr("""last ->(\<: $vl2 | $Rely, $Guar, $INV, $Run, while $phi do $alpha \> ($Phi; $esl) <-> true)""")
val excrg_dia_last_whl0 : Primtlrule[Tlseq,Tlseq,LTLMT] =
 prop_primmlem_pre("rgdia last while",
	     parsedvalue_excrg_dia_last_whl)
val excrg_dia_last_whl = new Tlrule(excrg_dia_last_whl0.primr_hash,
				    excrg_dia_last_whl0.primr_name,
				    (state : Tlstate[Tlseq])=>{val rulearg = excrg_dia_last_whl0.primr_testfunc(state)
							       List((excrg_dia_last_whl0.primr_name,
								     ()=>excrg_dia_last_whl0.primr_appfunc(state, rulearg)))
							       }
)
def excrg_dia_last_whl_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = excrg_dia_last_whl0.primr_testfunc(state)
    excrg_dia_last_whl0.primr_appfunc(state, rulearg)
}

private val parsedvalue_excrg_box_itlwhl : kiv.mvmatch.PatExpr =
  // Unlike plain while, the first step here is a non-last interval running $alpha, written [PL
  // ...], not a skip. When $phi fails, the formula reduces directly to last, not lastexc() and
  // $Phi.
  Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, while* $phi do $alpha] ($Phi; $esl)
            <-> $Exc(   $phi and [: $vl2 | $Rely, $Guar, $INV, [PL not last and [: $vl2 | $alpha]]; while* $phi do $alpha] ($Phi; $esl)
                     or not $phi and last and not lastexc() and $Phi)""")
val excrg_box_itlwhl0 : Primtlrule[Tlseq,Tlseq,LTLMT] =
 primr_pmlem("rgbox itlwhl",
	     parsedvalue_excrg_box_itlwhl,
	     sparam_exc_bxp_esl(GlobalSig.vl2mv, GlobalSig.phimv, GlobalSig.relymv, GlobalSig.guarmv,
				GlobalSig.invmv, GlobalSig.eslmv, GlobalSig.Excmv))
val excrg_box_itlwhl = new Tlrule(excrg_box_itlwhl0.primr_hash,
				  excrg_box_itlwhl0.primr_name,
				  (state : Tlstate[Tlseq])=>{val rulearg = excrg_box_itlwhl0.primr_testfunc(state)
							     List((excrg_box_itlwhl0.primr_name,
								   ()=>excrg_box_itlwhl0.primr_appfunc(state, rulearg)))
							     }
)
def excrg_box_itlwhl_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = excrg_box_itlwhl0.primr_testfunc(state)
    excrg_box_itlwhl0.primr_appfunc(state, rulearg)
}

private val parsedvalue_excrg_dia_itlwhl : kiv.mvmatch.PatExpr =
  // Same as the box while* unfolding, except that the exit branch needs only last and $Phi, with
  // no lastexc() test.
  Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, while* $phi do $alpha \> ($Phi; $esl)
            <-> $Exc(   $phi and \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL not last and [: $vl2 | $alpha]]; while* $phi do $alpha \> ($Phi; $esl)
                     or not $phi and last and $Phi)""")
val excrg_dia_itlwhl0 : Primtlrule[Tlseq,Tlseq,LTLMT] =
 primr_pmlem("rgdia itlwhl",
	     parsedvalue_excrg_dia_itlwhl,
	     sparam_exc_bxp_esl(GlobalSig.vl2mv, GlobalSig.phimv, GlobalSig.relymv, GlobalSig.guarmv,
				GlobalSig.invmv, GlobalSig.eslmv, GlobalSig.Excmv))
val excrg_dia_itlwhl = new Tlrule(excrg_dia_itlwhl0.primr_hash,
				  excrg_dia_itlwhl0.primr_name,
				  (state : Tlstate[Tlseq])=>{val rulearg = excrg_dia_itlwhl0.primr_testfunc(state)
							     List((excrg_dia_itlwhl0.primr_name,
								   ()=>excrg_dia_itlwhl0.primr_appfunc(state, rulearg)))
							     }
)
def excrg_dia_itlwhl_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = excrg_dia_itlwhl0.primr_testfunc(state)
    excrg_dia_itlwhl0.primr_appfunc(state, rulearg)
}

// The two rules for pstar.

private val parsedvalue_excrg_box_pstar : kiv.mvmatch.PatExpr =
  // Star becomes one non-last run of $alpha followed by star again. This is conjoined with an exit
  // clause: at the last step, and when not lastexc(), $Phi0 must hold. There is no $Exc wrapper.
  Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, {$alpha} star] ($Phi; $esl)
                <->    [: $vl2 | $Rely, $Guar, $INV, [PL [: $vl2 | $alpha] and not last]; {$alpha} star] ($Phi; $esl)
                    and (last and not lastexc() -> $Phi0)""")
val excrg_box_pstar0 : Primtlrule[Tlseq,Tlseq,LTLMT] =
  // Only Phi, esl and Phi0 are passed to sparam_exc_phi_esl, fewer metavariables than the while
  // rules pass.
  primr_pmlem("rgbox pstar",
	     parsedvalue_excrg_box_pstar,
	     sparam_exc_phi_esl(GlobalSig.bigphimv, GlobalSig.eslmv, GlobalSig.bigphi0mv))
val excrg_box_pstar  = new Tlrule(excrg_box_pstar0.primr_hash,
				  excrg_box_pstar0.primr_name,
				  (state : Tlstate[Tlseq])=>{val rulearg = excrg_box_pstar0.primr_testfunc(state)
							     List((excrg_box_pstar0.primr_name,
								   ()=>excrg_box_pstar0.primr_appfunc(state, rulearg)))
							     }
)
def excrg_box_pstar_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = excrg_box_pstar0.primr_testfunc(state)
    excrg_box_pstar0.primr_appfunc(state, rulearg)
}

private val parsedvalue_excrg_dia_pstar : kiv.mvmatch.PatExpr =
  // Differs from the box star lemma only in its exit clause, which requires $Phi0 whenever last
  // holds.
  Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, {$alpha} star \> ($Phi; $esl)
                <->    \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL [: $vl2 | $alpha] and not last]; {$alpha} star \> ($Phi; $esl)
                   and (last -> $Phi0)""")
val excrg_dia_pstar0 : Primtlrule[Tlseq,Tlseq,LTLMT] =
  primr_pmlem("rgdia pstar",
	     parsedvalue_excrg_dia_pstar,
	     sparam_exc_phi_esl(GlobalSig.bigphimv, GlobalSig.eslmv, GlobalSig.bigphi0mv))
val excrg_dia_pstar  = new Tlrule(excrg_dia_pstar0.primr_hash,
				  excrg_dia_pstar0.primr_name,
				  (state : Tlstate[Tlseq])=>{val rulearg = excrg_dia_pstar0.primr_testfunc(state)
							     List((excrg_dia_pstar0.primr_name,
								   ()=>excrg_dia_pstar0.primr_appfunc(state, rulearg)))
							     }
)
def excrg_dia_pstar_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = excrg_dia_pstar0.primr_testfunc(state)
    excrg_dia_pstar0.primr_appfunc(state, rulearg)
}
}
