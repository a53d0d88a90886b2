/*
 * Renames a variable. A varrenlist entry matched by eq wins; otherwise the variable is rebuilt
 * with its type mapped and passed through GlobalSig.add_cached_entry, whose result is returned.
 */
package kiv.spec

import kiv.expr.Xov
import kiv.signature.GlobalSig

trait ApplyMorphismXov {
  self: Xov =>

  def ap_morphism_xov(morphism: Morphism) : Xov = {
    val optvr = morphism.varrenlist.find(x => x.vari eq self)
    if(optvr.nonEmpty) optvr.get.renvar
    else {
      val morxov = Xov(self.xovsym, self.typ.ap_morphism(morphism), self.flexiblep)
      GlobalSig.add_cached_entry(morxov)
    }
  }
  /**
   * Consults no variable renaming: it maps only the type and returns a one-element list.
   */
  def apply_extmorphism_xov(morphism: Morphism): List[Xov] = {
    val morxov = Xov(self.xovsym, self.typ.ap_morphism(morphism), self.flexiblep)
    val xov = GlobalSig.add_cached_entry(morxov)
    List(xov)
  }
}
