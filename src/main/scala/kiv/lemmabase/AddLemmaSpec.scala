package kiv.lemmabase

import kiv.spec._
import kiv.spec.TheoremList._
import kiv.lemmabase.AddLemma._

trait AddLemmaSpec { this: Spec =>
  def get_all_axiom_linfos_spec(no_error:Boolean) : List[Lemmainfo0] = {
    val ax_thms = top_namedaxioms
    val ax_nams = ax_thms map (x=>create_new_theo_linfo(x.adjust_loaded_lemma_input(no_error),Axiomlemma))
    val ax_decls = top_decls map (x=>create_new_decl_linfo(x,Axiomlemma))
    val cgens = top_cgens
    // True for zero or several cgens, false only for exactly one.
    val several = cgens.length != 1
    val ax_gens = cgens map (x=>create_new_gen_linfo(x,several,Axiomlemma))
    val ax_noeth = top_namedlprds map (x=> create_new_lprd_linfo(x,Axiomlemma))
    // Order: named axioms, declarations, generation clauses, then lprds.
    ax_nams ::: ax_decls ::: ax_gens ::: ax_noeth
    }

  /**
   * The proof obligations of the specification: those data ASMs, their refinements and reductions
   * and automata generate, and the conditions of an instantiation (an export condition has no
   * name).
   */
  def top_obligations : List[Theorem] = this match {
    case _: DataASMSpec7 | _: DataASMRefinementSpec6 | _: DataASMReductionSpec6 | _: AutomatonSpec9 | _: AutomatonRefinement2 =>
      obligations
    case s: InstantiatedSpec5 =>
      s.termination_conditions ::: s.existence_conditions ::: s.congruence_conditions ::: s.uniform_conditions :::
        s.noethpred_conditions ::: s.decl_conditions ::: s.export_conditions.map(Theorem("", _, Nil, ""))
    case _ => Nil
  }

  /**
   * The proof obligations not in the base as obligations, to be added to it: a name taken by a
   * theorem of the base or by one of names gets a number, one without a name is "vc" and a number.
   */
  def get_missing_obligation_linfos_spec(base : Lemmabase, names : List[String]) : List[Lemmainfo0] =
    top_obligations.filterNot(thm => base.thelemmas.exists(l => l.mustbeprovedp && l.thelemma == thm.theoremseq))
      .new_names_for_theorems("vc", base.thelemmas.map(_.lemmaname) ::: names)
      .map(create_new_theo_linfo(_, Obligationlemma))
}
