/*
 * Adds the pattern terms and then the pattern variables of a pattern substitution list to a
 * signature.
 */
package kiv.signature

import kiv.mvmatch._

trait CurrentsigPatSubstlist {
  self : PatSubstlist =>

  def pcursig(sht: Currentsig) : Currentsig =   
	Currentsig.cursig_list((x:PatExpr, cs: Currentsig) => x.pcursig(cs), 
				self.patsuvarlist, Currentsig.cursig_list((x:PatExpr, cs: Currentsig) => x.pcursig(cs), self.patsutermlist, sht))   
}
