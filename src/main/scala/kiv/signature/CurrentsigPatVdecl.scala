/*
 * Adds a pattern declaration's pattern term, if it has one, and then its pattern variable to a
 * signature.
 */
package kiv.signature

import kiv.mvmatch._

trait CurrentsigPatVdecl {
  self : PatVdecl =>

  def pcursig(sht:Currentsig):Currentsig = self match {
      case PatVardecl(patvar, patterm) => patvar.pcursig(patterm.pcursig(sht))
      case PatRvardecl(patvar) => patvar.pcursig(sht)
    }

}
