/*
 * Instantiates a pattern rule argument into a concrete Rulearg under a metavariable match. Each
 * Pat* case instantiates only its pattern parts, such as formulas, terms, variables, programs,
 * substitution lists and nested arguments. Positions, names, flags and lemma data are copied
 * unchanged. Argument kinds with no pattern form, such as Fmaposarg, Intboolarg, Casedarg or
 * Namearg, are returned as they are. Lemma and rewrite arguments also turn their substitution list
 * into an Instlist that carries a type substitution.
 */
package kiv.mvmatch

import kiv.instantiation.{Substlist, Instlist}
import kiv.mvmatch.Mv.MVMatch
import kiv.rule._
import kiv.expr.{Xov, Acmatch}

trait ApplyPatMatchPatRulearg {
  this: PatRulearg =>
  def apply_patmatch(subst: MVMatch): Rulearg =
    this match {
      // The instantiated substitution list becomes an Instlist. Variables are paired with terms by
      // position; zip drops surplus entries of the longer list, and toMap keeps the last term for
      // a repeated variable. Acmatch.match_typelist then matches the variables' types against the
      // terms' types.
      case PatApplyLemmaarg(patapplylemmaoptspecinst, patapplylemmaname, patapplylemmaseq, patapplylemmasulist, patapplylemmaaddprecondsp) => {
        val Substlist(vs1, ts1) = patapplylemmasulist.apply_patmatch(subst)
        val opttysubst = Acmatch.match_typelist(vs1.map(_.typ), ts1.map(_.typ)) 
        // get requires the type match to succeed; a None result throws NoSuchElementException.
        val inst = Instlist(vs1.zip(ts1).toMap, opttysubst.get)
        ApplyLemmaarg(patapplylemmaoptspecinst, patapplylemmaname, patapplylemmaseq, inst,
          patapplylemmaaddprecondsp)
      }

      // Same Instlist construction as for ApplyLemmaarg. The rotate flag and the paths are copied
      // unchanged.
      case PatRewritearg(patrewriteoptspecinst, patrewritelemmaname, patrewriteseq, patrewritesulist, patrewriterotatep, patrewritepathsplus) => {
        val Substlist(vs1, ts1) = patrewritesulist.apply_patmatch(subst)
        val opttysubst = Acmatch.match_typelist(vs1.map(_.typ), ts1.map(_.typ)) 
        val inst = Instlist(vs1.zip(ts1).toMap, opttysubst.get)
        Rewritearg(patrewriteoptspecinst, patrewritelemmaname, patrewriteseq, inst, patrewriterotatep, patrewritepathsplus)
      }

      // Kinds without pattern parts, like this one and the Fmaposlistarg, Intboolarg, Inserteqarg,
      // Casedarg, Namearg and Intsarg cases below, are returned unchanged.
      case fmaposarg:Fmaposarg =>
        fmaposarg

      case PatFmaposargarg(patthefmapos, pattherulearg) => {
        val new_pattherulearg = pattherulearg.apply_patmatch(subst)
        Fmaposargarg(patthefmapos, new_pattherulearg)
      }

      case PatFmafmaposarg(patthefma, patthefmapos) => {
        val new_thefma = patthefma.apply_patmatch(subst)
        Fmafmaposarg(new_thefma, patthefmapos)
      }

      // A PatInvariantarg becomes a Whileinvariantarg. The instantiated formula comes first, the
      // position is copied, the instantiated induction variable is wrapped in Some, and the final
      // list is empty.
      case PatInvariantarg(patindvar, patthefma, patthefmapos) => {
        val new_indvar = patindvar.apply_patmatch(subst)
        val new_thefmaarg = patthefma.apply_patmatch(subst)
        Whileinvariantarg(new_thefmaarg, patthefmapos, Some(new_indvar), List())
      }

      case PatTermarg(pattheterm) =>
        Termarg(pattheterm.apply_patmatch(subst))

      // apply_patmatch_var makes any pattern other than a variable or variable metavariable throw
      // Brancherror.
      case PatVararg(patthevar) =>
        Vararg(patthevar.apply_patmatch_var(subst))

      // The variable goes through the general apply_patmatch. The result is then cast to Xov,
      // which throws ClassCastException when the instance is not a variable.
      case PatVartermarg(patthevar, pattheterm) => {
        val new_thevararg = patthevar.apply_patmatch(subst)
        val new_thetermarg = pattheterm.apply_patmatch(subst)        
        Vartermarg(new_thevararg.asInstanceOf[Xov], new_thetermarg)
      }

      // apply_patmatch_list takes the step to apply to each entry. Here that step is
      // apply_patmatch_var, so every entry must yield an Xov.
      case PatVarlistarg(patthevarlist) => {
        val new_varlistarg: List[Xov] =
          ApplyPatMatch.apply_patmatch_list[PatExpr, Xov](patthevarlist, subst, {case (v, subst) => v.apply_patmatch_var(subst)}) 
        Varlistarg(new_varlistarg)
      }

      // Nested arguments recurse through this same method, one entry at a time.
      case PatRulearglist(pattherulearglist) => {
        val new_therulearglist: List[Rulearg] =
          ApplyPatMatch.apply_patmatch_list[PatRulearg, Rulearg](pattherulearglist, subst, {case (v, subst) => v.apply_patmatch(subst)})
        Rulearglist(new_therulearglist)
      }

      case PatTermlistarg(patthetermlist) =>
        Termlistarg(ApplyPatMatch.apply_patmatch_exprlist(patthetermlist, subst))
        
      case PatFmalistarg(patthefmalist) =>
        Fmalistarg(ApplyPatMatch.apply_patmatch_exprlist(patthefmalist, subst))    

      case fmaposlistarg:Fmaposlistarg =>
        fmaposlistarg

      case PatSubstlistarg(patthesubstlist) =>
        Substlistarg(patthesubstlist.apply_patmatch(subst))

      case PatProgarg(pattheprog) =>
        Progarg(pattheprog.apply_patmatch(subst))

      // The induction type and the predicate are copied. The precondition, postcondition,
      // induction variable and substitution are instantiated.
      case PatIndhyparg(patindtype, patprecond, patpostcond, patindvar, patindsubst, patindpred) => {
        val new_precond = patprecond.apply_patmatch(subst)
        val new_postcond = patpostcond.apply_patmatch(subst)
        val new_indvar = patindvar.apply_patmatch(subst)
        val new_indsubst = patindsubst.apply_patmatch(subst)
        Indhyparg(patindtype, new_precond, new_postcond, new_indvar, new_indsubst, patindpred)
      }

      // The tree path is copied; only the substitution list is instantiated.
      case PatProoflemmaarg(patthetreepath, patthesubstlist) => {
        Prooflemmaarg(patthetreepath, patthesubstlist.apply_patmatch(subst))
      }

      case PatFmaarg(patthefma) =>
        Fmaarg(patthefma.apply_patmatch(subst))

      case Emptyarg =>
        Emptyarg

      case intboolarg:Intboolarg =>
        intboolarg
        
      case inserteqarg:Inserteqarg =>
        inserteqarg

      // The position is copied, and the quantifier input goes through PatQuantinput.
      case PatExrarg(patexrpos, patexrquant) => {
        Exrarg(patexrpos, patexrquant.apply_patmatch(subst))
      }

      case casedarg:Casedarg =>
        casedarg

      /* TCSL */
      case namearg:Namearg =>
        namearg

      case intsarg:Intsarg =>
        intsarg

      // The integer list is copied unchanged; only the substitution list is instantiated.
      case PatVdinductionarg(patthesubstlist, pattheints) =>
        Vdinductionarg(patthesubstlist.apply_patmatch(subst), pattheints)

      /* TCSL */
    }
}
