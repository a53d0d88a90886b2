package kiv.proof

import kiv.rule.Rulearg
import kiv.util.KivType

/**
 * How a node of a proof tree was made: the goal it was applied to, the heuristic (or the
 * interactive user) that chose the rule, the rule with its argument, the number of premises it
 * gave and the extras the rule recorded.
 */
case class History(histgoalno : Int,
                   histheuname : String,
                   histrulename : String,
                   histrulearg : Rulearg,
                   histpremno : Int,
                   histextras : List[Proofextra]) extends KivType {
  def setHistrulearg(x : Rulearg) : History = copy(histrulearg = x)
}
