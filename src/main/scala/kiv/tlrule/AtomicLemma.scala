package kiv.tlrule

import kiv.expr.{Expr, Xov}
import kiv.instantiation.{Instlist, Substlist}
import kiv.kivstate.Devinfo
import kiv.prog.{Apl, Call}
import kiv.proof.{Goalinfo, Seq}
import kiv.rule.Rewritelemma
import kiv.util.Basicfuns.fail

/**
 * Instantiating a lemma about a call so that it applies to a call of a goal.
 */
object AtomicLemma {

  /**
   * The substitution for the variables of the lemma: the one the rule argument gives, or else the
   * match of the call's parameters (basic) extended by the precondition equations x = t of the
   * lemma (eqs); variables that neither binds are asked from the user where allowed. The result
   * is ((whole substitution, basic part, equation part), additional preconditions).
   */
  def get_call_lemma_subst(seq: Seq, phi_vl: List[Xov], forallvl: List[Xov], phi_call: Call, lem_vl: List[Xov],
                           lem_apl: Apl, lem_pres: List[Expr], lemma: Seq, lemmaname: String, goalinfo: Goalinfo,
                           devinfo: Devinfo, given_subst: Option[Substlist], rule_name: String,
                           allow_user_input: Boolean): ((Substlist, Substlist, Substlist), List[Expr]) =
    given_subst match {
      case Some(subst) => ((subst, subst, Substlist(Nil, Nil)), Nil)
      case None =>
        val basic = RGLemma.get_rg_lemma_subst(forallvl, phi_vl, phi_call, lem_vl, lem_apl, Nil)
        val full = RGLemma.get_rg_lemma_subst(forallvl, phi_vl, phi_call, lem_vl, lem_apl, lem_pres)
        val eqvars = full.subst.keys.toList.filterNot(basic.subst.contains(_))
        val open = lemma.free.filterNot(full.subst.contains(_))
        val complete: Instlist =
          if (open.isEmpty) full
          else if (allow_user_input)
            Rewritelemma.complete_insts_and_get_match_lemma_input(lemma.free, List(full), lemmaname, lemma, false,
              seq.free, seq, open, goalinfo, devinfo, rule_name)
          else fail
        val basicvars = complete.subst.keys.toList.filterNot(eqvars.contains(_))
        ((complete.to_substlist,
          Substlist(basicvars, basicvars.map(complete.subst)),
          Substlist(eqvars, eqvars.map(complete.subst))),
         Nil)
    }
}
