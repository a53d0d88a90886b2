/*
 * Declares the instantiation compiler that every partial-expression pattern provides, yielding a
 * PExpr from a metavariable match.
 */
package kiv.mvmatch

import kiv.expr.PExpr

import Mv._

trait CompApplyPatMatchPatPExpr { self:PatPExpr =>
  def comp_apply_patmatch : MVMatch => PExpr
}
