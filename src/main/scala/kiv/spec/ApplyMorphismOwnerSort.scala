/*
 * Maps an owner sort's owner and renames its read, write and rely predicates as operations.
 */
package kiv.spec

import kiv.dataasm.OwnerSort

trait ApplyMorphismOwnerSort {
  self:OwnerSort =>
  def apply_morphism(morphism : Morphism) : OwnerSort =
   OwnerSort(self.owner apply_morphism morphism, self.readp ap_morphism_op morphism, self.writep ap_morphism_op morphism, self.rely ap_morphism_op morphism)
}
