/*
 * Instantiates a pattern assignment under a metavariable match and rebuilds it as an Asg, Rasg or
 * Casg. In each case the target goes through apply_patmatch_var, so it must resolve to a variable.
 */
package kiv.mvmatch

import kiv.prog.{Casg, Rasg, Asg, Assign}
import kiv.mvmatch.Mv.MVMatch
import kiv.util.Basicfuns

trait ApplyPatMatchPatAssign {
  this: PatAssign =>

def apply_patmatch(subst: MVMatch): Assign =
    this match {
      case PatAsg(patvar: PatExpr, patterm) => {
        val svr = patvar.apply_patmatch_var(subst)
        val strm = patterm.apply_patmatch(subst)
        // ne compares references, so Asg (and Casg below) need the target's type and the term's
        // type to be the same object; otherwise Basicfuns.fail is called.
        if (svr.typ ne strm.typ) Basicfuns.fail
        else Asg(svr, strm)
      }

      case PatRasg(patvar: PatExpr) => {
        val svr = patvar.apply_patmatch_var(subst)
        Rasg(svr)
      }

      case PatCasg(patvar: PatExpr, patchooseterm: PatExpr) => {
        val svr = patvar.apply_patmatch_var(subst)
        val strm = patchooseterm.apply_patmatch(subst)
        if (svr.typ ne strm.typ) Basicfuns.fail
        else Casg(svr, strm)
      }
    }
}
