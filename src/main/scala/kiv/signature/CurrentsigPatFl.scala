/*
 * Adds the symbols of a pattern formula list to a signature; its formula-list metavariables become
 * entries themselves, under their flmvsym.
 */
package kiv.signature

import kiv.mvmatch._

trait CurrentsigPatFl {
  self : PatFl =>
  def pcursig(sht : Currentsig) : Currentsig = self match {
    case Flmv(flmvsym) => Currentsig.cursig_adjoin(flmvsym, self.asInstanceOf[Flmv], sht)
    case PatFl1(patfmalist1) =>
      Currentsig.cursig_list((x : PatExpr, cs : Currentsig) => x.pcursig(cs), patfmalist1, sht)
    // The metavariable between the lists is adjoined first, then the second list is walked, then
    // the first.
    case PatFl3(patfmalist1,flmv,patfmalist2) =>
      Currentsig.cursig_list((x : PatExpr, cs : Currentsig) => x.pcursig(cs), patfmalist1,
        Currentsig.cursig_list((x : PatExpr, cs : Currentsig) => x.pcursig(cs), patfmalist2,
          Currentsig.cursig_adjoin(flmv.flmvsym, flmv, sht)))
  }

}
