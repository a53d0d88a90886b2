package kiv.mvmatch

import kiv.prog.ExceptionHandler
import kiv.signature.MVentry
import kiv.util.{KivType, Typeerror}

/* A pattern for the list of exception handlers of a try-catch. */

sealed abstract class PatEhl extends KivType with ApplyPatMatchPatEhl with PatMatchingPatEhl with CompApplyPatMatchPatEhl
  with CompPatMatchingPatEhl with Pat[List[ExceptionHandler]] {
  /** pre: a PatEhl1 */
  def pathandlers : List[PatExceptionHandler] = throw Typeerror(List(simpleClassName + ".pathandlers undefined"))
}

case class PatEhl1(override val pathandlers : List[PatExceptionHandler]) extends PatEhl

/* A meta variable for a whole list of handlers. */
case class Ehlmv(ehlmvsym : Symbol) extends PatEhl with MVentry {
  def entrysym = ehlmvsym
}

trait PatMatchingPatEhl { this : PatEhl =>
  def patmatch(obj : List[ExceptionHandler], matcher : Mv.MVMatch) : Mv.MVMatch = comp_patmatch(obj, matcher)
}
