/*
 * Represents quantifier-rule input as a program, a term list, or a term list carrying three flags.
 * Callers test the ...p predicates first, because each accessor throws a Typeerror in any variant
 * that does not override it.
 */
package kiv.rule

import kiv.expr.{PExpr, Expr}
import kiv.util._
import kiv.signature._
import kiv.printer.{Prepenv,Prepobj}


sealed abstract class Quantinput extends KivType with CurrentsigQuantinput {
  def quantprogp = false
  def quanttermlistp = false
  def extquanttermlistp = false

  /**
   * Only Quantprog overrides this, so calling it on either term-list variant throws.
   */
  def thequantprog:PExpr = throw Typeerror(List(simpleClassName + ".thequantprog undefined"))
  def thequanttermlist:List[Expr] = throw Typeerror(List(simpleClassName + ".thequanttermlist undefined"))
  /**
   * Only Extquanttermlist has these flags, so Quanttermlist throws here despite holding a term
   * list.
   */
  def abortp:Boolean = throw Typeerror(List(simpleClassName + ".abortp undefined"))
  def discardp:Boolean = throw Typeerror(List(simpleClassName + ".discardp undefined"))
  def computedp:Boolean = throw Typeerror(List(simpleClassName + ".computedp undefined"))
}

case class Quantprog(override val thequantprog:PExpr) extends Quantinput {
  override def quantprogp = true
  /**
   * Each variant hands itself to its own Prepenv printer method.
   */
  override def prep(container:Any,pos:Int,pe:Prepenv):Prepobj = pe.prep_quantprog(container,pos,this)
}

case class Quanttermlist(override val thequanttermlist:List[Expr]) extends Quantinput {
  override def quanttermlistp = true
  override def prep(container:Any,pos:Int,pe:Prepenv):Prepobj = pe.prep_quanttermlist(container,pos,this)
}

case class Extquanttermlist(override val thequanttermlist:List[Expr],override val abortp:Boolean,override val discardp:Boolean,override val computedp:Boolean) extends Quantinput {
  override def extquanttermlistp = true
  override def prep(container:Any,pos:Int,pe:Prepenv):Prepobj = pe.prep_extquanttermlist(container,pos,this)
}
