package kiv.signature

import kiv.parser._
import kiv.spec.{Morphism, Sortren}

/**
 * Building the morphism of a renaming from its parsed form; the targets of the renamings must be
 * in the signature of the parser (InstallsigParserActions.install_premorphism).
 */
trait SigConstrsParserActions {
  this : Parse =>

  private def sortmaps_of(symrens : List[kiv.spec.Symren]) =
    symrens.collect { case ren : Sortren => ren.sortrentosortmap }

  def premorphismtomorphism(premorphism : PreMorphism) : Morphism = {
    val sortmapli = premorphism.presymrenlist.collect { case ren : Presortren => presortren_sortren(ren).sortrentosortmap }
    new Morphism(premorphism.presymrenlist.map(presymren_symren(_, sortmapli)))
  }

  /** The morphism with the renamings of partial operations prepoprens added. */
  def extendMorphismWithPOps(morphism : Morphism, prepoprens : List[PreSymren]) : Morphism =
    new Morphism(morphism.symrenlist ::: prepoprens.map(presymren_symren(_, sortmaps_of(morphism.symrenlist))))
}
