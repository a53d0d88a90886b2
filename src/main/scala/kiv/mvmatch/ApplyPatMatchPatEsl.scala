/*
 * Instantiates a pattern list of exception specifications. An Eslmv takes its whole instance from
 * the match, with a Typeerror naming it as orl's fallback; a literal PatEsl1 list is instantiated
 * entry by entry.
 */
package kiv.mvmatch

import kiv.expr.ExceptionSpecification
import kiv.mvmatch.Mv.MVMatch
import kiv.util.Basicfuns.orl
import kiv.util.Typeerror

trait ApplyPatMatchPatEsl {
  this: PatEsl =>
  def apply_patmatch(subst: MVMatch): List[ExceptionSpecification] =
    this match {
      case e: Eslmv =>
        orl(Mv.getMatchingEsl(subst, e),
          throw Typeerror(List("apply_patmatch: No instance for " + e.eslmvsym.name)))

      case PatEsl1(patexcspecs) =>
        patexcspecs.map(_.apply_patmatch(subst))
    }
}
