/*
 * Adds pattern variable lists to a signature. A Vlmv, alone or between the two lists of a PatVl3,
 * is adjoined under its vlmvsym before any list is walked.
 */
package kiv.signature

import kiv.mvmatch._

trait CurrentsigPatVl {
  self : PatVl =>
  def pcursig(sht : Currentsig) : Currentsig = self match {
    case vlmv: Vlmv => Currentsig.cursig_adjoin(vlmv.vlmvsym, vlmv, sht)
    case vl1: PatVl1 =>
      Currentsig.cursig_list((x : PatExpr, cs : Currentsig) => x.pcursig(cs), vl1.patvarlist1, sht)
    case vl3: PatVl3 =>
      Currentsig.cursig_list((x : PatExpr, cs : Currentsig) => x.pcursig(cs), vl3.patvarlist1,
        Currentsig.cursig_list((x : PatExpr, cs : Currentsig) => x.pcursig(cs), vl3.patvarlist2,
          Currentsig.cursig_adjoin(vl3.vlmv.vlmvsym, vl3.vlmv, sht)))
  }
}
