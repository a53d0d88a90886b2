package kiv.mvmatch

import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}
import kiv.util._

// Pattern for a primed formula; its type is the type of the inner pattern.
case class PatPrime(override val patfma:PatExpr) extends KivType with PatExpr {
  override def typ: Type = patfma.typ
  override def prep(container :Any,pos :Int,pe :Prepenv) :Prepobj = pe.prep_patprime(container,pos,this)
  /**
   * Answers true so callers can recognise a primed pattern without matching.
   */
  override def patprimep: Boolean = true
}
