/*
 * Rebuilds an operation declaration with its procedure declaration, operation type and optional
 * contract mapped, keeping name and comment.
 */
package kiv.spec

import kiv.prog._

trait ApplyMorphismOpdeclaration0 {
  self:Opdeclaration0 =>
  def apply_morphism(morphism : Morphism) : Opdeclaration0 = {
    Opdeclaration0(self.declname, self.declprocdecl ap_morphism morphism, self.decltype apply_morphism morphism,
        self.contract map (_ ap_morphism morphism), self.declcomment)
  }
}
