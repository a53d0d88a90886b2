/*
 * Describes a signature renaming as five lists, where operation, variable and pop renamings share
 * the Symren entry type.
 */
package kiv.signature

import kiv.spec._
import kiv.util._

case class Sigmorphism(
		       sigmorph_sortrens : List[Sortren], 
		       sigmorph_oprens : List[Symren], 
		       sigmorph_procrens : List[Procren], 
		       sigmorph_varrens : List[Symren], 
		       sigmorph_poprens: List[Symren])
	extends KivType with CheckInstspecSigmorphism with CheckRenactspecSigmorphism {
}
