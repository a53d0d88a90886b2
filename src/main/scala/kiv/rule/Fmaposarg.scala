package kiv.rule

import kiv.expr.Expr
import kiv.mvmatch.PatRulearg
import kiv.parser.PrePatRulearg

/** A rule argument that names one formula of the sequent. */
case class Fmaposarg(override val thefmapos: Fmapos) extends Rulearg with PatRulearg with PrePatRulearg {
  /** Holds no expression, so it is its own pattern. */
  def toPatRulearg = this
  override def fmaposargp = true
  override def patthefmapos = thefmapos
}

/** Several formula positions. */
case class Fmaposlistarg(override val thefmaposlist: List[Fmapos]) extends Rulearg with PatRulearg with PrePatRulearg {
  def toPatRulearg = this
  override def fmaposlistargp = true
}

/** A formula position together with the argument of the rule applied there. */
case class Fmaposargarg(override val thefmapos: Fmapos, override val therulearg: Rulearg) extends Rulearg {
  override def fmaposargargp = true
}

/** A formula (e.g. a precondition) together with a formula position. */
case class Fmafmaposarg(override val thefma: Expr, override val thefmapos: Fmapos) extends Rulearg {
  override def fmafmaposargp = true
}
