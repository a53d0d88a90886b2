/*
 * Adds the symbols of a heuristic pattern entry to a signature. A Pattern walks its needed and
 * then its forbidden succedent and antecedent pattern formulas, then its pattern rule argument. A
 * PatternInstance walks its needed concrete formulas and a concrete rule argument. An InstPattern
 * walks its pattern formulas as a Pattern does but ends with the concrete rule argument.
 */
package kiv.signature

import kiv.expr._
import kiv.heuristic._
import kiv.mvmatch.PatExpr

trait CurrentsigPatternEntry {
  self : PatternEntry =>

  def cursig(sht:Currentsig):Currentsig = self match {
    case _: Pattern =>
      val sightneeded =
        Currentsig.cursig_list((x : PatExpr, cs : Currentsig) => x.pcursig(cs), self.neededantpatfmas,
          Currentsig.cursig_list((x : PatExpr, cs : Currentsig) => x.pcursig(cs), self.neededsucpatfmas, sht))
      val sightforb =
        Currentsig.cursig_list((x : PatExpr, cs : Currentsig) => x.pcursig(cs), self.forbiddenantpatfmas,
          Currentsig.cursig_list((x : PatExpr, cs : Currentsig) => x.pcursig(cs), self.forbiddensucpatfmas, sightneeded))

      self.patrulearg.pcursig(sightforb)
    // Forbidden formulas are not visited for pattern instances.
    case PatternInstance(_,_,_,_) =>
      val sightneeded =
        Currentsig.cursig_list((x : Expr, cs : Currentsig) => x.cursig(cs), self.neededantfmas,
          Currentsig.cursig_list((x : Expr, cs : Currentsig) => x.cursig(cs), self.neededsucfmas, sht))
      self.rulearg.cursig(sightneeded)
    case _: InstPattern =>
      val sightneeded =  Currentsig.cursig_list((x : PatExpr, cs : Currentsig) => x.pcursig(cs),
          self.neededantpatfmas,
          Currentsig.cursig_list((x : PatExpr, cs : Currentsig) => x.pcursig(cs), self.neededsucpatfmas, sht))
      val sightforb = Currentsig.cursig_list((x : PatExpr, cs : Currentsig) => x.pcursig(cs), self.forbiddenantpatfmas,
          Currentsig.cursig_list((x : PatExpr, cs : Currentsig) => x.pcursig(cs), self.forbiddensucpatfmas, sightneeded))
      // Ends with rulearg through cursig rather than patrulearg through pcursig.
      self.rulearg.cursig(sightforb)
  }

  def currentsig : Currentsig = this.cursig(Currentsig.empty_currentsig)
 
}
