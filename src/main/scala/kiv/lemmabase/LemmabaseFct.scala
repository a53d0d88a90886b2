/*
 * Supplies a Lemmabase with operations that return updated copies of itself or data derived from
 * its lemmas. Updates include invalidating, converting, sorting and merging lemmas, and replacing
 * the spec heuristic entry in the extra lemma base. Dependency queries map each lemma name to its
 * used lemmas, counting uses only for weakly valid lemmas. The graph then goes to hierarchy or
 * topological sort helpers.
 */
package kiv.lemmabase

import kiv.util._
import kiv.kivstate.Options
import kiv.lemmabase.LemmainfoList._

import scala.collection.mutable.HashMap

trait LemmabaseFctLemmabase { self: Lemmabase =>

  def users_of (lem_name:String) = self.thelemmas.filter(_.usedlemmas.contains(lem_name))

  /**
   * Only the lemma with this exact name gets v adjoined to its validity states; an unknown name
   * leaves every lemma unchanged.
   */
  def make_invalid(lem_name: String, v:Validstate) =
    copy(thelemmas =
            self.thelemmas.map(x => if(lem_name == x.lemmaname) x.copy(validity =
              Primitive.adjoin(v, x.validity)) else x))

  def remove_trees_from_base =
   kiv.util.Basicfuns.orl(copy(thelemmas = self.thelemmas.remove_trees_h(false)), self)

  def sort_lemmas_base (options:Options) =
    if(options.dontsorttheoremsinbasep) self else {
      val lems = self.thelemmas
      // The result is axioms, then lemmas that must be proved, then the rest; only the rest is
      // sorted by name.
      val (axs, pos, rest) = (lems.filter(_.is_axiom),lems.filter(_.mustbeprovedp),
              lems.filterNot(x => x.is_axiom || x.mustbeprovedp))
      val (s_axs, s_pos, s_rest) = (axs, pos, rest.sort_lemmas_by_name)
      copy(thelemmas = s_axs:::s_pos:::s_rest)
    }

  def all_features_base =
    self.thelemmas.foldLeft(List[String]())((res, linfo) =>
      Primitive.detunion(res, linfo.simpfeatures))

  def convert_linfo_from_axiom_to_theorem_in_base(lem_name:String) = {
    val new_lems = self.thelemmas.map(linfo =>
        if(lem_name == linfo.lemmaname)
          linfo.convert_linfo_from_axiom_to_theorem
        else
          linfo)
    copy(savelemmasp = true, thelemmas = new_lems)
  }

  def compute_lemma_hierarchy = {
    val gra = self.thelemmas.map(linfo =>
          (linfo.lemmaname, if(linfo.weakvalidp) linfo.usedlemmas else List()))
    HashFct.graph_hierarchy(gra)
  }

  def lemma_dependency = {
    val gra = self.thelemmas.map(linfo =>
          (linfo.lemmaname, if(linfo.weakvalidp) linfo.usedlemmas else List()))
    // Flattens to edges, e.g. ("a", List("b","c")) gives ("a","b") and ("a","c").
    val pali = gra.flatMap(x => x._2.map(y => (x._1, y)))
    TopsortFct.topsort_abort(pali)
  }

  def all_trans_proved_hierarchy[A](lem_hier:Tuple2[HashMap[String,List[String]],A]) = {
    val (provedlems,unprovedlems) = self.thelemmas.partition(linfo =>
          linfo.strongvalidp && (linfo.is_axiom || linfo.provedp))
    val proved_lems = provedlems.map(_.lemmaname)
    val unproved_lems = unprovedlems.map(_.lemmaname)
    // Keeps a proved lemma only if nothing it transitively uses, by the given hierarchy, is
    // unproved.
    proved_lems.filter(p_lem =>
          Primitive.disjoint(LemmainfoFct.trans_uses_hierarchy(p_lem, lem_hier), unproved_lems))
  }

  def base_needs_savep = self.savelemmasp || self.modifiedlemmas.nonEmpty || self.addedlemmas.nonEmpty

  /*    Extralemmabase  */

  def get_specheuinfo_base = self.extralemmabase.get_specheuinfo_extralemmabase

  def set_specheuinfo_base (spec_heu:Extralemmabase) = {
    val x1 = self.extralemmabase
    // Normalises the current entry to a list: an existing list as is, nothing as Nil, a single
    // entry wrapped.
    val xs = if (x1.extralemmabaselistp) x1.extralemmabaselist
             else if (x1.noextralemmabasep) Nil
             else List(x1)
    // any previous spec heuristic info is replaced by the new one
    val rest = xs.filterNot(_.specheuinfop)
    val xn = Extralemmabaselist(spec_heu :: rest)
    copy(extralemmabase = xn)
  }

  def merge_lemmabase (new_base:Lemmabase) =
    kiv.util.Basicfuns.orl({
      // Local versions of added or modified lemmas are merged into new_base's lemmas.
      val mod_lem_names = Primitive.detunion(self.addedlemmas, self.modifiedlemmas)
      val mod_lems = self.thelemmas.get_some_lemmas(mod_lem_names)
      val new_lems = new_base.thelemmas.merge_lemmas_h(mod_lem_names, mod_lems)
      copy(thelemmas = new_lems, extralemmabase = self.extralemmabase.merge_extralemmabase(new_base.extralemmabase))
    }, self)

}
