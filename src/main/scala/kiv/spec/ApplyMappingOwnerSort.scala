/*
 * Maps an owner sort: the owner type must map to one type and each of the three operations to one
 * plain operation.
 */
package kiv.spec

import kiv.dataasm.OwnerSort

trait ApplyMappingOwnerSort {
	this: OwnerSort =>

	def apply_mapping(mapping: Mapping,hmap: Sigmap): OwnerSort =
		OwnerSort(owner.apply_mapping_simple(mapping), readp.ap_hmap_op_simple(hmap),
			writep.ap_hmap_op_simple(hmap), rely.ap_hmap_op_simple(hmap))

}
