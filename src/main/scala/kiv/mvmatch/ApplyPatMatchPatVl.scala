/*
 * Instantiates a pattern variable list into a List[Xov]. A whole-list Vlmv takes its instance, and
 * literal entries go through apply_patmatch_var, so each one must yield a variable.
 */
package kiv.mvmatch

import kiv.expr.Xov
import kiv.mvmatch.Mv.MVMatch
import kiv.util.Basicfuns.orl
import kiv.util.Typeerror

trait ApplyPatMatchPatVl {
  this: PatVl =>
  def apply_patmatch(subst: MVMatch): List[Xov] =
    this match {
      case v: Vlmv =>
        orl(Mv.getMatchingVl(subst, v),
          throw Typeerror(List("apply_patmatch: No instance for " + v.vlmvsym.name)))

      case PatVl1(patvarlist1) =>
        patvarlist1.map(_.apply_patmatch_var(subst))

      // The instance of the list metavariable is spliced between the two instantiated outer lists.
      // Example: [x], mv, [y] with mv bound to [u, v] gives [x, u, v, y].
      case PatVl3(patvarlist1, vlmv, patvarlist2) => {
        val svarlist1 =
          patvarlist1.map(_.apply_patmatch_var(subst))
        val svarlist2 =
          patvarlist2.map(_.apply_patmatch_var(subst))
        val svl =
          orl(Mv.getMatchingVl(subst, vlmv),
            throw Typeerror(List("apply_patmatch: No instance for " + vlmv.vlmvsym.name)))
        svarlist1 ::: svl ::: svarlist2
      }
    }
}
