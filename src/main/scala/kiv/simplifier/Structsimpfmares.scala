package kiv.simplifier

import kiv.expr.Expr
import kiv.util.KivType

/** The result of simplifying a formula: the new formula and the rules used. */
abstract class Anystructsimpfmares extends KivType {
  def sffma: Expr
  def sfusedrules: List[Csimprule]
}

case class Structsimpfmares(sffma: Expr, sfusedrules: List[Csimprule]) extends Anystructsimpfmares
