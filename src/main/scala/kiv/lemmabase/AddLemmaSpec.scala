package kiv.lemmabase

import kiv.spec.Spec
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

}
