package kiv.rule

import kiv.mvmatch.PatRulearg
import kiv.parser.PrePatRulearg

/** The formula a case distinction splits and the integers that select the cases (Nil: all). */
case class Casedarg(override val casedpos: Fmapos, override val casedints: List[Int]) extends Rulearg with PatRulearg with PrePatRulearg {
  def toPatRulearg = this
  override def casedargp = true
}

/** A name given to a rule. */
case class Namearg(override val thename: String) extends Rulearg with PatRulearg with PrePatRulearg {
  def toPatRulearg = this
  override def nameargp = true
  override def patthename = thename
}

/** An integer and a flag (e.g. a timeout and whether to use it). */
case class Intboolarg(override val intboolint: Int, override val intboolbool: Boolean) extends Rulearg with PatRulearg with PrePatRulearg {
  def toPatRulearg = this
  override def intboolargp = true
}

/** The equation to insert, whether it is rotated, whether it is dropped, and the paths to insert at. */
case class Inserteqarg(override val inserteqfmapos: Fmapos,
                       override val inserteqrotatep: Boolean,
                       override val inserteqdropp: Boolean,
                       override val inserteqpaths: List[List[Int]]) extends Rulearg with PatRulearg with PrePatRulearg {
  def toPatRulearg = this
  override def inserteqargp = true
  override def inserteqpos: Int = inserteqfmapos.thepos
}
