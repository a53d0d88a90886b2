/*
 * Rebuilds an ASMOwnedBy1 under a morphism: ownee is copied, the owner is mapped, guarded-state
 * entries are renamed as variables and predicates as operations.
 */
package kiv.spec

import kiv.dataasm.ASMOwnedBy1

trait ApplyMorphismASMOwnedBy1 {
  self:ASMOwnedBy1 =>
  def apply_morphism(morphism : Morphism) : ASMOwnedBy1 =
   ASMOwnedBy1(self.ownee, self.owner apply_morphism morphism, self.guardedstate map (_ ap_morphism_xov morphism), self.predicate map (_ ap_morphism_op morphism))
}
