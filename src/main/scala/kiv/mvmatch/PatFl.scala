/*
 * Represents a pattern over a list of expressions in one of three shapes: a fixed list of
 * expression patterns, a multiple variable between two fixed lists, or a lone multiple variable.
 * Each case sets exactly one of the predicates patfl1p, patfl3p or flmvp, and callers should test
 * it before reading the matching accessor, because the trait defaults throw Typeerror.
 */
package kiv.mvmatch

import kiv.util._
import kiv.expr._
import kiv.signature._
import kiv.printer.Prepenv
import kiv.printer.Prepobj


/* A pattern for a list of expressions */

trait PatFl extends KivType with CurrentsigPatFl with ApplyPatMatchPatFl with PatMatchingPatFl 
                with CompApplyPatMatchPatFl with CompPatMatchingPatFl with Pat[List[Expr]] {
  def patfl1p = false
  def patfl3p = false
  def flmvp = false

  /** pre: patfl1p */
  def patfmalist1:List[PatExpr] = throw Typeerror(List(this.simpleClassName + ".patfmalist1 undefined"))
  /** pre: patfl3p */
  def patfmalist2:List[PatExpr] = throw Typeerror(List(this.simpleClassName + ".patfmalist2 undefined"))
  /** pre: flmvp */
  def flmvsym:Symbol = throw Typeerror(List(this.simpleClassName + ".flmvsym undefined"))
}

/* Multiple pattern without multiple variable. */
case class PatFl1(override val patfmalist1:List[PatExpr]) extends PatFl  {
  override def prep(container:Any, pos:Int, pe:Prepenv):Prepobj = pe.prep_patfl1(container, pos, this)
  override def patfl1p = true
}

/**
 * Prefix patterns, multiple variable, suffix patterns; patfmalist1 is readable here even though
 * only patfl3p is set.
 */
case class PatFl3(override val patfmalist1:List[PatExpr], flmv:Flmv,  override val patfmalist2:List[PatExpr])
   extends PatFl  {
  override def prep(container:Any, pos:Int, pe:Prepenv):Prepobj = pe.prep_patfl3(container, pos, this)
  override def patfl3p = true
}

/* Multiple Variable */
case class Flmv(override val flmvsym:Symbol) extends PatFl with MVentry  {
  /**
   * Exposes the variable's symbol as the MVentry key.
   */
  override def entrysym = flmvsym
  override def flmvp = true
  override def prep(container:Any, pos:Int, pe:Prepenv):Prepobj = pe.prep_flmv(container, pos, this)
}
