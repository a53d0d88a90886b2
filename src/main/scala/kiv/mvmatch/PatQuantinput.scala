/*
 * Defines the pattern forms of quantifier input: a program pattern, a term list, or a term list
 * with three flags. The base class answers false to both kind tests and throws a Typeerror from
 * every accessor that a case does not override.
 */
package kiv.mvmatch

import kiv.util._
import kiv.command.PatternsPatQuantinput
import kiv.signature.CurrentsigPatQuantinput

sealed abstract class PatQuantinput extends KivType with CurrentsigPatQuantinput with PatMatchingPatQuantinput with PatternsPatQuantinput with ApplyPatMatchPatQuantinput {
  def patquanttermlistp = false
  def patquantprogp = false
  /**
   * Accessors throw rather than return defaults, so callers should test patquantprogp or
   * patquanttermlistp first.
   */
  def patthequantprog:PatPExpr = throw Typeerror(List(this.simpleClassName + ".thequantprog undefined"))
  def patthequanttermlist:List[PatExpr] = throw Typeerror(List(this.simpleClassName + ".thequanttermlist undefined"))
  def patabortp:Boolean = throw Typeerror(List(this.simpleClassName + ".abortp undefined"))
  def patdiscardp:Boolean = throw Typeerror(List(this.simpleClassName + ".discardp undefined"))
  def patcomputedp:Boolean = throw Typeerror(List(this.simpleClassName + ".computedp undefined"))
}

case class PatQuantprog(override val patthequantprog:PatPExpr) extends PatQuantinput {override def patquantprogp = true}
case class PatQuanttermlist(override val patthequanttermlist:List[PatExpr]) extends PatQuantinput {override def patquanttermlistp = true}
/**
 * Both kind tests stay false here, so this case can't be detected through patquanttermlistp.
 */
case class PatExtquanttermlist(override val patthequanttermlist:List[PatExpr],
			       override val patabortp:Boolean,
			       override val patdiscardp:Boolean,
			       override val patcomputedp:Boolean) extends PatQuantinput
