/*
 * Adds a pattern call's actual parameters to a signature, folding output, then var, then value
 * parameters through pcursig in turn.
 */
package kiv.signature

import kiv.mvmatch._

trait CurrentsigPatApl {
  self : PatApl =>

  def pcursig(sht: Currentsig): Currentsig = 
   	Currentsig.cursig_list((x:PatPExpr, cs: Currentsig) => x.pcursig(cs), 
							self.patavalueparams,
							Currentsig.cursig_list[PatExpr]((x: PatExpr, cs: Currentsig) => x.pcursig(cs),self.patavarparams,
														Currentsig.cursig_list((x:PatExpr,  cs: Currentsig) => x.pcursig(cs),self.pataoutparams,sht)))
}
