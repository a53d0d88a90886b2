/*
 * Instantiates a pattern operation. A PatOp1 returns its wrapped Op unchanged; an Opmv is replaced
 * by its instance, and orl falls back to a Typeerror when there is none.
 */
package kiv.mvmatch

import kiv.expr.Op
import kiv.mvmatch.Mv.MVMatch
import kiv.util.Basicfuns.orl
import kiv.util.Typeerror

trait ApplyPatMatchPatOp {
  this: PatOp =>
  def apply_patmatch(subst: MVMatch): Op =
    this match {
      case PatOp1(op) =>
        op
      case opmv: Opmv =>
        orl(Mv.getMatchingOp (subst, opmv),
          throw Typeerror (List("apply_patmatch: No instance for " + opmv.opmvsym.name)) )
    }
}
