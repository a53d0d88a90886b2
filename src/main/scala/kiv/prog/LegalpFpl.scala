/*
 * Legal only when no parameter repeats across value, var and output lists.
 */
package kiv.prog

import kiv.util.Primitive._

trait LegalpFpl {
    self : Fpl =>
  def legalp: Boolean =
    !has_duplicates(fvalueparams:::fvarparams:::foutparams)
}
//end LegalpFpl
