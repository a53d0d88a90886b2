package kiv.lemmabase

import kiv.kivstate.Systeminfo
import kiv.proof.{Goalinfo, GoalinfoFct, Maingoaltype, Proofinfo, ProofinfoFct, Tree}
import kiv.util.Misc
import kiv.util.Primitive.detunion
import LemmainfoList._

trait TocosiLemmabase { self : Lemmabase =>

  /**
   * The lemma with the proof tree and the infos of its premises: the proof is kept to be saved,
   * its open (main) goals, steps and used lemmas are recorded, and the lemma is valid again.
   */
  def update_lemma_proof(linfo : Lemmainfo0, tree : Tree, ginfos : List[Goalinfo]) : Lemmainfo0 = {
    val maingoals = ginfos.zipWithIndex.filter(_._1.goaltype == Maingoaltype).map(_._2 + 1)
    linfo.copy(lemmaproofbag = Some(tree), lemmaproofinfobag = Some(Proofinfo(ginfos, ProofinfoFct.step_extras(tree, Nil).flatMap(_._2))),
               savetreep = true, saveinfosp = true, validity = Nil,
               usedlemmas = Misc.get_tree_lemma_names(ginfos).reverse,
               maingoals = maingoals, provedp = maingoals.isEmpty, proofsteps = tree.nodecount,
               useractions = tree.heuscount.filter(_._1 == GoalinfoFct.interactive_heu()).map(_._2).sum)
  }

  /**
   * Gives the lemmas (name, proof, goal infos of its premises) their proofs; the base is to be
   * saved and the lemma hierarchy of the system is computed anew.
   */
  def update_some_lemmas(lems : List[(String, Tree, List[Goalinfo])], sysinfo : Systeminfo) : (Systeminfo, Lemmabase) = {
    val new_lemmas = lems.foldLeft(thelemmas) { case (lemmas, (name, tree, ginfos)) =>
      lemmas.subst_linfo(name, update_lemma_proof(lemmas.get_lemma(name), tree, ginfos))
    }
    val new_base = copy(thelemmas = new_lemmas, savelemmasp = true,
                        modifiedlemmas = detunion(lems.map(_._1), modifiedlemmas))
    (sysinfo.compute_lemma_hierarchy_sysinfo(new_base), new_base)
  }
}
