/*
 * Substitutes types in each term of the list and keeps the variable list as it is.
 */
package kiv.expr

import kiv.instantiation.Substlist

trait TypeSubstSubstlist { this: Substlist =>

  def tysubst(tysub: Map[TyOv, Type]): Substlist = Substlist(suvarlist, sutermlist map (_ tysubst tysub))

}
