/*
 * Substitutes types in the values of both maps of an instantiation list, and the keys stay
 * unchanged.
 */
package kiv.expr

import kiv.instantiation.Instlist

trait TypeSubstInstlist { this: Instlist =>

  def tysubst(tysub: Map[TyOv, Type]): Instlist = {
    Instlist(subst transform ((_, v) => v tysubst tysub), tysubst transform ((_, v) => v tysubst tysub))
  }
}
