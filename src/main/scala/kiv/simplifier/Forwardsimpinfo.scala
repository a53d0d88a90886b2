package kiv.simplifier

import kiv.expr.Expr
import kiv.rewrite.Forwardrules
import kiv.util.KivType

/** The forward rules of a simplifier run and the formulas already added by them. */
case class Forwardsimpinfo(theforwardrules: Forwardrules, alreadyforwardedfmas: List[Expr]) extends KivType

object Forwardsimpinfo {
  /** The forward rules of the simplifier data, with no formula forwarded yet. */
  def empty_forwardsimpinfo(simpstuff: Datasimpstuff): Forwardsimpinfo = Forwardsimpinfo(simpstuff.forwardrules, Nil)
}
