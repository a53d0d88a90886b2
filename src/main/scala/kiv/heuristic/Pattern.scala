package kiv.heuristic

import kiv.expr.Expr
import kiv.mvmatch.{PatExpr, PatRulearg}
import kiv.printer.Prettyprint.lformat
import kiv.rule.Rulearg
import kiv.signature.{CurrentsigPatternEntries, CurrentsigPatternEntry}
import kiv.util.{KivType, Typeerror}

/**
 * An entry of the pattern heuristic: when the needed formulas are in the sequent (and the
 * forbidden ones are not), the rule is applied. Accessors throw Typeerror unless the kind holds them.
 */
abstract class PatternEntry extends KivType with CurrentsigPatternEntry {
  def instpatternp: Boolean = false
  def patrulename: String = throw Typeerror(List(simpleClassName + ".patrulename undefined"))
  def neededantpatfmas: List[PatExpr] = throw Typeerror(List(simpleClassName + ".neededantpatfmas undefined"))
  def neededsucpatfmas: List[PatExpr] = throw Typeerror(List(simpleClassName + ".neededsucpatfmas undefined"))
  def forbiddenantpatfmas: List[PatExpr] = throw Typeerror(List(simpleClassName + ".forbiddenantpatfmas undefined"))
  def forbiddensucpatfmas: List[PatExpr] = throw Typeerror(List(simpleClassName + ".forbiddensucpatfmas undefined"))
  def patrulearg: PatRulearg = throw Typeerror(List(simpleClassName + ".patrulearg undefined"))
  def neededantfmas: List[Expr] = throw Typeerror(List(simpleClassName + ".neededantfmas undefined"))
  def neededsucfmas: List[Expr] = throw Typeerror(List(simpleClassName + ".neededsucfmas undefined"))
  def rulearg: Rulearg = throw Typeerror(List(simpleClassName + ".rulearg undefined"))
}

/** A pattern as written in a specification's pattern file; unique and once restrict how often it is used. */
case class Pattern(override val neededantpatfmas: List[PatExpr], override val neededsucpatfmas: List[PatExpr],
                   override val forbiddenantpatfmas: List[PatExpr], override val forbiddensucpatfmas: List[PatExpr],
                   override val patrulename: String, override val patrulearg: PatRulearg,
                   patunique: Boolean, patonce: Boolean) extends PatternEntry

/** A pattern whose rule argument is already instantiated. */
case class InstPattern(override val neededantpatfmas: List[PatExpr], override val neededsucpatfmas: List[PatExpr],
                       override val forbiddenantpatfmas: List[PatExpr], override val forbiddensucpatfmas: List[PatExpr],
                       override val patrulename: String, override val rulearg: Rulearg) extends PatternEntry

/** The pattern entries of a unit. */
case class PatternEntries(patternentries: List[PatternEntry]) extends KivType with CurrentsigPatternEntries {
  def print_patternentries: String = lformat("~{~A~%~}", patternentries)
}
