/*
 * Matches a concrete rule argument against a rule argument pattern and threads the meta-variable
 * bindings through each pattern part in a fixed order. Each case pairs a pattern kind with its
 * concrete kind. Parts without patterns are compared in a guard, and when a guard fails the match
 * falls through to the equality case and then fails. The lemma and rewrite cases first turn the
 * concrete instantiation into a substitution ordered like the pattern's variables, then match that
 * substitution.
 */
package kiv.mvmatch

import kiv.expr.{Expr, Xov}
import kiv.instantiation.{Instlist, Substlist}
import kiv.mvmatch.Mv.MVMatch
import kiv.mvmatch.PatMatchingPatQuantinput.patmatch_exprlist
import kiv.rule._
import kiv.util.Basicfuns.fail

trait PatMatchingPatRulearg { this: PatRulearg =>
  /**
   * Matches the rule argument of the same kind against the pattern (or fails): the inverse of
   * apply_patmatch. Positions, paths, names and other parts without patterns must be equal; a
   * concrete argument that is its own pattern matches only itself.
   */
  def patmatch(obj : Rulearg, matcher : MVMatch) : MVMatch =
    (this, obj) match {
      case (PatFmaarg(pfma), Fmaarg(cfma)) => pfma.patmatch(cfma, matcher)
      case (PatFmalistarg(pfmas), Fmalistarg(cfmas)) => patmatch_exprlist(pfmas, cfmas, matcher)
      case (PatProgarg(pprog), Progarg(cprog)) => pprog.patmatch(cprog, matcher)
      case (PatTermarg(pterm), Termarg(cterm)) => pterm.patmatch(cterm, matcher)
      case (PatVararg(pvar), Vararg(cvar)) => pvar.patmatch_var(cvar, matcher)
      // The variable is matched first, so the term is matched on its binding.
      case (PatVartermarg(pvar, pterm), Vartermarg(cvar, cterm)) => pterm.patmatch(cterm, pvar.patmatch_var(cvar, matcher))
      case (PatTermlistarg(pterms), Termlistarg(cterms)) => patmatch_exprlist(pterms, cterms, matcher)
      case (PatVarlistarg(pvars), Varlistarg(cvars)) =>
        // Lengths are checked first, because zip would silently drop the surplus elements.
        if (pvars.length != cvars.length) fail
        else pvars.zip(cvars).foldLeft(matcher)((m, pv) => pv._1.patmatch_var(pv._2, m))
      case (PatRulearglist(pargs), Rulearglist(cargs)) =>
        if (pargs.length != cargs.length) fail
        else pargs.zip(cargs).foldLeft(matcher)((m, pa) => pa._1.patmatch(pa._2, m))
      case (PatFmaposargarg(pos, parg), Fmaposargarg(cpos, carg)) if pos == cpos => parg.patmatch(carg, matcher)
      case (PatFmafmaposarg(pfma, pos), Fmafmaposarg(cfma, cpos)) if pos == cpos => pfma.patmatch(cfma, matcher)
      // Only a while invariant with an induction variable and an empty list in its last field
      // matches; the variable is bound before the formula is matched.
      case (PatInvariantarg(pindvar, pfma, pos), Whileinvariantarg(cfma, cpos, Some(cindvar), Nil)) if pos == cpos =>
        pfma.patmatch(cfma, pindvar.patmatch(cindvar, matcher))
      case (PatSubstlistarg(psubst), Substlistarg(csubst)) => psubst.patmatch(csubst, matcher)
      case (PatIndhyparg(indtype, pprecond, ppostcond, pindvar, pindsubst, indpred),
            Indhyparg(cindtype, cprecond, cpostcond, cindvar, cindsubst, cindpred)) if indtype == cindtype && indpred == cindpred =>
        // Order: precondition, postcondition, induction variable, then substitution, each matched
        // on the bindings of the ones before.
        pindsubst.patmatch(cindsubst, pindvar.patmatch(cindvar, ppostcond.patmatch(cpostcond, pprecond.patmatch(cprecond, matcher))))
      case (PatProoflemmaarg(path, psubst), Prooflemmaarg(cpath, csubst)) if path == cpath => psubst.patmatch(csubst, matcher)
      case (PatExrarg(pos, pquant), Exrarg(cpos, cquant)) if pos == cpos => pquant.patmatch(cquant, matcher)
      case (PatVdinductionarg(psubst, ints), Vdinductionarg(csubst, cints)) if ints == cints => psubst.patmatch(csubst, matcher)
      case (PatApplyLemmaarg(optspecinst, name, seq, psulist, addprecondsp),
            ApplyLemmaarg(coptspecinst, cname, cseq, cinst, caddprecondsp))
        if optspecinst == coptspecinst && name == cname && seq == cseq && addprecondsp == caddprecondsp =>
        psulist.patmatch(PatMatchingPatRulearg.inst_substlist(psulist, cinst), matcher)
      case (PatRewritearg(optspecinst, name, seq, psulist, rotatep, pathsplus),
            Rewritearg(coptspecinst, cname, cseq, cinst, crotatep, cpathsplus))
        if optspecinst == coptspecinst && name == cname && seq == cseq && rotatep == crotatep && pathsplus == cpathsplus =>
        psulist.patmatch(PatMatchingPatRulearg.inst_substlist(psulist, cinst), matcher)
      // Any remaining pair matches only when pattern and argument are equal, and then binds
      // nothing.
      case (parg, carg) if parg == carg => matcher
      case _ => fail
    }
}

object PatMatchingPatRulearg {
  /**
   * The instantiation as a substitution in the order of the pattern's variables, which must be
   * plain variables bound by the instantiation.
   */
  def inst_substlist(psulist : PatSubstlist, inst : Instlist) : Substlist = {
    // Any pattern variable that is not a plain variable, or is unbound in inst, fails the match,
    // and bindings in inst for other variables are dropped. Example: pattern variables [x, y] with
    // inst binding y and x give Substlist([x, y], [inst(x), inst(y)]), in the pattern's order
    // whatever the order of inst.
    val vars = psulist.patsuvarlist.map { case v: Xov if inst.subst.contains(v) => v case _ => fail }
    Substlist(vars, vars.map(inst.subst(_) : Expr))
  }
}
