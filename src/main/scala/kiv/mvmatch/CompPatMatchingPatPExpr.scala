/*
 * Declares the matching-function signature that PExpr patterns implement.
 */
package kiv.mvmatch

import kiv.expr.PExpr

trait CompPatMatchingPatPExpr {this:PatPExpr =>

  def comp_patmatch : (PExpr, Mv.MVMatch) => Mv.MVMatch
}
