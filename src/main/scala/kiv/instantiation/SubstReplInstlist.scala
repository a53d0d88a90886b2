package kiv.instantiation

import kiv.expr.Xov
import kiv.util.Primitive

trait SubstReplInstlist { self : Instlist =>
  /**
   * The instantiation with the variables vars renamed to newvars in its terms, and in its domain
   * where they are instantiated themselves.
   */
  def replace_instlist(vars : List[Xov], newvars : List[Xov], trp : Boolean) : Instlist =
    Instlist(subst.map { case (v, t) => (v.repl_xov(vars, newvars), t.replace(vars, newvars, trp)) }, tysubst)
}
