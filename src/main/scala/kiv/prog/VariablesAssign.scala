package kiv.prog

import kiv.expr.Xov
import kiv.mvmatch.{PatAssign, PatAsg, PatCasg, PatRasg, Termmv}

trait VariablesAssign { this: Assign =>
  /**
   * The assignment as a pattern, with the variables of ali replaced by their metavariables (see
   * VariablesProg).
   */
  def mvtize_tlasg_h(ali: List[(Xov, Termmv)]): PatAssign = this match {
    case Asg(x, t) => PatAsg(x.mvtize_h(ali), t.mvtize_h_pexpr(ali))
    case Casg(x, ct) => PatCasg(x.mvtize_h(ali), ct.mvtize_h(ali))
    case Rasg(x) => PatRasg(x.mvtize_h(ali))
  }
}
