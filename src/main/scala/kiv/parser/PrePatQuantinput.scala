/*
 * Parser-side pattern forms for quantifier input, holding either one program or a term list, where
 * the extended term-list form carries three extra flags. toPatQuantinput turns each form into its
 * kiv.mvmatch counterpart by casting the expressions it holds to PatExpr, so those expressions
 * must already hold pattern results.
 */
package kiv.parser

import kiv.mvmatch.{PatQuanttermlist, PatExpr, PatQuantprog, PatExtquanttermlist}
import kiv.util.KivType
import kiv.util.Typeerror

sealed abstract class PrePatQuantinput extends KivType {
  def toPatQuantinput: kiv.mvmatch.PatQuantinput
  def getAllPreExprs: List[PreExpr]
  def patquanttermlistp = false
  def patquantprogp = false
  /**
   * Each of these accessors throws a Typeerror naming the concrete class unless that subclass
   * overrides it, so callers check patquantprogp or patquanttermlistp first.
   */
  def patthequantprog: PrePExpr =
    throw Typeerror(List(simpleClassName + ".thequantprog undefined"))
  def patthequanttermlist: List[PreExpr] =
    throw Typeerror(List(simpleClassName + ".thequanttermlist undefined"))

  def patabortp: Boolean = throw Typeerror(List(simpleClassName + ".abortp undefined"))
  def patdiscardp: Boolean = throw Typeerror(List(simpleClassName + ".discardp undefined"))
  def patcomputedp: Boolean =  throw Typeerror(List(simpleClassName + ".computedp undefined"))
}

case class PrePatQuantprog(override val patthequantprog: PrePExpr) extends PrePatQuantinput {
  override def patquantprogp = true
  /**
   * This reads respexpr, while the term-list forms read resexpr; a value that is not a PatExpr
   * fails the cast at runtime.
   */
  def toPatQuantinput: kiv.mvmatch.PatQuantinput = PatQuantprog(patthequantprog.respexpr.asInstanceOf[PatExpr])
  def getAllPreExprs = patthequantprog.getAllPreExprs

}
case class PrePatQuanttermlist(override val patthequanttermlist: List[PreExpr]) extends PrePatQuantinput {
  def toPatQuantinput: kiv.mvmatch.PatQuantinput = PatQuanttermlist(patthequanttermlist map (_.resexpr.asInstanceOf[PatExpr]))
  override def patquanttermlistp = true
  def getAllPreExprs = patthequanttermlist
}
case class PrePatExtquanttermlist(override val patthequanttermlist: List[PreExpr], override val patabortp: Boolean,
                                 override val patdiscardp: Boolean, override val patcomputedp: Boolean) extends PrePatQuantinput {
  /**
   * All three flags pass through unchanged, in the same order as the constructor.
   */
  def toPatQuantinput: kiv.mvmatch.PatQuantinput = PatExtquanttermlist(patthequanttermlist map (_.resexpr.asInstanceOf[PatExpr]), patabortp, patdiscardp, patcomputedp)
  def getAllPreExprs = patthequanttermlist
}
