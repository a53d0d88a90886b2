/*
 * Instantiates a pattern formula list into a List[Expr]. A whole-list Flmv takes its instance,
 * PatFl1 instantiates each formula, and PatFl3 splices the instance of a list metavariable between
 * two instantiated pattern lists.
 */
package kiv.mvmatch

import kiv.expr.Expr
import kiv.mvmatch.Mv.MVMatch
import kiv.util.Basicfuns.orl
import kiv.util.Typeerror

trait ApplyPatMatchPatFl {
  this: PatFl =>
  def apply_patmatch(subst: MVMatch): List[Expr] =
    this match {
      case f: Flmv =>
        orl(Mv.getMatchingFl(subst, f),
          throw Typeerror(List("apply_patmatch: No instance for " + f.flmvsym.name)))

      case PatFl1(patfmalist1) =>
        patfmalist1.map(_.apply_patmatch(subst))

      // Example: pattern lists [a] and [b] around a metavariable bound to [c, d] give [a', c, d,
      // b']. Both outer lists are instantiated before the lookup.
      case PatFl3(patfmalist1, flmv, patfmalist2) => {
        val sfmalist1 =
          patfmalist1.map(_.apply_patmatch(subst))
        val sfmalist2 =
          patfmalist2.map(_.apply_patmatch(subst))
        val sfl =
          orl(Mv.getMatchingFl(subst, flmv),
            throw Typeerror(List("apply_patmatch: No instance for " + flmv.flmvsym.name)))
        sfmalist1 ::: sfl ::: sfmalist2
      }
    }
}
