/*
 * Adds the symbols of a pattern rule argument to a signature, depending on its kind. Pattern
 * formulas, terms, variables, programs, substitutions and nested rule arguments are walked through
 * pcursig. Position, name, integer and similar flag arguments such as Fmaposarg, Namearg or
 * Intsarg leave the signature unchanged. Rewrite and apply-lemma arguments combine a pattern
 * substitution walked with pcursig and a sequent walked with cursig.
 */
package kiv.signature

import kiv.rule._
import kiv.mvmatch._

trait CurrentsigPatRulearg {
  self : PatRulearg =>

  def pcursig(sht: Currentsig): Currentsig = self match {
      case _:Fmaposarg => sht
      case PatFmaposargarg(_,pattherulearg) => pattherulearg.pcursig(sht)
      case PatFmafmaposarg(patthefma,_) => patthefma.pcursig(sht)
      case PatInvariantarg(patindvar,patthefma,_) => patindvar.pcursig(patthefma.pcursig(sht))
      case PatTermarg(pattheterm) => pattheterm.pcursig(sht)
      case PatVararg(patthevar) => patthevar.pcursig(sht)
      case PatVartermarg(patthevar,pattheterm) => patthevar.pcursig(pattheterm.pcursig(sht))
      case PatVarlistarg(patthevarlist) => 
        Currentsig.cursig_list((x : PatExpr, cs : Currentsig) => x.pcursig(cs), patthevarlist, sht)
      case PatRulearglist(pattherulearglist) =>
        Currentsig.cursig_list((x : PatRulearg, cs : Currentsig) => x.pcursig(cs), pattherulearglist, sht)
      case PatTermlistarg(patthetermlist) =>
        Currentsig.cursig_list((x : PatExpr, cs : Currentsig) => x.pcursig(cs), patthetermlist, sht)
      case PatFmalistarg(patthefmalist) =>
        Currentsig.cursig_list((x : PatExpr, cs : Currentsig) => x.pcursig(cs), patthefmalist, sht)
      // The substitution is visited before the rewrite sequent.
      case PatRewritearg(_,_,patrewriteseq,patrewritesulist,_,_) => patrewriteseq.cursig(patrewritesulist.pcursig(sht))
      case _:Fmaposlistarg => sht
      case PatSubstlistarg(patthesubstlist) => patthesubstlist.pcursig(sht)
      case PatProgarg(pattheprog) => pattheprog.pcursig(sht)
      case PatApplyLemmaarg(_,_,patapplylemmaseq,patapplylemmasulist,_) => patapplylemmaseq.cursig(patapplylemmasulist.pcursig(sht))
      // Visited from the inside out: the substitution, the induction variable, the postcondition,
      // then the precondition.
      case PatIndhyparg(_,patprecond,patpostcond,patindvar,patindsubst,_) => 
        patprecond.pcursig(patpostcond.pcursig(patindvar.pcursig(patindsubst.pcursig(sht))))
      case PatProoflemmaarg(_,patthesubstlist) => patthesubstlist.pcursig(sht)
      case PatFmaarg(patthefma) => patthefma.pcursig(sht)
      case Emptyarg => sht
      case _: Intboolarg => sht
      case _: Inserteqarg => sht
      case PatExrarg(_,patexrquant) => patexrquant.pcursig(sht)
      case _: Casedarg => sht
      case _: Namearg => sht
      case Intsarg(_) => sht
      case PatVdinductionarg(patthesubstlist,_) => patthesubstlist.pcursig(sht)
  }

  /**
   * Starts from a fresh empty signature.
   */
  def pcurrentsig : Currentsig = this.pcursig(Currentsig.empty_currentsig)

}
