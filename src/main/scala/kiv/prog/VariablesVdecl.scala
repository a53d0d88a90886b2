package kiv.prog

import kiv.expr.Xov
import kiv.mvmatch.{PatRvardecl, PatVardecl, PatVdecl, Termmv}

trait VariablesVdecl { this: Vdecl =>
  /**
   * The declaration as a pattern, with the variables of ali replaced by their metavariables (see
   * VariablesProg).
   */
  def mvtize_tlvdecl_h(ali: List[(Xov, Termmv)]): PatVdecl = this match {
    case Vardecl(x, t) => PatVardecl(x.mvtize_h(ali), t.mvtize_h_pexpr(ali))
    case Rvardecl(x) => PatRvardecl(x.mvtize_h(ali))
  }
}
