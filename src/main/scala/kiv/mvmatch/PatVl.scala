package kiv.mvmatch

import kiv.command.PatternsPatVl
import kiv.expr.Xov
import kiv.signature.{CurrentsigPatVl, MVentry}
import kiv.util.{KivType, Typeerror}

/* A pattern for a list of variables (of a quantifier, lambda, choose ...). */

sealed abstract class PatVl extends KivType with ApplyPatMatchPatVl with PatMatchingPatVl with CompApplyPatMatchPatVl
  with CompPatMatchingPatVl with CurrentsigPatVl with PatternsPatVl with Pat[List[Xov]] {
  /** pre: a PatVl1 or PatVl3 */
  def patvarlist1 : List[PatExpr] = throw Typeerror(List(simpleClassName + ".patvarlist1 undefined"))
  /** pre: a PatVl3 */
  def patvarlist2 : List[PatExpr] = throw Typeerror(List(simpleClassName + ".patvarlist2 undefined"))
}

/* Variable patterns without a list meta variable. */
case class PatVl1(override val patvarlist1 : List[PatExpr]) extends PatVl

/* Variable patterns, then one list meta variable, then variable patterns. */
case class PatVl3(override val patvarlist1 : List[PatExpr], vlmv : Vlmv, override val patvarlist2 : List[PatExpr]) extends PatVl

/* A meta variable for a whole list of variables. */
case class Vlmv(vlmvsym : Symbol) extends PatVl with MVentry {
  def entrysym = vlmvsym
}

trait PatMatchingPatVl { this : PatVl =>
  def patmatch(obj : List[Xov], matcher : Mv.MVMatch) : Mv.MVMatch = comp_patmatch(obj, matcher)
}
