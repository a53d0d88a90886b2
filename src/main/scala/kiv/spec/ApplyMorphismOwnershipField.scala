/*
 * Maps an ownership field's field and renames its optional predicate as an operation.
 */
package kiv.spec

import kiv.dataasm.OwnershipField

trait ApplyMorphismOwnershipField {
  self:OwnershipField =>
  def apply_morphism(morphism : Morphism) : OwnershipField =
    OwnershipField(self.field apply_morphism morphism, self.predicate map (_ ap_morphism_op morphism))
}
