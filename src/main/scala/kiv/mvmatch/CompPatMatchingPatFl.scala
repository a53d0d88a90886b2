/*
 * Compiles formula-list patterns into matchers. A fixed list must have exactly the pattern's
 * length, and a bare list meta variable binds the whole list. A prefix, meta variable, suffix
 * pattern leaves the middle formulas to the meta variable.
 */
package kiv.mvmatch

import kiv.expr.Expr
import kiv.util.Basicfuns._

trait CompPatMatchingPatFl { this: PatFl =>

  def comp_patmatch : (List[Expr], Mv.MVMatch) => Mv.MVMatch = {
    this match {
      case pat1: PatFl1 =>
        // The length is taken once; for example, a pattern of two formulas against three fails
        // before any formula is matched.
        val len = pat1.patfmalist1.length
        val cmatchmv_fs = pat1.patfmalist1.map(_.comp_patmatch)
        (cobj, matcher) =>
          if (len == cobj.length) CompPatMatching.reduce_matchfs_list(cmatchmv_fs, cobj, matcher)
          else fail
      case flmv: Flmv =>
        (cobj, matcher) => Mv.add_flmatch_to_patmatch(matcher, flmv, cobj)
      case pat3: PatFl3 =>
        // The first and last formulas match the fixed patterns, the ones between are bound to flmv.
        CompPatMatching.comp_patmatch_simplelist[PatExpr, Expr, Flmv, List[Expr]](
          pat3.patfmalist1, pat3.flmv, pat3.patfmalist2,
          _.comp_patmatch, x => x, x => x, (matcher, mv, obj) => Mv.add_flmatch_to_patmatch(matcher, mv, obj))
    }
  }
}
