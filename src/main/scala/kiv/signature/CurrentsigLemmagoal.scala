/*
 * Delegates to a lemma goal's sequent, Gen or Noethgoal content. Declaration goals walk the
 * declaration and then the precondition, and other goal kinds add nothing.
 */
package kiv.signature

import kiv.lemmabase._

trait CurrentsigLemmagoal {
  self : Lemmagoal =>

  def cursig(sht : Currentsig) : Currentsig = self match {
    case Seqgoal(goalseq) => goalseq.cursig(sht)
    case Gengoal(goalgen) => goalgen.cursig(sht)
    case Declarationgoal(goalpre, goaldecl) => goalpre.cursig(goaldecl.cursig(sht))
    case Noethgoal(goalnoeth) => goalnoeth.cursig(sht)
    case _ => sht
  }
  def currentsig : Currentsig = this.cursig(Currentsig.empty_currentsig)

}
