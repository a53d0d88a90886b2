package kiv.instantiation

import kiv.expr.{Expr, Xov}
import kiv.util.Primitive

trait OldvarsInstlist { self : Instlist =>
  /** The old (pre-state) variables of the terms of the instantiation. */
  def oldvars : List[Xov] = Primitive.detunionmap_eq((t : Expr) => t.oldvars, subst.values.toList)
}
