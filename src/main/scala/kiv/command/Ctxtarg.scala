package kiv.command

import kiv.expr.Expr
import kiv.rule.{Fmapos, Rulearg}
import kiv.util.{KivType, Typeerror}

/**
 * The argument of a context-menu rule: where in the sequent the user clicked. A path starts with
 * the side (0 left), then 0, then the formula's zero-based index, then the positions inside the
 * formula. Each accessor throws Typeerror unless the kind that holds it overrides it.
 */
abstract class Ctxtarg extends KivType {
  def ctxtbasicargp: Boolean = false
  def ctxttopargp: Boolean = false
  def ctxtxprargp: Boolean = false
  def ctxtmultargp: Boolean = false
  def ctxtruleargp: Boolean = false

  def cargtype_path: List[Int] = throw Typeerror(List(simpleClassName + ".cargtype_path undefined"))
  def cargtype_paths: List[List[Int]] = throw Typeerror(List(simpleClassName + ".cargtype_paths undefined"))
  def cargtype_shiftp: Boolean = throw Typeerror(List(simpleClassName + ".cargtype_shiftp undefined"))
  def cargtype_fpos: Fmapos = throw Typeerror(List(simpleClassName + ".cargtype_fpos undefined"))
  def cargtype_topfma: Expr = throw Typeerror(List(simpleClassName + ".cargtype_topfma undefined"))
  def cargtype_xprs: List[(Expr, List[Int])] = throw Typeerror(List(simpleClassName + ".cargtype_xprs undefined"))
  def cargtype_rulearg: Rulearg = throw Typeerror(List(simpleClassName + ".cargtype_rulearg undefined"))
}

/** A click on one place of the sequent (shiftp: with the shift key). */
case class Ctxtbasicarg(override val cargtype_path: List[Int], override val cargtype_shiftp: Boolean) extends Ctxtarg {
  override def ctxtbasicargp = true
}

/** Clicks on several places of the sequent. */
case class Ctxtmultarg(override val cargtype_paths: List[List[Int]], override val cargtype_shiftp: Boolean) extends Ctxtarg {
  override def ctxtmultargp = true
}

/**
 * A click whose formula position, top formula and the expressions along the path (each with its
 * path) are computed already.
 */
case class Ctxtxprarg(override val cargtype_path: List[Int],
                      override val cargtype_shiftp: Boolean,
                      override val cargtype_fpos: Fmapos,
                      override val cargtype_topfma: Expr,
                      override val cargtype_xprs: List[(Expr, List[Int])]) extends Ctxtarg {
  override def ctxtxprargp = true
}

/** The rule argument that a context rule hands to the rule it applies. */
case class Ctxtrulearg(override val cargtype_rulearg: Rulearg) extends Ctxtarg {
  override def ctxtruleargp = true
}
