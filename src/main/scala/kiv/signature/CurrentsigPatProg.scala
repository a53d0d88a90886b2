package kiv.signature

import kiv.mvmatch._

trait CurrentsigPatProg {
  self : PatProg =>

  /**
   * Pattern form of Prog.cursig (see CurrentsigPatExpr.pcursig_any).
   */
  def pcursig(sht : Currentsig) : Currentsig = CurrentsigPatExpr.pcursig_any(self, sht)
}
