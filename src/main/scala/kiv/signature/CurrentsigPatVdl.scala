/*
 * Adds the symbols of a pattern declaration list to a signature; its declaration-list
 * metavariables become entries themselves.
 */
package kiv.signature

import kiv.mvmatch._

trait CurrentsigPatVdl {
  self : PatVdl =>

  def pcursig(sht:Currentsig):Currentsig = self match {
      case Vdlmv(vdlmvsym) => Currentsig.cursig_adjoin(vdlmvsym, self.asInstanceOf[Vdlmv], sht)
      case PatVdl1(patvdecllist1) =>
        Currentsig.cursig_list((x : PatVdecl, cs : Currentsig) => x.pcursig(cs), patvdecllist1, sht)
      // The metavariable is adjoined first, then the second declaration list is walked, then the
      // first.
      case PatVdl3(patvdecllist1, vdlmv, patvdecllist2) =>
        Currentsig.cursig_list((x : PatVdecl, cs : Currentsig) => x.pcursig(cs), patvdecllist1,
          Currentsig.cursig_list((x : PatVdecl, cs : Currentsig) => x.pcursig(cs), patvdecllist2,
            Currentsig.cursig_adjoin(vdlmv.vdlmvsym, vdlmv, sht)))
    }
  }
