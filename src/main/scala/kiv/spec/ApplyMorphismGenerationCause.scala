/*
 * Maps a morphism over a generation cause; its one case, ghost code removal, maps the source
 * procedure.
 */
package kiv.spec

import kiv.prog._

trait ApplyMorphismGenerationCause {
  self:GenerationCause =>
  def apply_morphism(morphism : Morphism) : GenerationCause = self match {
    case GhostcodeRemoval(sourceProc:Proc) => GhostcodeRemoval(sourceProc apply_morphism morphism)
  }
}
