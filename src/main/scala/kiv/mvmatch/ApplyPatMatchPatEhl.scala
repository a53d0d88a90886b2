/*
 * Instantiates a pattern list of exception handlers. A list metavariable takes its whole instance
 * from the match, with a Typeerror as orl's fallback when there is none; a literal list is
 * instantiated handler by handler.
 */
package kiv.mvmatch

import kiv.prog.ExceptionHandler
import kiv.mvmatch.Mv.MVMatch
import kiv.util.Basicfuns.orl
import kiv.util.Typeerror

trait ApplyPatMatchPatEhl {
  this: PatEhl =>
  def apply_patmatch(subst: MVMatch): List[ExceptionHandler] =
    this match {
      case e: Ehlmv =>
        orl(Mv.getMatchingEhl(subst, e),
          throw Typeerror(List("apply_patmatch: No instance for " + e.ehlmvsym.name)))

      case PatEhl1(pathandlers) =>
        pathandlers.map(_.apply_patmatch(subst))
    }
}
