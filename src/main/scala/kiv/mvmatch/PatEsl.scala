/*
 * Models a pattern for a list of exception specifications as one of two cases: a concrete list of
 * exception-specification patterns (PatEsl1) or a metavariable for the whole list (Eslmv). Callers
 * test patesl1p or eslmvp before reading a case's field, because the base accessors throw a
 * Typeerror.
 */
package kiv.mvmatch

import kiv.command.PatternsPatEsl
import kiv.expr.ExceptionSpecification
import kiv.signature.MVentry
import kiv.util.{KivType, Typeerror}

sealed abstract class PatEsl
  extends KivType with ApplyPatMatchPatEsl with PatMatchingPatEsl
  with CompApplyPatMatchPatEsl with CompPatMatchingPatEsl with PatternsPatEsl
  with Pat[List[ExceptionSpecification]] {
  def eslmvsym : Symbol = throw Typeerror(List(simpleClassName + ".eslmvsym undefined"))
  def patexcspecs : List[PatExceptionSpecification] = throw Typeerror(List(simpleClassName + ".patexcspecs undefined"))
  def patesl1p = false
  def eslmv : Eslmv = throw Typeerror(List(simpleClassName + ".eslmv undefined"))
  def eslmvp = false
}

case class PatEsl1(override val patexcspecs : List[PatExceptionSpecification]) extends PatEsl { override def patesl1p = true }
case class Eslmv(override val eslmvsym : Symbol) extends PatEsl with MVentry {
  /**
   * The metavariable's symbol is also its signature-entry key.
   */
  def entrysym = eslmvsym
  override def eslmvp = true
}
