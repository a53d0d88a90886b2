/*
 * Declares the instantiation method that every PatPExpr kind provides.
 */
package kiv.mvmatch

import kiv.expr.PExpr
import kiv.mvmatch.Mv.MVMatch

trait ApplyPatMatchPatPExpr {
  this: PatPExpr =>
  def apply_patmatch(subst: MVMatch): PExpr
}
