/*
 * Holds one signature mapping as five lists, with popmaps reusing the Opmap entry type of
 * operations.
 */
package kiv.signature

import kiv.spec._
import kiv.util._

case class Sigmapping(
		      sigmap_sortmaps : List[Sortmap], 
		      sigmap_opmaps : List[Opmap], 
		      sigmap_procmaps : List[Procmap], 
		      sigmap_varmaps : List[Varmap], 
		      sigmap_popmaps: List[Opmap])
	extends KivType with CheckInstspecSigmapping
