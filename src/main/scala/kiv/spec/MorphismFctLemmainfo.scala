package kiv.spec

import kiv.expr.Xov
import kiv.lemmabase.{Declarationgoal, Gengoal, Lemmagoal, Lemmainfo0, Noethgoal, Seqgoal}

/**
 * A lemma of a specification carried over to a renamed or instantiated specification: its goal is
 * renamed (mapped); its proof, which is about the old goal, is not carried over.
 */
trait MorphismFctLemmainfo {
  this: Lemmainfo0 =>

  private def with_goal(goal: Lemmagoal, name: String): Lemmainfo0 =
    copy(lemmaname = name, lemmagoal = goal, lemmaproofbag = None, lemmaproofinfobag = None, savetreep = false,
         saveinfosp = false, proofexistsp = false, maingoals = Nil)

  def apply_morphism(morph: Morphism): Lemmainfo0 = {
    val goal = lemmagoal match {
      case Seqgoal(sq) => Seqgoal(sq.apply_morphism(morph))
      case Gengoal(gen) => Gengoal(gen.apply_morphism(morph))
      case Declarationgoal(pre, decl) => Declarationgoal(pre.apply_morphism(morph), decl.apply_morphism(morph))
      case Noethgoal(op) => Noethgoal(op.ap_morphism_op(morph))
      case g => g
    }
    if (goal == lemmagoal) this else with_goal(goal, lemmaname)
  }

  /**
   * The lemmas that this lemma of the generic specification gspec becomes under the mapping: a
   * sequent may be mapped to several sequents, the lemmas are then numbered.
   */
  def apply_mapping_lemmainfo(mappi: Mapping, gspec: Spec, avars: List[Xov]): List[Lemmainfo0] = {
    val goals: List[Lemmagoal] = lemmagoal match {
      case Seqgoal(sq) => sq.apply_mapping_axiom(mappi, gspec.specvars, avars).map(Seqgoal(_))
      case Gengoal(gen) => List(gen.apply_mapping_gen(mappi, gspec, avars))
      case Declarationgoal(pre, decl) => List(decl.apply_mapping_procdecl(pre, mappi, gspec, avars))
      case Noethgoal(op) => List(op.apply_mapping_prd(mappi, gspec, avars))
      case g => List(g)
    }
    goals match {
      case List(goal) => List(if (goal == lemmagoal) this else with_goal(goal, lemmaname))
      case _ => goals.zipWithIndex.map { case (goal, i) => with_goal(goal, lemmaname + "-" + (i + 1)) }
    }
  }
}
