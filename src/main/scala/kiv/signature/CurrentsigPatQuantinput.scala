/*
 * Adds a pattern quantifier input's symbols to a signature: its pattern terms in either term-list
 * form, or else its pattern program.
 */
package kiv.signature

import kiv.mvmatch._

trait CurrentsigPatQuantinput {
  self : PatQuantinput =>
  def pcursig(sht : Currentsig) : Currentsig = self match {
    case PatQuanttermlist(patthequanttermlist) =>
      Currentsig.cursig_list[PatExpr]((x : PatExpr, cs : Currentsig) => x.pcursig(cs), patthequanttermlist, sht)
    case PatExtquanttermlist(patthequanttermlist, _, _, _) =>
      Currentsig.cursig_list[PatExpr]((x : PatExpr, cs : Currentsig) => x.pcursig(cs), patthequanttermlist, sht)
    case PatQuantprog(patthequantprog) => patthequantprog.pcursig(sht)
  }

  /**
   * Starts from a fresh empty signature.
   */
  def currentsig : Currentsig = this.pcursig(Currentsig.empty_currentsig)

}
