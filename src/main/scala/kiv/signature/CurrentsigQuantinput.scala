/*
 * Adds the symbols of a quantifier input to a signature: its terms in either term-list form, or
 * else its program. currentsig starts from an empty signature.
 */
package kiv.signature

import kiv.expr._
import kiv.rule._

trait CurrentsigQuantinput {
  self : Quantinput =>

  def cursig(sht: Currentsig): Currentsig = self match {
    case Quanttermlist(thequanttermlist) => Currentsig.cursig_list((x:Expr, cs:Currentsig) => x.cursig(cs), thequanttermlist, sht)
    case Extquanttermlist(thequanttermlist, _, _, _) => Currentsig.cursig_list((x:Expr, cs:Currentsig) => x.cursig(cs), thequanttermlist, sht)
    case Quantprog(thequantprog) => thequantprog.cursig(sht)
  }

  def currentsig: Currentsig = this.cursig(Currentsig.empty_currentsig)
}
