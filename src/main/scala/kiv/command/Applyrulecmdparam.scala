package kiv.command

import kiv.rule.{Rulearg, Testresult}
import kiv.util.KivType

/**
 * A rule applied to the current goal with a given argument and test result, recorded under the
 * heuristic's name; backtrackp sets a backtrack point before the step (false when the caller has
 * set it already).
 */
case class Applyrulecmdparam(applyrulebacktrackp: Boolean,
                             applyrulename: String,
                             applyrulearg: Rulearg,
                             applyruleheuname: String,
                             applyruletestres: Testresult) extends KivType
