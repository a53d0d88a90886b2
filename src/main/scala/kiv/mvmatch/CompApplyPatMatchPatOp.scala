/*
 * Maps an operation pattern to its instance. A fixed operation is returned unchanged for any
 * match, and an operation metavariable is looked up in the match; a missing binding raises a
 * Typeerror naming its symbol.
 */
package kiv.mvmatch

import kiv.expr._
import kiv.util.{Basicfuns, Typeerror}

import Mv._

trait CompApplyPatMatchPatOp { self:PatOp =>
  def comp_apply_patmatch : MVMatch => Op = {
    this match {
      case PatOp1(op1) => (subst:MVMatch) => op1
      case opmv: Opmv =>
        (subst:MVMatch) => Basicfuns.orl(getMatchingOp(subst, opmv),
          throw Typeerror(List("apply_patmatch: No instance for " + opmv.opmvsym.name)))
    }
  }
}
