/*
 * Compiles an operation pattern. A fixed operation is compared by equality, while an Opmv
 * metavariable is bound to an operation object.
 */
package kiv.mvmatch

import kiv.expr.Op
import kiv.util.Basicfuns._

trait CompPatMatchingPatOp {this:PatOp =>

  def comp_patmatch : (Op, Mv.MVMatch) => Mv.MVMatch = {
    this match {
      case pat1:PatOp1 =>
        val op = pat1.rop
        (cobj, matcher) =>
          // On equality the matcher is returned unchanged, since nothing new is bound.
          if (op==cobj) matcher
          else fail
      case omv:Opmv =>
        (cobj, matcher) =>
          // The metavariable binds only objects satisfying opp; anything else calls fail.
          if (cobj.opp) Mv.add_opmatch_to_patmatch(matcher,omv,cobj)
          else fail
    }
  }
}
